package com.ca.endevor.element;

import com.ca.endevor.commands.EndevorCommands;
import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.model.EndevorException;
import com.ca.endevor.model.Location;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.Element;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds the mapped local copies of elements to their project's entry stage. Without a default CCID
 * and comment it asks for them once, at the first element.
 */
public class AddElements {

    private final IWorkbenchPart part;
    private String defaultCcid;
    private String defaultComment;

    /** The part whose shell the questions use (the active shell when null); the add style is not needed here */
    public AddElements(IWorkbenchPart part, int addStyle) {
        this.part = part;
    }

    public void setDefaultCcidAndComment(String ccid, String comment) {
        defaultCcid = ccid;
        defaultComment = comment;
    }

    /**
     * Adds the element's local copy; the entry then records the new level and its statuses are
     * recomputed. A refusal is shown with the repository's reason.
     */
    public void addElement(BaseElement baseElement, IProgressMonitor monitor) {
        Element element = baseElement.getElement();
        Project project = element.getProject();
        Map.Entry<IFile, ListingMapperEntry> hmEntry = TempFileManager.getInstance().getHashMapEntry(1, element, project);
        if (hmEntry == null) {
            EndevorCommands.showError("Element " + element.getFullName() + " has no local copy to add."); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        if (defaultCcid == null && !askCcidAndComment()) {
            return;
        }
        File file = hmEntry.getKey().getLocation().toFile();
        Location entryLocation = project.getLocationWithEntryStage();
        Map<String, String> params = element.getLocationParams();
        params.put("env", entryLocation.getEnvironment()); //$NON-NLS-1$
        params.put("stage", entryLocation.getStageNumber()); //$NON-NLS-1$
        params.put("ccid", defaultCcid); //$NON-NLS-1$
        params.put("comment", defaultComment); //$NON-NLS-1$
        try {
            Element added = new Element(project, project.getConnectionObject().call("ADD", params, //$NON-NLS-1$
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            ListingMapperEntry entry = hmEntry.getValue();
            entry.setElementVer(added.getVvll());
            entry.setLastLevelTime(added.getElmLastLLDate());
            entry.setHashCode(FileUtils.getFileHashCode(file));
            entry.setUnsourced(false);
            project.refreshElements();
            entry.updateIfSynchronized();
        } catch (EndevorException | IOException e) {
            EndevorCommands.showError(e.getMessage());
        }
        project.refreshElementsInProjectView();
    }

    /** Asks for the CCID and the comment on the UI thread; false when the user cancels */
    private boolean askCcidAndComment() {
        Display.getDefault().syncExec(() -> {
            Shell shell = part != null ? part.getSite().getShell() : Display.getDefault().getActiveShell();
            InputDialog ccid = new InputDialog(shell, "Add", "CCID:", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (ccid.open() == Window.OK) {
                InputDialog comment = new InputDialog(shell, "Add", "Comment:", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                if (comment.open() == Window.OK) {
                    setDefaultCcidAndComment(ccid.getValue(), comment.getValue());
                }
            }
        });
        return defaultCcid != null;
    }
}
