package com.ca.endevor.ui.editors;

import com.ca.endevor.element.CompareAndMergeElements;
import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.actions.MarkAsMergedAction;
import com.ca.endevor.ui.dialogs.BasicMessageDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.Splitter;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.team.ui.synchronize.SaveableCompareEditorInput;

/**
 * EndevorCompareInput class contains basic logic for compare
 * operations between local workspace files and z/OS files.
 * Either compares items from project directory with all levels to see what mem is out of sync
 * or compare last checkout mem with project mem opened in editor and performs merge if needed
 */

public class EndevorCompareInput extends SaveableCompareEditorInput {
	/**
	 * Two types of compare operations are supported. The chosen one is stored
	 * in the compareType variable and used in
	 * EndevorCompareInput.createContents() and
	 * EndevorCompareInput.handleDispose()
	 */
	public static final int LOCAL_COMPARE = 0;
	public static final int OUT_OF_SYNC_COMPARE = 1;

	/**
	 * Type of compare operation (Local or Out of Sync) to be performed. This can
	 * have one of the two values: LOCAL_COMPARE or OUT_OF_SYNC_COMPARE,
	 * otherwise compare operation won't work
	 */
	private int compareType;

	/**
	 * Item that is ancestor to the EndevorCompareInput.leftItem and
	 * EndevorCompareInput.rightItem, e.g. the origin of the both items
	 */
	private EndevorCompareItem ancestorItem;

	/**
	 * Left-side code mem of the compare operation. Left-side is always local
	 * (project) mem for Local and Out of Sync compare operations
	 */
	private ITypedElement leftItem;

	/**
	 * Right-side mem of the compare operation. Remote mem is always right side
	 * for Local and Out of Sync compare operations
	 */
	private EndevorCompareItem rightItem;

	/**
	 * For access to the toolbar.
	 */
	private CompareViewerSwitchingPane pane;

	// Out-of-Sync data
	/**
	 * Project element used for the Out-of-Sync compare
	 */
	private Element localElement;

	// Local Compare data
	/**
	 * Listing mapper entry of the compared element, used for the Local compare
	 */
	private ListingMapperEntry entry;
	/**
	 * This variable if it's true means that we need to add the left item (this
	 * is the text area) into Endevor because the text presented there hasn't
	 * been added into the repository yet
	 */
	private boolean addNeeded;

	/**
	 * Constructor used by other forms of constructor. Set compareType as
	 * variable only. Stores reference to compareType to compare local and
	 * out-of-sync compare
	 */
	public EndevorCompareInput(int compareType) {
		// The editor input starts with a fresh CompareConfiguration that every constructor then
		// fills in with labels and flags.
		super(new CompareConfiguration(), null);
		this.compareType = compareType;
		ancestorItem = null;
		addNeeded = false;
		/*
		 * Only the left (local) side is editable
		 */
		this.getCompareConfiguration().setLeftEditable(true);
		this.getCompareConfiguration().setRightEditable(false);
		// Whitespace-only differences are not reported as changes between the compared sides.
		this.getCompareConfiguration().setProperty("IGNORE_WHITESPACE", true); //$NON-NLS-1$
	}

	/**
	 * Creates the input for a Local Compare operation.
	 * 
	 * @param localResource
	 *            a local file on a computer disk to be compared
	 * @param remoteFilePath
	 *            a remote file
	 * @param entry
	 *            details of the remote element
	 * @param ancestorFilePath
	 *            a temporarily downloaded from latest level file that is used
	 *            for three-way for restoration
	 * @param ancestorElement
	 *            the ancestor element shown in the ancestor label
	 */
	public EndevorCompareInput(IFile localResource, String remoteFilePath, ListingMapperEntry entry, String ancestorFilePath,
			ElementChangeLvl ancestorElement) {
		// entry must be non-null, because the right item and both labels read from
		// entry.getElement().
		this(LOCAL_COMPARE);
		this.entry = entry;
		leftItem = SaveableCompareEditorInput.createFileElement(localResource);
		rightItem = new EndevorCompareItem(UIPlugin.bind("EndevorCompareInput.LocalAndRemoteTitle"), remoteFilePath,
				entry.getElement());
		// Set up compare labels
		this.getCompareConfiguration().setLeftLabel("Local: " + entry.getElementVer() + " Update Time: " + entry.getLastLevelTime());
		this.getCompareConfiguration()
				.setRightLabel("Remote: " + entry.getElement().getVvll() + " Update Time: " + entry.getElement().getElmLastLLDate());
		// An ancestor, and with it a three-way compare, is set up only when an ancestor file path
		// is given, and ancestorElement must then be non-null for its label.
		if (ancestorFilePath != null) {
			ancestorItem = new EndevorCompareItem("Ancestor", ancestorFilePath, ancestorElement); //$NON-NLS-1$
			this.getCompareConfiguration()
					.setAncestorLabel("Ancestor: " + ancestorElement.getVvll() + " Update Time: " + ancestorElement.getElmLastLLDate());
		}
	}

	/**
	 * Creates the input for an Out-of-Sync compare operation.
	 * 
	 * @param localResource
	 *            local (project) file to be compared
	 * @param projectElement
	 *            local project element
	 * @param upMapFilePath
	 *            next-on-map member file
	 * @param upMapElement
	 *            an element of next-on-map member for displaying
	 *            details in a compare viewer
	 * @param ancestorFilePath
	 *            a temporarily downloaded from latest level file that is used
	 *            for three-way for restoration
	 * @param ancestorElement
	 *            the ancestor element shown in the ancestor label
	 */
	public EndevorCompareInput(IFile localResource, Element projectElement, String upMapFilePath, Element upMapElement,
			String ancestorFilePath,
			ElementChangeLvl ancestorElement) {
		this(OUT_OF_SYNC_COMPARE);
		localElement = projectElement;
		leftItem = SaveableCompareEditorInput.createFileElement(localResource);
		rightItem = new EndevorCompareItem(UIPlugin.bind("EndevorCompareInput.OutOfSyncTitle"), upMapFilePath, upMapElement);
		// Set up compare labels
		this.getCompareConfiguration()
				.setLeftLabel("Project: " + projectElement.getVvll() + " Update Time: " + projectElement.getElmLastLLDate());
		this.getCompareConfiguration().setRightLabel("Next on Map: " + upMapElement.getVvll() + " Update Time: " + upMapElement.getElmLastLLDate());
		// Here the ancestor is created whenever ancestorElement is non-null, and ancestorFilePath
		// is passed on as it is.
		if (ancestorElement != null) {
			ancestorItem = new EndevorCompareItem("Ancestor", ancestorFilePath, ancestorElement); //$NON-NLS-1$
			this.getCompareConfiguration()
					.setAncestorLabel("Ancestor: " + ancestorElement.getVvll() + " Update Time: " + ancestorElement.getElmLastLLDate());
		}
	}

	@Override
	/**
	 * Construct the compare input object.
	 */
	protected ICompareInput prepareCompareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The combined CONFLICTING and CHANGE kind marks the node as a conflicting change, so the
		// viewer shows the ancestor pane alongside both sides.
		if (ancestorItem != null) {
			// Performs three-way compare between local file, remote file and
			// ancestor.
			return new DiffNode(Differencer.CONFLICTING | Differencer.CHANGE, ancestorItem, leftItem, rightItem);
		} else {
			// Performs two-way compare between local file and remote file.
			return new DiffNode(leftItem, rightItem);
		}
	}

	@Override
	/**
	 * Here we create an action to mark a merge between the local file and a listing file
	 * Then we also update the toolBarManager
	 */
	public final Control createContents(Composite parent) {
		// super.createContents must run first: it builds the switching pane through
		// createContentViewerSwitchingPane, which stores pane, and the toolbar lookup below needs
		// it.
		Control contents = super.createContents(parent);
		ToolBarManager toolBarManager = CompareViewerPane.getToolBarManager(pane);

		// Only a Local compare gets the merge action, because it needs the listing entry and the
		// downloaded remote file.
		if (compareType == LOCAL_COMPARE) {
			MarkAsMergedAction mergeElementsAction = new MarkAsMergedAction(UIPlugin.getResourceString("CompareEditor.Merge"),
					UIPlugin.getDefault().getImageDescriptor("small/conflict_synch.png"), entry, rightItem.getFile());
			toolBarManager.add(mergeElementsAction);
		}

		// Only an Out-of-Sync compare gets the add action; running it clears addNeeded, so
		// disposal does not prompt for the same addition again.
		if (compareType == OUT_OF_SYNC_COMPARE) {
			toolBarManager.add(new Action(UIPlugin.bind("EndevorCompareInput.AddToEndevor"),
					UIPlugin.getDefault().getImageDescriptor("small/add.png")) {
				@Override
				public void run() {
					CompareAndMergeElements.performMergeAdd(localElement, rightItem.getElement());
					addNeeded = false; // the addition is no longer outstanding
				}
			});
		}

		// Forces the toolbar to show the actions added above.
		toolBarManager.update(true);

		return contents;
	}

	/**
	 * Cleanup order: prompt for an outstanding addition first, while localElement and rightItem
	 * are still usable, then remove the temporary files, and hand over to the base class last.
	 */
	@Override
	protected final void handleDispose() {
		// prompt user to add if it hasn't happened
		if (addNeeded && compareType == OUT_OF_SYNC_COMPARE) { // a local compare has no project element to add
			// bind the title and message from the resource bundle
			String dialogNotAddedTitle = UIPlugin.bind("EndevorCompareInput.NotAddedToEndevorTitle");
			String dialogNotAddedMessage = UIPlugin.bind("EndevorCompareInput.NotAddedToEndevorMessage");
			// make a dialog
			BasicMessageDialog dialogNotAdded = new BasicMessageDialog(BasicMessageDialog.QUESTION, dialogNotAddedTitle,
					dialogNotAddedMessage, false);
			// open the dialog and record whether the user selected OK (0)
			int status = dialogNotAdded.open();
			if (status == 0) {
				CompareAndMergeElements.performMergeAdd(localElement, rightItem.getElement());
			}
		}

		/*
		 * Here we should remove temporary remote mem file we have downloaded
		 */
		if (rightItem.getFile() != null && rightItem.getFile().exists()) {
			rightItem.getFile().delete();
		}

		// The Temp folder is only looked for in a Local compare, where entry supplies the project
		// name.
		if (compareType == LOCAL_COMPARE) {
			/*
			 * Here we should also delete the Temp dir of the project once it
			 * is empty
			 */
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();
			IProject eclipseProject = root.getProject(entry.getProjectName());
			if (eclipseProject != null) {
				// The workspace root location plus the project's full path gives the project
				// folder, e.g. root "/ws" and project path "/P" give "/ws/P", and then
				// "/ws/P/Temp" for tempDir.
				File path = new File(root.getLocation().toPortableString() + eclipseProject.getFullPath());
				File tempDir = new File(path.toString() + File.separator + "Temp"); //$NON-NLS-1$
				try {
					if (tempDir.exists() && tempDir != null) {
						if (rightItem.getFile() != null && rightItem.getFile().exists()) {
							rightItem.getFile().delete();
						}
						// Any other files still left in Temp keep the folder in place.
						if (tempDir.list().length == 0) { // delete the Temp folder only when it is empty
							FileUtils.deleteDirectory(tempDir);
						}
					}
				} catch (IOException e) {
					UIPlugin.logError(UIPlugin.bind("EndevorCompareInput.TempDirNotFoundError"), e); //$NON-NLS-1$
				}
			}
		}

		// The ancestor copy is also a temporary download, so it is removed as well.
		if (ancestorItem != null && ancestorItem.getFile() != null && ancestorItem.getFile().exists()) {
			ancestorItem.getFile().delete();
		}

		super.handleDispose();
	}

	@Override
	/**
	 * Keep the created pane for access to its toolbar and return it
	 */
	protected final CompareViewerSwitchingPane createContentViewerSwitchingPane(Splitter parent, int style, CompareEditorInput cei) {
		// The pane is kept so that createContents can reach its toolbar.
		pane = super.createContentViewerSwitchingPane(parent, style, cei);
		return pane;
	}
	
	@Override
	/**
	 * Whenever changes are made we now know a "addition" of the text is needed
	 */
	protected void fireInputChange() {
		// The base implementation is not called here; any change to the input only marks an
		// addition as outstanding, which handleDispose then offers to perform.
		addNeeded = true;
	}
}
