/*
 * Runs this bundle's tests inside a live workbench, but only when a system property names a report
 * directory. earlyStartup gives the whole run to the UI thread with syncExec, because the tests
 * drive SWT widgets and dialogs directly. runTests builds a JUnit Platform launcher that has only
 * the Jupiter engine, selects each *Test class found in the bundle, writes XML reports and a
 * printed summary, and returns the failure count. That count is turned into the process exit code
 * by a bundle listener, and then the workbench is closed.
 */
package com.ca.endevor.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Enumeration;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Startup hook of the test fragment: with -Dcom.ca.endevor.tests.reports=DIR it runs every *Test class
 * with JUnit 5 on the workbench's UI thread, prints "Tests: N passed, N failed, N skipped", closes
 * the workbench and makes the launcher exit with 1 on a failure.
 */
public class InWorkbenchJUnit implements IStartup {

    @Override
    public void earlyStartup() {
        String reports = System.getProperty("com.ca.endevor.tests.reports");
        // Without the property nothing happens, so a normal start of the product runs no tests.
        if (reports == null) {
            return;
        }
        // syncExec makes the startup thread wait until every test has run on the display thread.
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            int failed = runTests(reports);
            // the IDE application sets eclipse.exitcode to 0 when it returns; the host bundle stops after that
            Bundle host = FrameworkUtil.getBundle(InWorkbenchJUnit.class);
            // A synchronous listener is called while the bundle is stopping, in the stopping
            // thread, so the exit code is set before the launcher reads it.
            host.getBundleContext().addBundleListener((SynchronousBundleListener) event -> {
                if (event.getType() == BundleEvent.STOPPING && event.getBundle() == host) {
                    System.setProperty("eclipse.exitcode", failed == 0 ? "0" : "1");
                }
            });
            // asyncExec runs the close after this syncExec block has returned, instead of from
            // inside it.
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
        });
    }

    private int runTests(String reports) {
        ClassLoader own = InWorkbenchJUnit.class.getClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader saved = thread.getContextClassLoader();
        // Lookups that use the context class loader then resolve through this bundle's loader; the
        // saved loader is put back in finally.
        thread.setContextClassLoader(own);
        try {
            LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request();
            // The true argument searches subfolders, so classes in every package under
            // com/ca/endevor are found.
            Enumeration<URL> classes = FrameworkUtil.getBundle(InWorkbenchJUnit.class).findEntries("com/ca/endevor", "*Test.class", true);
            while (classes.hasMoreElements()) {
                String path = classes.nextElement().getPath();
                // A path such as "/com/ca/endevor/tests/ReportsTest.class" loses its leading slash
                // and the 6 characters of ".class", and its slashes become dots, giving
                // com.ca.endevor.tests.ReportsTest.
                request.selectors(DiscoverySelectors.selectClass(own.loadClass(path.substring(1, path.length() - 6).replace('/', '.'))));
            }
            // Turning off every kind of auto-registration keeps engines and listeners found by
            // ServiceLoader out of the run, so only the Jupiter engine given here runs.
            Launcher launcher = LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
                    .enableLauncherSessionListenerAutoRegistration(false).enableLauncherDiscoveryListenerAutoRegistration(false)
                    .enablePostDiscoveryFilterAutoRegistration(false).enableTestExecutionListenerAutoRegistration(false)
                    .addTestEngines(new JupiterTestEngine()).build());
            SummaryGeneratingListener summary = new SummaryGeneratingListener();
            // The XML report goes into the reports directory, and the report listener writes its
            // own messages to standard output.
            launcher.execute(request.build(), summary,
                    new LegacyXmlReportGeneratingListener(Paths.get(reports), new PrintWriter(System.out)));
            TestExecutionSummary result = summary.getSummary();
            // At most 20 stack frames are printed for each failure.
            result.printFailuresTo(new PrintWriter(System.out, true), 20);
            System.out.println("Tests: " + result.getTestsSucceededCount() + " passed, " + result.getTotalFailureCount()
                    + " failed, " + result.getTestsSkippedCount() + " skipped");
            // The total includes container failures, such as a failing @BeforeAll, as well as
            // failing tests.
            return (int) result.getTotalFailureCount();
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            System.out.println("Tests: 0 passed, 1 failed");
            return 1;
        } finally {
            thread.setContextClassLoader(saved);
        }
    }
}
