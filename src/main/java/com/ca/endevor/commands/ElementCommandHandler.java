/*
 * Dispatches element-related workbench commands to static EndevorCommands operations. Each item of
 * the active part's structured selection is sorted by type into four lists: remote entities, local
 * files, the entities behind those local files, and projects. The command id then picks an
 * operation and decides which lists it receives. Add, revert and view merge local and remote
 * entities with duplicates removed. Unknown ids and non-structured selections do nothing, and
 * execute always returns null.
 */
package com.ca.endevor.commands;

import com.ca.endevor.element.RetrieveAndOpenElements;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.ProjectTreeNode;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ElementCommandHandler extends AbstractHandler {

    /**
     * Reassigned at the start of each execute call and passed as the owning part to most
     * operations.
     */
    private IWorkbenchPart wbp;
    private ISelectionProvider selectionProvider;

    public final Object execute(ExecutionEvent event) throws ExecutionException {

        wbp = HandlerUtil.getActivePart(event);
        selectionProvider = wbp.getSite().getSelectionProvider();
        ISelection selection = selectionProvider.getSelection();

        // A null or non-structured selection skips the dispatch entirely.
        if ((selection != null) && (selection instanceof IStructuredSelection)) {
            IStructuredSelection strucSelection = (IStructuredSelection) selection;
            ArrayList<EndevorModelEntity> endevorEntityList = new ArrayList<EndevorModelEntity>();
            ArrayList<IFile> fileList = new ArrayList<IFile>();
            ArrayList<EndevorModelEntity> localElementList = new ArrayList<EndevorModelEntity>();
            ArrayList<IProject> projectList = new ArrayList<IProject>();

            // EndevorModelEntity is tested first, so an item that is both an entity and a tree
            // node goes only into endevorEntityList; items matching no branch are silently
            // dropped.
            for (Iterator<?> iterator = strucSelection.iterator(); iterator.hasNext();) {
                Object item = iterator.next();

                if (item instanceof EndevorModelEntity) {
                    EndevorModelEntity entity = (EndevorModelEntity) item;
                    endevorEntityList.add(entity);

                } else if (item instanceof ElementTreeNode) {
                    ElementTreeNode elmNode = (ElementTreeNode) item;
                    // A tree node contributes the element it wraps, so commands get the same
                    // entity whether the entity or its node was selected.
                    endevorEntityList.add(elmNode.getElement());
                } else if (item instanceof LocalElementTreeNode) {
                    LocalElementTreeNode localElmNode = (LocalElementTreeNode) item;
                    ElementTreeNode remoteElemNode = localElmNode.getElementNode();
                    // Each local node adds exactly one file and one entry to localElementList, and
                    // nothing else adds to these two lists. The lists therefore stay the same
                    // length, and their positions match.
                    fileList.add(localElmNode.getLocalFile());
                    if (remoteElemNode != null && remoteElemNode.getElement() != null){
                        localElementList.add(remoteElemNode.getElement());
                    } else {
                        // When the node has no remote element, the entity comes from the temp file
                        // manager's record for the local file; the 1 is passed through unchanged.
                        localElementList.add(TempFileManager.getInstance().getElement(1, localElmNode.getLocalFile()));
                    }

                } else if (item instanceof ProjectTreeNode) {
                    ProjectTreeNode projectNode = (ProjectTreeNode) item;
                    projectList.add(projectNode.getProject());
                }
            }

            switch (event.getCommand().getId()) {
            case "com.ca.endevor.ui.openElementCommand":
                // Open works only on local files; remote entities in the selection are ignored by
                // this command.
                EndevorCommands.openElement(wbp, fileList, 0);
                break;
            case "com.ca.endevor.ui.signInElementCommand":
                EndevorCommands.signIn(wbp, endevorEntityList);
                break;
            case "com.ca.endevor.ui.retrieveElementCommand":
                EndevorCommands.retrieveToMainframe(endevorEntityList);
                break;
            case "com.ca.endevor.ui.retrieveToLocalElementCommand":
                EndevorCommands.retrieveLocal(wbp, endevorEntityList, RetrieveAndOpenElements.MODE_OPEN);
                break;
            case "com.ca.endevor.ui.generateElementCommand":
                EndevorCommands.generateElement(wbp, endevorEntityList, false);
                break;
            case "com.ca.endevor.ui.toPackageGenerateElementCommand":
                // The boolean separates the to-package variant of the command from the direct one.
                EndevorCommands.generateElement(wbp, endevorEntityList, true);
                break;
            case "com.ca.endevor.ui.addElementCommand":
                // Merging lets an element selected both as a local file and as a remote entity be
                // added only once.
                EndevorCommands.add(wbp, mergeElementLists(localElementList, endevorEntityList));
                break;
            case "com.ca.endevor.ui.createElementCommand":
                EndevorCommands.createElement(wbp, projectList);
                break;
            case "com.ca.endevor.ui.addToProjectElementCommand":
                EndevorCommands.addToProject(wbp, endevorEntityList);
                break;
            case "com.ca.endevor.ui.revertElementCommand":
                EndevorCommands.revertElement(wbp, mergeElementLists(localElementList, endevorEntityList));
                break;
            case "com.ca.endevor.ui.moveElementCommand":
                EndevorCommands.moveElements(wbp, endevorEntityList, false);
                break;
            case "com.ca.endevor.ui.toPackageMoveElementCommand":
                EndevorCommands.moveElements(wbp, endevorEntityList, true);
                break;
            case "com.ca.endevor.ui.deleteElementCommand":
                // This id and the delete-from-project id make identical calls; the to-package
                // variant below passes null in place of both the file and project lists.
                EndevorCommands.deleteElements(wbp, endevorEntityList, fileList, projectList, false);
                break;
            case "com.ca.endevor.ui.deleteElementFromProjectCommand":
                EndevorCommands.deleteElements(wbp, endevorEntityList, fileList, projectList, false);
                break;
            case "com.ca.endevor.ui.toPackageDeleteElementCommand":
                EndevorCommands.deleteElements(wbp, endevorEntityList, null, null, true);
                break;
            case "com.ca.endevor.ui.browseElementCommand":
                // Each browse command id maps to its own fixed number for browseElement, passed
                // through unchanged.
                EndevorCommands.browseElement(wbp, endevorEntityList, 1);
                break;
            case "com.ca.endevor.ui.browseElementMasterElementCommand":
                EndevorCommands.browseElement(wbp, endevorEntityList, 3);
                break;
            case "com.ca.endevor.ui.browseElementHistoryElementCommand":
                EndevorCommands.browseElement(wbp, endevorEntityList, 4);
                break;
            case "com.ca.endevor.ui.browseElementChangesElementCommand":
                EndevorCommands.browseElement(wbp, endevorEntityList, 5);
                break;
            case "com.ca.endevor.ui.browseElementSummaryElementCommand":
                EndevorCommands.browseElement(wbp, endevorEntityList, 6);
                break;
            case "com.ca.endevor.ui.summaryElementLevelsElementCommand":
                EndevorCommands.listSummary(wbp, endevorEntityList, 0);
                break;
            case "com.ca.endevor.ui.browseComponentElementCommand":
                EndevorCommands.browseElement(wbp, endevorEntityList, 7);
                break;
            case "com.ca.endevor.ui.browseComponentHistoryElementCommand":
                EndevorCommands.browseElement(wbp, endevorEntityList, 8);
                break;
            case "com.ca.endevor.ui.browseComponentChangesElementCommand":
                EndevorCommands.browseElement(wbp, endevorEntityList, 9);
                break;
            case "com.ca.endevor.ui.browseComponentSummaryElementCommand":
                EndevorCommands.browseElement(wbp, endevorEntityList, 10);
                break;
            case "com.ca.endevor.ui.sumaryComponentLevelElementCommand":
                EndevorCommands.listSummary(wbp, endevorEntityList, 1);
                break;
            case "com.ca.endevor.ui.listListingElementCommand":
                EndevorCommands.listListings(wbp);
                break;
            case "com.ca.endevor.ui.listComponentsElementCommand":
                EndevorCommands.listComponents(wbp, endevorEntityList);
                break;
            case "com.ca.endevor.ui.viewElementCommand":
                EndevorCommands.viewElement(wbp, mergeElementLists(localElementList, endevorEntityList));
                break;
            case "com.ca.endevor.ui.compareElementCommand":
                // Compare may run twice: once for local-backed entries and once for out-of-sync
                // remote ones. Each run happens only when its list is non-empty, and both use the
                // same arguments true and 9.
                if (!localElementList.isEmpty()){
                    EndevorCommands.compareElementLocal(localElementList, true, 9, wbp);
                }
                if (!endevorEntityList.isEmpty()){
                    EndevorCommands.compareElementOutOfSync(endevorEntityList, true, 9, wbp);
                }
                break;
            case "com.ca.endevor.ui.updateElementStatusCommand":
                EndevorCommands.updateElementStatuses(wbp, projectList);
                break;
            case "com.ca.endevor.ui.browseMemberCommand":
                EndevorCommands.browseElement(wbp, endevorEntityList, 11);
                break;
            default:
                break;
            }
        }
        return null;
    }

    /**
     * Local entries come first in their order, then each remote entity that is not already present
     * by equals. For example, local [A, B] and remote [B, C, C] give [A, B, C]. Duplicates inside
     * the local list are kept, because only remote items are checked. Each contains call scans the
     * growing list, so the cost grows with the product of the list sizes.
     */
    private ArrayList<EndevorModelEntity> mergeElementLists(ArrayList<EndevorModelEntity> localElementList,
            ArrayList<EndevorModelEntity> endevorEntityList) {

        ArrayList<EndevorModelEntity> finalList = new ArrayList<EndevorModelEntity>();
        finalList.addAll(localElementList);

        for (EndevorModelEntity entity : endevorEntityList) {
            if (!finalList.contains(entity)) {
                finalList.add(entity);
            }
        }
        return finalList;
    }
}
