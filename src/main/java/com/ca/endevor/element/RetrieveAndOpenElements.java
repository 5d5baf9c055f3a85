package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.RetrieveElementJob;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Retrieves an element into its project. Modes: 2 = a local copy signed out and opened in an
 * editor, 4 = a remote copy in the project's Temp/ folder for a compare (no signout), 8 = a local
 * copy that is not opened (no signout).
 */
public class RetrieveAndOpenElements {

    public static final int MODE_OPEN = 2;
    public static final int MODE_COMPARE = 4;
    public static final int MODE_COPY = 8;

    /** Editor for local copies and reports */
    public static final String TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor"; //$NON-NLS-1$

    private final int mode;
    private File remoteCompareFile;

    public RetrieveAndOpenElements(int mode) {
        this.mode = mode;
    }

    /**
     * @param options
     *            retrieve options, or null for the mode's own
     * @param refreshView
     *            refresh the project's view afterwards
     * @return the local copy (the remote copy in mode 4), or null when the retrieve failed
     */
    public IFile retrieveElement(Element element, RetrieveActionOptions options, IProgressMonitor monitor,
            boolean refreshView) {
        Project project = element.getProject();
        if (options == null) {
            options = new RetrieveActionOptions();
            options.setNoSignout(mode != MODE_OPEN);
        }
        RetrieveElementJob job = new RetrieveElementJob(project.getConnectionObject(), element, options);
        EndevorPluginJobManager.getInstance().scheduleBlocking(job);
        InputStream contents = job.getStream();
        if (contents == null) {
            return null;
        }
        try {
            IContainer container = project.getEclipseProject();
            if (mode == MODE_COMPARE) {
                IFolder temp = project.getEclipseProject().getFolder("Temp"); //$NON-NLS-1$
                temp.refreshLocal(IResource.DEPTH_INFINITE, null); // a closed compare deletes it on disk
                if (!temp.exists()) {
                    temp.create(true, true, null);
                }
                container = temp;
            }
            String ext = project.getTypeExtension(project.getType(element.getTypeName(), element.getStage().getName(), 0));
            IFile file = container.getFile(new org.eclipse.core.runtime.Path(element.getName() + "." + ext)); //$NON-NLS-1$
            if (file.exists()) {
                file.setContents(contents, true, false, null);
            } else {
                file.create(contents, true, null);
            }
            if (mode == MODE_COMPARE) {
                remoteCompareFile = file.getLocation().toFile();
                return file;
            }
            ListingMapperEntry entry = new ListingMapperEntry(element, project, file, false);
            entry.setHashCode(FileUtils.getFileHashCode(file.getLocation().toFile()));
            TempFileManager.getInstance().addEntry(file, entry);
            if (mode == MODE_OPEN) {
                openEditor(file);
            }
            if (refreshView) {
                project.refreshElementsInProjectView();
            }
            return file;
        } catch (Exception e) {
            UIPlugin.logError("Retrieve of element " + element.getFullName() + " has failed", e); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
    }

    /** Opens the file in a text editor, from any thread */
    public static void openEditor(final IFile file) {
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file,
                            TEXT_EDITOR_ID);
                } catch (PartInitException e) {
                    UIPlugin.logError(e);
                }
            }
        });
    }

    public String getRemoteCompareFilePath() {
        return remoteCompareFile == null ? null : remoteCompareFile.getAbsolutePath();
    }

    public File getRemoteCompareFile() {
        return remoteCompareFile;
    }
}
