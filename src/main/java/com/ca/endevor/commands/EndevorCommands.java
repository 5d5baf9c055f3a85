package com.ca.endevor.commands;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.AddElements;
import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.CreateElement;
import com.ca.endevor.element.CompareAndMergeElements;
import com.ca.endevor.element.RetrieveAndOpenElements;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.Connection;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.EndevorException;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Location;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.ProjectsView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * The actions behind the element commands. Each runs in a progress dialog and shows the
 * repository's reason when it refuses.
 */
public final class EndevorCommands {

    private EndevorCommands() {
    }

    /** An action on one element that the repository may refuse */
    private interface ElementAction {
        void run(Element element) throws EndevorException;
    }

    /**
     * Runs the action for each element in a progress dialog, shows the first refusal, then
     * refreshes the elements' projects.
     */
    private static void runOnElements(IWorkbenchPart wbp, String task, ArrayList<EndevorModelEntity> list,
            ElementAction action) {
        Set<Project> projects = new LinkedHashSet<Project>();
        run(wbp, monitor -> {
            monitor.beginTask(task, list.size());
            for (EndevorModelEntity entity : list) {
                if (entity instanceof Element && !monitor.isCanceled()) {
                    Element element = (Element) entity;
                    monitor.subTask(element.getFullName());
                    projects.add(element.getProject());
                    try {
                        action.run(element);
                    } catch (EndevorException e) {
                        throw new InvocationTargetException(e);
                    }
                }
                monitor.worked(1);
            }
        });
        for (Project project : projects) {
            project.refreshElementsInProjectView();
        }
    }

    /** Runs the operation in a progress dialog; a failure is shown with its reason */
    private static void run(IWorkbenchPart wbp, IRunnableWithProgress operation) {
        try {
            new ProgressMonitorDialog(wbp.getSite().getShell()).run(true, true, operation);
        } catch (InvocationTargetException e) {
            showError(e.getCause().getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Shows the repository's reason for a refusal, from any thread */
    public static void showError(String reason) {
        Display.getDefault().syncExec(() -> MessageDialog.openError(Display.getDefault().getActiveShell(), "Repository", reason)); //$NON-NLS-1$
    }

    /** Opens the text read-only in an editor named by the title, from any thread */
    public static void openReport(String title, String text) throws IOException {
        File file = new File(Files.createTempDirectory("report").toFile(), title + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setReadOnly();
        Display.getDefault().syncExec(() -> {
            try {
                IDE.openEditorOnFileStore(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
                        EFS.getLocalFileSystem().fromLocalFile(file));
            } catch (PartInitException e) {
                UIPlugin.logError(e);
            }
        });
    }

    public static void openElement(IWorkbenchPart wbp, ArrayList<IFile> files, int unused) {
        for (IFile file : files) {
            RetrieveAndOpenElements.openEditor(file);
        }
    }

    public static void retrieveLocal(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, int mode) {
        runOnElements(wbp, "Retrieve", list, //$NON-NLS-1$
                element -> new RetrieveAndOpenElements(mode).retrieveElement(element, null, null, false));
    }

    /** Reloads each project's elements and recomputes the statuses of its local copies */
    public static void updateElementStatuses(IWorkbenchPart wbp, ArrayList<IProject> projects) {
        run(wbp, monitor -> {
            for (IProject p : projects) {
                Project project = (Project) p;
                try {
                    project.refreshElements();
                } catch (EndevorException e) {
                    throw new InvocationTargetException(e);
                }
                TempFileManager.getInstance().updateStatuses(project);
            }
        });
        ProjectsView.refreshView();
    }

    public static void signIn(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        callOnElements(wbp, "SIGNIN", list, e -> new String[0]); //$NON-NLS-1$
    }

    /** Calls the action with the element's location and the extra params (name, value, ...); returns the reply */
    private static String callWith(Element element, String action, String body, String... extra)
            throws EndevorException {
        Map<String, String> params = element.getLocationParams();
        for (int i = 0; i < extra.length; i += 2) {
            params.put(extra[i], extra[i + 1]);
        }
        return element.getProject().getConnectionObject().call(action, params, body);
    }

    /** Calls the action on each element and shows the repository's one-line replies in one message */
    private static void callOnElements(IWorkbenchPart wbp, String action, ArrayList<EndevorModelEntity> list,
            Function<Element, String[]> extra) {
        StringBuilder replies = new StringBuilder();
        runOnElements(wbp, action, list,
                e -> replies.append(callWith(e, action, null, extra.apply(e)).strip()).append('\n'));
        if (replies.length() > 0) {
            MessageDialog.openInformation(wbp.getSite().getShell(), "Repository", replies.toString()); //$NON-NLS-1$
        }
    }

    /** The package param: the project's context package, or none */
    private static Function<Element, String[]> packageParam(boolean toPackage) {
        return e -> new String[] { "package", toPackage ? e.getProject().getContextPackage() : null }; //$NON-NLS-1$
    }

    /** Asks for the values one after another on the active shell; null when cancelled */
    private static String[] ask(String title, String... prompts) {
        String[] values = new String[prompts.length];
        for (int i = 0; i < prompts.length; i++) {
            InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(), title, prompts[i], "", //$NON-NLS-1$
                    v -> v.isBlank() ? "A value is required" : null); //$NON-NLS-1$
            if (dialog.open() != Window.OK) {
                return null;
            }
            values[i] = dialog.getValue().trim();
        }
        return values;
    }

    public static void retrieveToMainframe(ArrayList<EndevorModelEntity> list) {
        String[] dsn = ask("Retrieve", "Target data set:"); //$NON-NLS-1$ //$NON-NLS-2$
        if (dsn != null) {
            callOnElements(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart(),
                    "RETRIEVE", list, e -> new String[] { "dsn", dsn[0], "member", e.getName(), "signout", "N" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }
    }

    public static void generateElement(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, boolean toPackage) {
        callOnElements(wbp, "GENERATE", list, packageParam(toPackage)); //$NON-NLS-1$
    }

    /** Adds each local copy (or unsourced element) through one AddElements, so CCID and comment are asked once */
    public static void add(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        AddElements adder = new AddElements(wbp, 0);
        runOnElements(wbp, "Add", list, e -> adder.addElement(e, null)); //$NON-NLS-1$
    }

    /** The add element wizard with the first project as the fixed destination */
    public static void createElement(IWorkbenchPart wbp, ArrayList<IProject> projects) {
        AddActionOptions options = new AddActionOptions();
        options.setProject((Project) projects.get(0));
        run(wbp, new CreateElement(options, options.getProject().getConnectionObject()));
    }

    /** Brings each element found up the map to its project's entry stage with its current content */
    public static void addToProject(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        String[] ccidComment = ask("Add to Project", "CCID:", "Comment:"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (ccidComment != null) {
            runOnElements(wbp, "Add to Project", list, e -> { //$NON-NLS-1$
                Location entry = e.getProject().getLocationWithEntryStage();
                callWith(e, "ADD", callWith(e, "RETRIEVE", null, "signout", "N"), "env", entry.getEnvironment(), "stage", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                        entry.getStageNumber(), "ccid", ccidComment[0], "comment", ccidComment[1]); //$NON-NLS-1$ //$NON-NLS-2$
            });
        }
    }

    /** Replaces each mapped local copy by the remote content; the entry then records the remote level */
    public static void revertElement(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        runOnElements(wbp, "Revert", list, e -> { //$NON-NLS-1$
            Map.Entry<IFile, ListingMapperEntry> hmEntry = TempFileManager.getInstance().getHashMapEntry(1, e,
                    e.getProject());
            if (hmEntry == null) {
                throw new EndevorException("Element " + e.getFullName() + " has no local copy to revert.", null); //$NON-NLS-1$ //$NON-NLS-2$
            }
            String content = callWith(e, "RETRIEVE", null, "signout", "N"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            e.getProject().refreshElements();
            Element remote = e.getProject().getElement(e.getTypeName(), e.getName());
            remote = remote == null ? e : remote;
            ListingMapperEntry entry = hmEntry.getValue();
            try {
                hmEntry.getKey().setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true,
                        true, null);
                entry.setHashCode(FileUtils.getFileHashCode(hmEntry.getKey().getLocation().toFile()));
            } catch (CoreException | IOException ex) {
                throw new EndevorException(ex.getMessage(), ex);
            }
            entry.setElementVer(remote.getVvll());
            entry.setLastLevelTime(remote.getElmLastLLDate());
            entry.updateIfSynchronized();
        });
    }

    public static void moveElements(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, boolean toPackage) {
        callOnElements(wbp, "MOVE", list, packageParam(toPackage)); //$NON-NLS-1$
    }

    public static void deleteElements(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, ArrayList<IFile> files,
            ArrayList<IProject> projects, boolean toPackage) {
        if (!MessageDialog.openQuestion(wbp.getSite().getShell(), "Delete", toPackage //$NON-NLS-1$
                ? "Record the delete of the selected elements in the context package?" //$NON-NLS-1$
                : "Delete the selected elements, local copies and projects?")) { //$NON-NLS-1$
            return;
        }
        if (!list.isEmpty()) {
            callOnElements(wbp, "DELETE", list, packageParam(toPackage)); //$NON-NLS-1$
        }
        for (IFile file : files == null ? new ArrayList<IFile>() : files) {
            TempFileManager.getInstance().removeEntry(file);
            try {
                file.delete(true, null);
            } catch (CoreException e) {
                showError(e.getMessage());
            }
        }
        for (IProject project : projects == null ? new ArrayList<IProject>() : projects) {
            ProjectController.getInstance().removeProject((Project) project);
        }
        ProjectsView.refreshView();
    }

    /** PRINT report by the handler's number: 1-6 of the element, 7-10 of its component list, 11 the listing */
    private static final String[] REPORTS = ",BROWSE,,MASTER,HISTORY,CHANGES,SUMMARY,BROWSE,HISTORY,CHANGES,SUMMARY,LISTING" //$NON-NLS-1$
            .split(","); //$NON-NLS-1$
    /** A row of a levels table: vvll, date, user, CCID, comment */
    private static final String LEVEL_ROW = "%-6s %-19s %-8s %-12s %s%n"; //$NON-NLS-1$

    /** Opens the element's report read-only in an editor titled "NAME what" */
    private static void showReport(Element element, String what, String text) throws EndevorException {
        try {
            openReport(element.getName() + " " + what, text); //$NON-NLS-1$
        } catch (IOException e) {
            throw new EndevorException(e.getMessage(), e);
        }
    }

    public static void browseElement(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, int report) {
        boolean comp = report >= 7 && report <= 10;
        runOnElements(wbp, "Browse", list, e -> showReport(e, (comp ? "component " : "") + REPORTS[report].toLowerCase(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                callWith(e, "PRINT", null, "report", REPORTS[report], "comp", comp ? "Y" : null))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /** The element's levels (kind 0) or its component-list levels (1) as a table */
    public static void listSummary(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, int kind) {
        runOnElements(wbp, "Levels", list, element -> { //$NON-NLS-1$
            List<String> rows = Connection.rows(callWith(element, "LIST", null, //$NON-NLS-1$
                    "data", kind == 0 ? "ELE" : "COMP", "search", "N")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            if (rows.isEmpty()) {
                throw new EndevorException("No component list for element " + element.getName(), null); //$NON-NLS-1$
            }
            StringBuilder text = new StringBuilder(
                    String.format(LEVEL_ROW, (Object[]) "VVLL DATE USER CCID COMMENT".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
            for (String row : rows) {
                text.append(String.format(LEVEL_ROW, (Object[]) row.split("\t"))); //$NON-NLS-1$
            }
            showReport(element, kind == 0 ? "levels" : "component levels", text.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        });
    }

    /** Every mapped local copy with its element, the level and date taken and its statuses */
    public static void listListings(IWorkbenchPart wbp) {
        String row = "%-30s %-45s %-6s %-19s %s%n"; //$NON-NLS-1$
        StringBuilder text = new StringBuilder(String.format(row, (Object[]) "FILE ELEMENT VVLL DATE STATUS".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
        for (Map.Entry<IFile, ListingMapperEntry> e : TempFileManager.getInstance().getEntries()) {
            ListingMapperEntry entry = e.getValue();
            text.append(String.format(row, e.getKey().getFullPath(), entry.getElement().getFullName(), entry.getElementVer(),
                    entry.getLastLevelTime(), entry.getFileStatus() + (entry.isUnsourced() ? " UNSOURCED" : ""))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            openReport("Local copies", text.toString()); //$NON-NLS-1$
        } catch (IOException e) {
            showError(e.getMessage());
        }
    }

    /** The component names of the element's last generate */
    public static void listComponents(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        runOnElements(wbp, "Components", list, //$NON-NLS-1$
                e -> showReport(e, "components", callWith(e, "RETRIEVE", null, "comp", "Y"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /** Opens each element's current content read-only (no signout) */
    public static void viewElement(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        runOnElements(wbp, "View", list, e -> showReport(e, e.getVvll(), callWith(e, "RETRIEVE", null, "signout", "N"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public static void compareElementLocal(ArrayList<EndevorModelEntity> list, boolean preMergeCheck, int mergeType,
            IWorkbenchPart wbp) {
        compare(wbp, list, CompareAndMergeElements.COMPARE_TYPE_LOCAL, preMergeCheck, mergeType);
    }

    public static void compareElementOutOfSync(ArrayList<EndevorModelEntity> list, boolean preMergeCheck, int mergeType,
            IWorkbenchPart wbp) {
        compare(wbp, list, CompareAndMergeElements.COMPARE_TYPE_OUTOFSYNC, preMergeCheck, mergeType);
    }

    /** CompareAndMergeElements in a progress dialog, then the elements' projects refreshed */
    private static void compare(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, int compareType,
            boolean preMergeCheck, int mergeType) {
        run(wbp, new CompareAndMergeElements(list, compareType, preMergeCheck, mergeType));
        list.stream().filter(Element.class::isInstance).map(e -> ((Element) e).getProject()).distinct()
                .forEach(Project::refreshElementsInProjectView);
    }
}
