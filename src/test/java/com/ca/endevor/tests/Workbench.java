/*
 * Lets tests act as a user would, on the UI thread, and reach the server directly. Views are shown
 * and refreshed, and nodes are found by a breadth-first walk of the fully expanded tree. A command
 * runs with those nodes selected in an active part. The dialogs a command opens are answered by a
 * timer that polls every 100 ms while answers are queued. The queue ANSWERS and the list DIALOGS
 * are static and shared by all tests, so answer must be called before the command that opens the
 * dialog. The command's modal loop keeps dispatching events, and that lets the timer fire. Server
 * calls go through the project controller's "LOCAL" connection, or through a new connection for
 * another user.
 */
package com.ca.endevor.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorException;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.ui.views.ProjectsView;

import java.io.FileReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * What the tests do as a user would, on the UI thread: show a view, select its nodes, run a command
 * and answer the dialogs it opens; and the stand-in server's state through the plug-in's Connection.
 */
final class Workbench {

    /** Answers for the next dialogs: the button label first, then the texts to type */
    private static final Deque<String[]> ANSWERS = new ArrayDeque<String[]>();
    /** The texts of the dialogs answered, in order */
    static final List<String> DIALOGS = new ArrayList<String>();

    private Workbench() {
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    static void processEvents() {
        // Display.getCurrent() is only non-null on the UI thread, so these helpers must be called
        // there.
        Display display = Display.getCurrent();
        // Keeps dispatching until no event is pending.
        while (display.readAndDispatch()) {
            // flush
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // The wait gives up after 20 seconds, with an assertion failure that names what it was
        // waiting for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            // When no event is pending, sleep blocks until the next one instead of spinning.
            if (!Display.getCurrent().readAndDispatch()) {
                Display.getCurrent().sleep();
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends IViewPart> T showView(String id) throws Exception {
        // The cast is unchecked, so a wrong type shows up as a ClassCastException in the caller.
        T view = (T) page().showView(id);
        page().activate(view);
        processEvents();
        return view;
    }

    static Project project(String name) {
        return (Project) ProjectController.getInstance().getProject(name);
    }

    static Connection connection() {
        return ProjectController.getInstance().getConnection("LOCAL");
    }

    /** A connection to the same server for another user */
    static Connection connection(String user) throws Exception {
        Properties settings = new Properties();
        // The settings file named by the system property is read so the other user reaches the
        // same URL as the LOCAL connection.
        try (FileReader reader = new FileReader(System.getProperty("com.ca.endevor.settings"))) {
            settings.load(reader);
        }
        return new Connection("OTHER", settings.getProperty("connection.LOCAL.url"), user);
    }

    /** Location params of an element of FINANCE/PAYROLL */
    static Map<String, String> at(String env, String stage, String type, String ele) {
        // A new LinkedHashMap on each call keeps the keys in order and lets callers add keys
        // without affecting each other.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("env", env);
        params.put("stage", stage);
        params.put("sys", "FINANCE");
        params.put("sub", "PAYROLL");
        params.put("type", type);
        params.put("ele", ele);
        return params;
    }

    /** Adds a level of a COBOL element on the server */
    static String add(String env, String stage, String ele, String content) throws EndevorException {
        Map<String, String> params = at(env, stage, "COBOL", ele);
        // Every level added here gets CCID TEST and comment TEST LEVEL, which ReportsTest expects
        // in its level lists.
        params.put("ccid", "TEST");
        params.put("comment", "TEST LEVEL");
        return connection().call("ADD", params, content);
    }

    /** The Projects view after its projects were reloaded from the server */
    static ProjectsView projectsView() throws Exception {
        ProjectsView view = showView(ProjectsView.ID);
        // Each project is refreshed, so elements added through the connection get tree nodes.
        for (Project project : ProjectController.getInstance().getProjects()) {
            project.refreshElementsInProjectView();
        }
        processEvents();
        return view;
    }

    static Object node(IViewPart view, Predicate<Object> which) {
        TreeViewer viewer = (TreeViewer) view.getSite().getSelectionProvider();
        // Expanding everything first makes sure the child TreeItems exist before they are walked.
        viewer.expandAll();
        List<TreeItem> items = new ArrayList<TreeItem>(List.of(viewer.getTree().getItems()));
        // An index loop is used because items grows while it is walked; a for-each loop would
        // throw ConcurrentModificationException. The first match in breadth-first order is
        // returned, or null when none matches.
        for (int i = 0; i < items.size(); i++) {
            if (which.test(items.get(i).getData())) {
                return items.get(i).getData();
            }
            items.addAll(List.of(items.get(i).getItems()));
        }
        return null;
    }

    static ProjectTreeNode projectNode(IViewPart view, String project) {
        return (ProjectTreeNode) node(view, n -> n instanceof ProjectTreeNode
                && ((ProjectTreeNode) n).getProject().getName().equals(project));
    }

    /** The node of the element at the project's entry stage, or else its first occurrence */
    static ElementTreeNode elementNode(IViewPart view, String project, String name) {
        return (ElementTreeNode) node(view, n -> n instanceof ElementTreeNode
                && ((ElementTreeNode) n).getElement().getProject().getName().equals(project)
                && ((ElementTreeNode) n).getElement().getName().equals(name));
    }

    static LocalElementTreeNode localNode(IViewPart view, String project, String fileName) {
        return (LocalElementTreeNode) node(view, n -> n instanceof LocalElementTreeNode
                && ((LocalElementTreeNode) n).getLocalFile().getProject().getName().equals(project)
                && ((LocalElementTreeNode) n).getLocalFile().getName().equals(fileName));
    }

    /** Selects the nodes in the view, makes it the active part and runs the command */
    static void execute(IViewPart view, String commandId, Object... nodes) throws Exception {
        // Activating the part first makes the handler service evaluate the command against this
        // view and its selection.
        page().activate(view);
        ((StructuredViewer) view.getSite().getSelectionProvider()).setSelection(new StructuredSelection(nodes));
        // Pending events are flushed, so the selection change reaches the evaluation context
        // before the command runs.
        processEvents();
        view.getSite().getService(IHandlerService.class).executeCommand("com.ca.endevor.ui." + commandId, null);
        // Flushes what the command posted asynchronously, such as refreshes and editor openings.
        processEvents();
    }

    /**
     * Answers the next dialog that opens: types the texts into its text fields in order and
     * presses the button with that label. Its texts are then in DIALOGS.
     */
    static void answer(String button, String... texts) {
        String[] answer = new String[texts.length + 1];
        answer[0] = button;
        // The result is laid out as the button label first, followed by the texts in the order of
        // the text fields.
        System.arraycopy(texts, 0, answer, 1, texts.length);
        ANSWERS.add(answer);
        // The timer is only started when the queue was empty, because a chain already running
        // re-arms itself and would otherwise be doubled.
        if (ANSWERS.size() == 1) {
            Display.getCurrent().timerExec(100, Workbench::answerDialog);
        }
    }

    private static void answerDialog() {
        for (Shell shell : Display.getCurrent().getShells()) {
            // The first visible shell owned by a JFace Dialog is answered, but progress dialogs
            // are skipped, since they are Dialogs too. If no such shell exists yet, the answer
            // stays queued and the next tick retries.
            if (shell.isVisible() && shell.getData() instanceof Dialog && !(shell.getData() instanceof ProgressMonitorDialog)) {
                String[] answer = ANSWERS.poll();
                List<Control> controls = new ArrayList<Control>();
                collect(shell, controls);
                StringBuilder text = new StringBuilder();
                // Counting starts at 1 because answer[0] is the button label; text fields beyond
                // the given texts are left as they are.
                int field = 1;
                for (Control control : controls) {
                    if (control instanceof Label) {
                        // Every label's text, in the order of the control tree and one per line,
                        // becomes the recorded text of the dialog.
                        text.append(((Label) control).getText()).append('\n');
                    } else if (control instanceof Text && field < answer.length) {
                        ((Text) control).setText(answer[field++]);
                    }
                }
                // The text is recorded before the button is pressed, because pressing it can close
                // and dispose the dialog.
                DIALOGS.add(text.toString());
                for (Control control : controls) {
                    // Mnemonic ampersands are removed, so "&Yes" matches "Yes"; if no button
                    // matches, the dialog stays open.
                    if (control instanceof Button && ((Button) control).getText().replace("&", "").equals(answer[0])) {
                        control.notifyListeners(SWT.Selection, new Event());
                        break;
                    }
                }
                // Only one dialog is answered on each tick.
                break;
            }
        }
        // The timer is only re-armed while answers remain.
        if (!ANSWERS.isEmpty()) {
            Display.getCurrent().timerExec(100, Workbench::answerDialog);
        }
    }

    private static void collect(Control control, List<Control> controls) {
        // The walk is depth-first and adds each parent before its children, so labels and fields
        // come out in the order of the control tree.
        controls.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, controls);
            }
        }
    }
}
