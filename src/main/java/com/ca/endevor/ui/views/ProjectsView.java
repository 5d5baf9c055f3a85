/*
 * Shows the projects as a tree. The input is the ProjectController, whose children are the project
 * nodes. Each project node has a node for each of its elements followed by one Local node, whose
 * children are the files of the project's Eclipse folder. Children are computed on first request
 * and cached per node, so the tree and the local-file lookup see the same node objects until
 * refreshView clears the cache and rebuilds everything. A static reference to the open view lets
 * refreshView reach it from any thread.
 */
package com.ca.endevor.ui.views;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.Location;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.LocalProjectTreeNode;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.ui.UIPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * The projects with their elements and, under Local, their local copies.
 */
public class ProjectsView extends ViewPart {

    public static final String ID = "com.ca.endevor.ui.projectsView"; //$NON-NLS-1$

    /**
     * Set at the end of createPartControl and cleared in dispose. While it is null, refreshView
     * does nothing.
     */
    private static ProjectsView instance;

    private TreeViewer viewer;

    /** Children of the nodes shown, made anew on each refresh */
    private final Map<Object, Object[]> children = new HashMap<Object, Object[]>();

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The root input is the ProjectController, so this yields the project nodes.
                return getNodeChildren(input);
            }

            @Override
            public Object[] getChildren(Object node) {
                return getNodeChildren(node);
            }

            @Override
            public Object getParent(Object node) {
                // With no parent, the viewer cannot walk up from a node, so nodes are reached only
                // by expanding from the root.
                return null;
            }

            @Override
            public boolean hasChildren(Object node) {
                // Only project and Local nodes show an expand arrow, and this is decided without
                // computing their children. An empty project still expands, since it always has
                // its Local node.
                return node instanceof ProjectTreeNode || node instanceof LocalProjectTreeNode;
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object node) {
                return getLabel(node);
            }
        });
        MenuManager menuManager = new MenuManager();
        menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
        getSite().registerContextMenu(ID, menuManager, viewer);
        getSite().setSelectionProvider(viewer);
        // Setting the input makes the viewer ask getElements for the controller's children.
        viewer.setInput(ProjectController.getInstance());
        // Expanding everything computes every node's children, including the local file nodes.
        viewer.expandAll();
        // Set last, so refreshView never reaches a half-built view.
        instance = this;
    }

    private Object[] getNodeChildren(Object node) {
        // A cache hit returns the same array, so ElementTreeNode objects stay stable between the
        // tree and addLocalNodes.
        Object[] nodes = children.get(node);
        if (nodes == null) {
            List<Object> list = new ArrayList<Object>();
            if (node instanceof ProjectController) {
                for (Project project : ((ProjectController) node).getProjects()) {
                    list.add(new ProjectTreeNode(project));
                }
            } else if (node instanceof ProjectTreeNode) {
                for (Element element : ((ProjectTreeNode) node).getProject().getElements()) {
                    list.add(new ElementTreeNode((ProjectTreeNode) node, element));
                }
                // Added after the elements, so Local is always the last child of a project.
                list.add(new LocalProjectTreeNode(node));
            } else if (node instanceof LocalProjectTreeNode) {
                addLocalNodes((LocalProjectTreeNode) node, list);
            }
            nodes = list.toArray();
            // Even an empty result is cached. A project with no elements caches [Local].
            children.put(node, nodes);
        }
        return nodes;
    }

    /** A node for each file of the project's folder, linked to its element's node when mapped */
    private void addLocalNodes(LocalProjectTreeNode localNode, List<Object> list) {
        // A Local node is only made in getNodeChildren, always with its ProjectTreeNode as parent,
        // so this cast holds.
        ProjectTreeNode projectNode = (ProjectTreeNode) localNode.getParent();
        try {
            // members() lists only the top level of the project folder. Folders and names starting
            // with a dot are skipped.
            for (IResource resource : projectNode.getProject().getEclipseProject().members()) {
                if (resource instanceof IFile && !resource.getName().startsWith(".")) { //$NON-NLS-1$
                    ElementTreeNode elementNode = null;
                    // A file without an entry keeps a null element node.
                    ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry((IFile) resource);
                    // Uses the cached element nodes, so the link points at the node the tree
                    // shows. Element.equals compares the project name and full name, and if
                    // several nodes match, the last one wins.
                    for (Object node : getNodeChildren(projectNode)) {
                        if (entry != null && node instanceof ElementTreeNode
                                && ((ElementTreeNode) node).getElement().equals(entry.getElement())) {
                            elementNode = (ElementTreeNode) node;
                        }
                    }
                    list.add(new LocalElementTreeNode(localNode, (IFile) resource, elementNode));
                }
            }
        } catch (CoreException e) {
            // The files added before the failure stay in the list.
            UIPlugin.logError(e);
        }
    }

    /**
     * Any node type not handled earlier must be a LocalElementTreeNode, since the last step casts
     * to it.
     */
    private static String getLabel(Object node) {
        if (node instanceof ProjectTreeNode) {
            return ((ProjectTreeNode) node).getProject().getName();
        }
        if (node instanceof ElementTreeNode) {
            // an occurrence up the map shows where it is
            Element element = ((ElementTreeNode) node).getElement();
            // For example "PROG1  COBOL  0102", with "  ENV/2" added when isSameLocation with all
            // four flags true reports that the element's location differs from the project's
            // entry-stage location, and "  out of sync" added when an out-of-sync occurrence is
            // set.
            Location entryLocation = element.getProject().getLocationWithEntryStage();
            return element.getName() + "  " + element.getTypeName() + "  " + element.getVvll() //$NON-NLS-1$ //$NON-NLS-2$
                    + (entryLocation.isSameLocation(element.getLocation(), true, true, true, true) ? "" //$NON-NLS-1$
                            : "  " + element.getLocation().getEnvironment() + "/" + element.getStage().getNumber()) //$NON-NLS-1$ //$NON-NLS-2$
                    + (element.getOutOfSyncElement() != null ? "  out of sync" : ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (node instanceof LocalProjectTreeNode) {
            return "Local"; //$NON-NLS-1$
        }
        LocalElementTreeNode localNode = (LocalElementTreeNode) node;
        ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(localNode.getLocalFile());
        // An unmapped file shows just its name. A mapped one adds the level, the file status and,
        // when unsourced, "  unsourced".
        return localNode.getLocalFile().getName() + (entry == null ? "" : "  " + entry.getElementVer() + "  " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + entry.getFileStatus() + (entry.isUnsourced() ? "  unsourced" : "")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // Cleared so that a later refreshView call does not touch the disposed viewer.
        instance = null;
        super.dispose();
    }

    /** Shows the projects anew, from any thread */
    public static void refreshView() {
        // Clearing the cache first makes the refresh build new nodes from the current projects and
        // files. Expanding again restores the fully expanded state of the initial view.
        Runnable refresh = () -> {
            // The instance is checked when the runnable runs, because the view may have been
            // closed before a queued call executes.
            if (instance != null && !instance.viewer.getControl().isDisposed()) {
                instance.children.clear();
                instance.viewer.refresh();
                instance.viewer.expandAll();
            }
        };
        // getCurrent is non-null only on the UI thread, where the refresh runs at once. From other
        // threads it is queued with asyncExec, and this method returns before the refresh happens.
        if (Display.getCurrent() != null) {
            refresh.run();
        } else {
            Display.getDefault().asyncExec(refresh);
        }
    }
}
