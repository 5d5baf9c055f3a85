/*
 * UI tests that drive the add element wizard the way a user would, then check the result on the
 * server or in the workbench. A command opens a blocking dialog, so drive first registers a
 * callback through when, then runs the command. The callback polls for the dialog, fills the
 * source page, presses Next, fills the info page and presses Finish. fill turns a list of steps
 * into text entries and button clicks, and control finds widgets by walking the control tree.
 * After each test, any wizard dialogs left open and all editors are closed.
 */
package com.ca.endevor.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.ca.endevor.commands.ElementCommandPropertyTester;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.BrowseDirectoryDialog;
import com.ca.endevor.ui.views.*;
import com.ca.endevor.ui.wizards.AddElementWizard;

import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.*;

class AddElementWizardTest {

    /**
     * Tests that open the wizard without blocking leave its dialog up, so it is closed here to
     * keep later tests from finding it.
     */
    @AfterEach
    void close() {
        for (Shell shell : Display.getCurrent().getShells()) {
            if (!shell.isDisposed() && shell.getData() instanceof WizardDialog) {
                ((WizardDialog) shell.getData()).close();
            }
        }
        Workbench.page().closeAllEditors(false);
    }

    @Test
    void createFromLocalFile() throws Exception {
        // The local file's content names the program; the element itself gets the name typed on
        // the info page.
        Path file = Files.writeString(Files.createTempFile("w7", ".cbl"), " PROGRAM-ID. W7LOCAL.\n");
        ProjectsView view = Workbench.projectsView();
        // Source page: the "Local file" radio, then text field 2 gets the path. Info page: text 0
        // is the name, 1 the CCID and 2 the comment, because location is a Label.
        drive(view, "createElementCommand", Workbench.projectNode(view, "PAYROLL"), new Object[] { "Local file", 2,
                file.toString() }, 0, "w7local", 1, "w7ccid", 2, "from a file");
        // The LIST row is tab-separated, so the CCID and comment must appear as whole columns, in
        // uppercase.
        assertTrue(call("LIST", "W7LOCAL", "data", "ELE").contains("\tW7CCID\tFROM A FILE\t"));
    }

    @Test
    void addFromEseMemberAndUssFile() throws Exception {
        // One data set member and one USS file; the last argument names the seed file that holds
        // the content each one should have.
        addFromEse("USER01.COBOL", "PAYMAIN", "W7DSN", "dsn/USER01.COBOL/PAYMAIN");
        addFromEse("/u/user01/src", "hello.cbl", "W7USS", "uss/u/user01/src/hello.cbl");
    }

    /** Adds the listed entry as the element, whose content is then the seed file's (if any) */
    private static void addFromEse(String path, String entry, String element, String seed, Object... source) throws Exception {
        ESEView view = Workbench.showView(ESEView.ID);
        ESETableViewer viewer = (ESETableViewer) view.getSite().getSelectionProvider();
        // The listing arrives asynchronously, so the test waits until the entry shows in the table
        // before using it.
        viewer.changeDirectory(path, false);
        Workbench.waitUntil(path, () -> item(viewer.getTable(), entry) != null);
        // With no source steps, the source page keeps what the ESE entry preset; info step 0
        // overwrites the proposed name.
        drive(view, "addFromESECommand", item(viewer.getTable(), entry).getData(), source, 0, element);
        if (seed != null) {
            // Seed files sit in a data directory beside the settings file named by the system
            // property, and the retrieved element must equal that file exactly.
            assertEquals(Files.readString(Paths.get(System.getProperty("com.ca.endevor.settings")).resolveSibling("data/" + seed)),
                    call("RETRIEVE", element, "signout", "N"));
        }
    }

    @Test
    void createEmptyForEditMakesUnsourcedCopy() throws Exception {
        // from the ESE, the empty element offers "open for edit" again
        addFromEse("USER01.COPY", "TAXREC", "W7NEW", null, "Empty element");
        ProjectsView view = Workbench.projectsView();
        LocalElementTreeNode node = Workbench.localNode(view, "PAYROLL", "W7NEW.cbl");
        // The copy is marked unsourced, can still be added, and opens in an editor named after
        // element and type.
        assertTrue(TempFileManager.getInstance().getListingMapperEntry(node.getLocalFile()).isUnsourced());
        assertTrue(new ElementCommandPropertyTester().test(node, "canDoAdd", null, null));
        assertEquals("W7NEW.cbl", Workbench.page().getActiveEditor().getTitle());
    }

    @Test
    void browseFillsDsnAndMember() throws Exception {
        // Style 0 is the non-ESE wizard, opened without blocking so the test can fill its page
        // directly.
        Composite page = (Composite) open(0, Workbench.connection()).getControl();
        fill(page, "Data set", 0, "USER01.COBOL");
        // Registered before Browse is pressed, because the browse dialog blocks until it closes
        // and the timer callback runs inside its event loop.
        when(BrowseDirectoryDialog.class, shell -> {
            Table table = control(shell, Table.class, 0);
            // The dialog first lists the data set typed on the page.
            Workbench.waitUntil("PAYMAIN", () -> item(table, "PAYMAIN") != null); // the data set entered
            control(shell, Combo.class, 0).setText("USER01.COPY");
            control(shell, Combo.class, 0).notifyListeners(SWT.DefaultSelection, new Event());
            Workbench.waitUntil("TAXREC", () -> item(table, "TAXREC") != null);
            Workbench.processEvents(); // the viewer's last refresh, which fails once the dialog is closed
            table.setSelection(item(table, "TAXREC"));
            table.notifyListeners(SWT.Selection, new Event());
            fill(shell, "Select");
        });
        // Pressing Browse opens the dialog that the callback above handles.
        fill(page, "Browse");
        assertEquals("USER01.COPY", control(page, Text.class, 0).getText());
        assertEquals("TAXREC", control(page, Text.class, 1).getText());
        // The last browsed path is remembered first in the dialog settings.
        assertEquals("USER01.COPY", UIPlugin.getDefault().getDialogSettings().getArray("dialog_ese_path")[0]);
    }

    @Test
    void sourcePageValidationRules() throws Exception {
        WizardPage page = open(0, Workbench.connection());
        Composite c = (Composite) page.getControl();
        fill(c, "Data set", 0, "USER01.COBOL");
        // A data set with no member only warns, so the page can still finish.
        assertTrue(page.getMessageType() == IMessageProvider.WARNING && page.getErrorMessage() == null
                && page.isPageComplete(), "a missing member only warns");
        // Clearing text 0, the data set, turns the warning into an error.
        refused(page, "DSN is missing", 0, "");
        // The USS radio with only a directory in text 3 lacks the file name.
        refused(page, "USS File name is missing", "USS path", 3, "/u/user01");
        // Typing "x" and then clearing it leaves the local path empty.
        refused(page, "Local file path is missing", 2, "x", 2, "");
        // Outside the ESE the check box is disabled; fill would fail on it because it asserts that
        // every button it clicks is enabled.
        assertFalse(control(c, Button.class, "Open for edit").isEnabled(), "offered from the ESE only");
        // From the ESE, Open for edit is enabled, so fill can click it after Empty element.
        fill((Composite) open(1, Workbench.connection()).getControl(), "Data set", "Empty element", "Open for edit");
        // A connection with no active projects makes the source page report an error once Empty
        // element is chosen.
        page = open(1, new Connection("NONE", "http://localhost:1/", "USER01"));
        refused(page, "There are no projects available or active for repository [ NONE ]", "Empty element");
    }

    /**
     * Applies the steps, then expects that exact error and an incomplete page.
     */
    private static void refused(WizardPage page, String error, Object... steps) {
        fill((Composite) page.getControl(), steps);
        assertEquals(error, page.getErrorMessage());
        assertFalse(page.isPageComplete());
    }

    /** The wizard for PAYROLL, not blocking (style 1: from the ESE of the connection) */
    private static WizardPage open(int style, Connection connection) {
        // The PAYROLL wizard opens without blocking, and its current page is the source page.
        AddActionOptions options = new AddActionOptions();
        options.setAddStyle(style);
        AddElementWizard wizard = new AddElementWizard(options, Workbench.project("PAYROLL"));
        wizard.setConnection(connection);
        WizardDialog dialog = new WizardDialog(null, wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return (WizardPage) dialog.getCurrentPage();
    }

    /** Runs the command on the node; on its wizard: the steps on the source page, Next, the info page's, Finish */
    private static void drive(IViewPart view, String command, Object node, Object[] source, Object... info) throws Exception {
        when(WizardDialog.class, shell -> {
            WizardDialog dialog = (WizardDialog) shell.getData();
            fill((Composite) dialog.getCurrentPage().getControl(), source);
            fill(shell, "Next >");
            fill((Composite) dialog.getCurrentPage().getControl(), info);
            fill(shell, "Finish");
        });
        Workbench.execute(view, command, node);
    }

    /** Once a dialog of that type shows, runs the action on it, then closes it if still open */
    private static void when(Class<?> type, Consumer<Shell> action) {
        // Checks every 200 ms and reschedules itself until a visible shell carries a dialog of
        // that type.
        Display.getCurrent().timerExec(200, () -> {
            Shell shell = Arrays.stream(Display.getCurrent().getShells())
                    .filter(s -> s.isVisible() && type.isInstance(s.getData())).findFirst().orElse(null);
            if (shell == null) {
                when(type, action);
                return;
            }
            try {
                action.accept(shell);
            } finally {
                // Closing in finally lets the blocked command return even when the action fails
                // partway.
                if (!shell.isDisposed()) {
                    ((Window) shell.getData()).close();
                }
            }
        });
    }

    /** As a user: a label clicks that button, an index enters that text field and types the next step */
    private static void fill(Composite root, Object... steps) {
        for (int i = 0; i < steps.length; i++) {
            // An Integer picks the text field at that index, and ++i takes the following step as
            // the text to type.
            if (steps[i] instanceof Integer) {
                Text text = control(root, Text.class, steps[i]);
                // FocusIn first, so focus listeners run as they would for a user clicking into the
                // field.
                text.notifyListeners(SWT.FocusIn, new Event());
                text.setText((String) steps[++i]);
            } else {
                Button button = control(root, Button.class, steps[i]);
                assertTrue(button.isEnabled(), button.getText());
                // Only radio buttons end up selected; every other button is set unselected before
                // its Selection event fires.
                button.setSelection((button.getStyle() & SWT.RADIO) != 0);
                button.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    /** The index-th control of that type under root, or the button with that label */
    private static <T> T control(Control root, Class<T> type, Object which) {
        // An Integer skips that many matches of the type. A String keeps the first control whose
        // text, with '&' mnemonics removed, equals it, which assumes the type is Button. get()
        // throws when nothing matches.
        return type.cast(all(root).filter(c -> type.isInstance(c) && (which instanceof Integer
                || ((Button) c).getText().replace("&", "").equals(which))).skip(which instanceof Integer ? (Integer) which : 0)
                .findFirst().get());
    }

    private static Stream<Control> all(Control c) {
        // Pre-order walk: the root comes first, then each child's subtree in getChildren order.
        return Stream.concat(Stream.of(c), c instanceof Composite
                ? Arrays.stream(((Composite) c).getChildren()).flatMap(AddElementWizardTest::all) : Stream.empty());
    }

    private static TableItem item(Table table, String name) {
        // Returns the first row with exactly that text, or null while the row is not listed yet.
        return Arrays.stream(table.getItems()).filter(i -> i.getText().equals(name)).findFirst().orElse(null);
    }

    private static String call(String action, String element, String key, String value) throws Exception {
        // Addresses the element at DEV stage 1, type COBOL, and adds one extra parameter.
        Map<String, String> params = Workbench.at("DEV", "1", "COBOL", element);
        params.put(key, value);
        return Workbench.connection().call(action, params, null);
    }
}
