/*
 * Runs the add-from-ESE command. It reads the active part's current selection and takes its first
 * element as an ESE directory entry. It copies that entry's USS path or data set details into add
 * options, then runs CreateElement with those options against the entry's repository inside a
 * cancellable progress dialog. Errors from the run are logged, and execute always returns null.
 */
package com.ca.endevor.commands;

import com.ca.endevor.element.CreateElement;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.ese.ESEDirectory;
import com.ca.endevor.model.ese.ESEDsname;
import com.ca.endevor.model.ese.ESEUSSPath;
import com.ca.endevor.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class ESECommandHandler extends AbstractHandler {

    /**
     * Reassigned from the event at the start of every execute call, so it always holds the part
     * that was active for the latest command.
     */
    private IWorkbenchPart wbp;
    private ISelectionProvider selectionProvider;

    public final Object execute(ExecutionEvent event) throws ExecutionException {

        wbp = HandlerUtil.getActivePart(event);
        selectionProvider = wbp.getSite().getSelectionProvider();
        ISelection selection = selectionProvider.getSelection();

        // Only a structured selection is processed; for any other selection the method skips
        // straight to printing the command id and returning null.
        if ((selection != null) && (selection instanceof IStructuredSelection)) {
            IStructuredSelection strucSelection = (IStructuredSelection) selection;
            // Only the first selected element is used; any further selected items are ignored by
            // this handler.
            final Object selectObject = strucSelection.getFirstElement();

            switch (event.getCommand().getId()) {
            case "com.ca.endevor.ui.addFromESECommand":
                // The cast requires the first selected element to be an ESEDirectory whenever this
                // command id arrives.
                executeAddFromESECommand((ESEDirectory) selectObject);
                break;

            default:
                break;
            }
        }

        System.out.println(event.getCommand().getId());

        return null;
    }

    private void executeAddFromESECommand(ESEDirectory directory) {
        AddActionOptions addOptions = new AddActionOptions();
        addOptions.setAddStyle(1);
        // The USS and data set checks are independent, so an entry of neither type reaches
        // CreateElement with no source location set.
        if (directory instanceof ESEUSSPath) {
            ESEUSSPath ussFile = (ESEUSSPath) directory;
            addOptions.setFromUSSPath(ussFile.getPath());
            addOptions.setFromUSSFile(ussFile.getName());
        }
        if (directory instanceof ESEDsname) {
            ESEDsname zosFile = (ESEDsname) directory;
            addOptions.setFromDSN(zosFile.getDsname());
            addOptions.setFromMember(zosFile.getName());
        }
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();

        // run(true, true, ...) runs CreateElement on a separate thread with a cancel button, and
        // the call returns only when it finishes.
        ProgressMonitorDialog pmDialog = new ProgressMonitorDialog(activeWindow.getShell());
        try {
            pmDialog.run(true, true, new CreateElement(addOptions, directory.getRepo()));
        } catch (InvocationTargetException e1) {
            UIPlugin.logError(e1);
        } catch (InterruptedException e1) {
            UIPlugin.logError(e1);
        }
    }

}
