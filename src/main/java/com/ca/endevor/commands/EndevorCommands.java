package com.ca.endevor.commands;

import com.ca.endevor.element.RetrieveAndOpenElements;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.EndevorException;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.ProjectsView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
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
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void retrieveToMainframe(ArrayList<EndevorModelEntity> list) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void generateElement(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, boolean toPackage) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void add(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void createElement(IWorkbenchPart wbp, ArrayList<IProject> projects) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void addToProject(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void revertElement(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void moveElements(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, boolean toPackage) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void deleteElements(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, ArrayList<IFile> files,
            ArrayList<IProject> projects, boolean toPackage) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void browseElement(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, int report) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void listSummary(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list, int kind) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void listListings(IWorkbenchPart wbp) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void listComponents(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void viewElement(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> list) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void compareElementLocal(ArrayList<EndevorModelEntity> list, boolean preMergeCheck, int mergeType,
            IWorkbenchPart wbp) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public static void compareElementOutOfSync(ArrayList<EndevorModelEntity> list, boolean preMergeCheck, int mergeType,
            IWorkbenchPart wbp) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }
}
