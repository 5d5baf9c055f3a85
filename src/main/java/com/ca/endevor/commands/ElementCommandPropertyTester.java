/*
 * Computes boolean expression properties that decide whether element and project commands are
 * shown or enabled. test first checks the receiver type to set local flags and find the owning
 * project, then returns the flag named by property. Unknown properties return false. canCompare,
 * canRevert and canDoAdd start true and are cleared only by element-node or local-node checks.
 * canAddToProject and hasComponents start false. The project-based properties are false whenever
 * no branch supplied a project.
 */
package com.ca.endevor.commands;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.LocalProjectTreeNode;
import com.ca.endevor.model.ui.ProjectTreeNode;

import org.eclipse.core.expressions.PropertyTester;

public class ElementCommandPropertyTester extends PropertyTester {

    @Override
    public final boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        Project project = null;
        boolean canCompare = true;
        boolean canRevert = true;
        boolean canDoAdd = true;
        boolean canAddToProject = false;
        boolean hasComponents = false;
        if (receiver instanceof Element) {
            Element elm = (Element) receiver;
            project = elm.getProject();
            hasComponents = elm.isUsingComponents();
            // For a plain Element, add-to-project is computed only outside search projects. It is
            // true when the project's entry-stage location differs from the element's, with all
            // four comparison flags true.
            if (!project.isSearchProject()) {
                canAddToProject = !project.getLocationWithEntryStage().isSameLocation(elm.getLocation(), true, true, true,
                        true);
            }
        }
        if (receiver instanceof ElementChangeLvl) {
            ElementChangeLvl summary = (ElementChangeLvl) receiver;
            hasComponents = summary.isComponent();
        }
        if (receiver instanceof ElementTreeNode) {
            ElementTreeNode elmNode = (ElementTreeNode) receiver;
            hasComponents = elmNode.isUsingComponents();
            Element elm = elmNode.getElement();
            project = elm.getProject();
            // Unlike the plain Element branch, this one computes add-to-project even when the
            // project is a search project.
            canAddToProject = !project.getLocationWithEntryStage().isSameLocation(elm.getLocation(), true, true, true, true);
            // If no out-of-sync element then can't compare
            if (elm.getOutOfSyncElement() == null) {
                canCompare = false;
            }

        }
        if (receiver instanceof LocalElementTreeNode) {
            LocalElementTreeNode localElmNode = (LocalElementTreeNode) receiver;
            // Local files are looked up in the temp file manager's listing map; a file with no
            // entry disables add, revert and compare.
            ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(localElmNode.getLocalFile());
            if (entry == null){
                canDoAdd = false;
                canRevert = false;
                canCompare = false;
            } else {
                // An empty status set leaves nothing to compare, but add and revert are still
                // decided by the checks below.
                if (entry.getFileStatus().isEmpty()) {
                    canCompare = false;
                }
                // if not changed and not unsourced don't allow add
                if (!entry.getFileStatus().contains(StatusFlag.FILE_CHANGED)) {
                    // For example, a sourced entry whose status holds only NOT_SYNCHRONIZED gives
                    // canDoAdd false, canRevert true and canCompare true.
                    if (!entry.isUnsourced()) {
                        canDoAdd = false;
                    }
                    // if not changed and not unsynchronized don't allow revert
                    if (!entry.getFileStatus().contains(StatusFlag.NOT_SYNCHRONIZED)) {
                        canRevert = false;
                    }
                }
            }
        }
        if (receiver instanceof ProjectTreeNode) {
            ProjectTreeNode pNode = (ProjectTreeNode) receiver;
            project = pNode.getProject();
        }
        if (receiver instanceof LocalProjectTreeNode) {
            LocalProjectTreeNode localProjNode = (LocalProjectTreeNode) receiver;
            // The parent of a local project node is cast to ProjectTreeNode to reach the owning
            // project.
            ProjectTreeNode pNode = (ProjectTreeNode) localProjNode.getParent();
            project = pNode.getProject();
        }
        switch (property) {
        case "canCompare":
            return canCompare;
        case "canRevert":
            return canRevert;
        case "canDoAdd":
            return canDoAdd;
        case "searchProjectElement":
            // project stays null for receivers such as ElementChangeLvl or an unrelated object,
            // which hides project-based commands.
            if (project == null) {
                return false;
            } else {
                // hide on remote file from search project
                if (isSearchProject(project) && (!isSearchProjectElement(project))) {
                    return false;
                }
                return true;
            }
        case "isProjectActive":
            if (project == null) {
                return false;
            } else {
                return project.isActive();
            }
        case "isToPackage":
            if (project == null) {
                return false;
            } else {
                // The context package counts only when it is non-null and non-empty.
                if (project.getContextPackage() == null || project.getContextPackage().isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            }
        case "hasComponents":
            return hasComponents;
        case "canAddToProject":
            return canAddToProject;
        }

        return false;
    }

    /**
     * Null-safe wrapper; within test it is reached only after project has been checked for null.
     */
    private boolean isSearchProject(Project project) {
        if (project != null) {
            return project.isSearchProject();
        }
        return false;
    }

    /**
     * Reads the flag from the project's search info; it returns false for a null project instead
     * of dereferencing it.
     */
    private boolean isSearchProjectElement(Project project) {
        if (project != null) {
            return project.getSearchInfo().isSearchProjectElement();
        }
        return false;
    }

}
