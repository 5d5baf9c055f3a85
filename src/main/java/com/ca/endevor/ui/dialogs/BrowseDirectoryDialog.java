package com.ca.endevor.ui.dialogs;

import com.ca.endevor.core.utils.EclipseUtils;
import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ese.ESEDirectory;
import com.ca.endevor.ui.IViewerContainer;
import com.ca.endevor.ui.Messages;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.ESETableViewer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Dialog to browse a remote directory and select an entry.
 */
public class BrowseDirectoryDialog extends Dialog implements IViewerContainer<ESEDirectory> {

	/** Combo stored configuration key **/
	private static final String COMBO_PATH_KEY = "dialog_ese_path";
	
	/** Max number of history items that will be saved */
	private static final int HISTORY_MAX = 10;
	
	/** Surrounding repository of the current viewer */
	private Connection repo;
	
	/** Currently selected directory within the viewer */
	private ESEDirectory selectedDir;
	
	/** The viewer displaying the remote files */
	private ESETableViewer tableViewer;
	
	/** SWT Table of the viewer - file table */
	private Table table;
	
	/** Combo with history of visited directories and entered path */
	private Combo comboPath;
	
	/** Progress bar */
	private ProgressBar progressBar;
	
	/** Select button */
	private Button btnSelect;
	
	/** Label with source repository name */
	private Label lblRepoName;
	
	/** Path where to initialize the viewer */
	private String initialDir;
	
	/**
	 * Codes of dialog close responses.
	 */
	public static final int OK = 0;
	public static final int CANCEL = 1;
	/**
	 * Return code used when a button with this id is pressed. buttonPressed then sets this code
	 * and closes the dialog.
	 */
	public static final int CANCEL_ALL = 6;

	// Constructors
	public BrowseDirectoryDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * repo must not be null before the dialog area is created, because initializeValues reads its
	 * connection name.
	 */
	public BrowseDirectoryDialog(Shell parentShell, Connection repo, String initialDir) {
		super(parentShell);
		this.repo = repo;
		this.initialDir = initialDir;
	}
	
	// Creation methods
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		FormLayout fl_container = new FormLayout();
		container.setLayout(fl_container);
		
		Label lblRepository = new Label(container, SWT.NONE);
		FormData fd_lblRepository = new FormData();
		fd_lblRepository.top = new FormAttachment(0, 10);
		fd_lblRepository.left = new FormAttachment(0, 10);
		lblRepository.setLayoutData(fd_lblRepository);
		lblRepository.setText(Messages.BrowseDirectoryDialog_lblRepository_text);
		
		lblRepoName = new Label(container, SWT.NONE);
		FormData fd_lblRepoName = new FormData();
		fd_lblRepoName.bottom = new FormAttachment(lblRepository, 0, SWT.BOTTOM);
		fd_lblRepoName.left = new FormAttachment(lblRepository, 6);
		lblRepoName.setLayoutData(fd_lblRepoName);
		lblRepoName.setText("");
		
		Button btnRefresh = new Button(container, SWT.NONE);
		FormData fd_btnRefresh = new FormData();
		fd_btnRefresh.top = new FormAttachment(lblRepository, 6);
		fd_btnRefresh.left = new FormAttachment(lblRepository, 0, SWT.LEFT);
		btnRefresh.setLayoutData(fd_btnRefresh);
		btnRefresh.setImage(UIPlugin.getDefault().getImage("view/refresh.gif"));
		btnRefresh.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent event) {
				// The path is added to the history first, so a dataset name reaches the viewer
				// already upper-cased.
				addPathToComboItems();
				changeDirectory(tableViewer, comboPath.getText(), false);
			}

			@Override
			public void mouseDown(MouseEvent event) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent event) {
			}
		});
		
		comboPath = new Combo(container, SWT.NONE);
		FormData fd_comboPath = new FormData();
		fd_comboPath.right = new FormAttachment(100, -6);
		fd_comboPath.top = new FormAttachment(lblRepository, 6);
		fd_comboPath.left = new FormAttachment(btnRefresh, 6);
		comboPath.setLayoutData(fd_comboPath);
		// Refills the drop-down from the history saved under COMBO_PATH_KEY.
		EclipseUtils.restoreComboState(UIPlugin.getDefault().getDialogSettings(),
				COMBO_PATH_KEY, comboPath);
		
		comboPath.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Do nothing
			}
			
			// Only Enter navigates. Picking a history item from the drop-down just fills the text
			// until Enter or Refresh.
			public void widgetDefaultSelected(SelectionEvent e) {
				addPathToComboItems();
				changeDirectory(tableViewer, comboPath.getText(), false);	
			}
		});

		tableViewer = new ESETableViewer(container, SWT.FULL_SELECTION | SWT.BORDER,
				repo, false, this);
		table = tableViewer.getTable();
		FormData fd_table = new FormData();
		fd_table.top = new FormAttachment(btnRefresh, 6);
		fd_table.left = new FormAttachment(lblRepository, 0, SWT.LEFT);
		fd_table.right = new FormAttachment(100, -6);
		table.setLayoutData(fd_table);
		
		progressBar = new ProgressBar(container, SWT.SMOOTH | SWT.INDETERMINATE);
		// The table's bottom edge can only be attached once the progress bar exists, so it is set
		// here instead of with the other table edges.
		fd_table.bottom = new FormAttachment(progressBar, -6);
		FormData fd_progressBar = new FormData();
		fd_progressBar.bottom = new FormAttachment(100, -10);
		fd_progressBar.left = new FormAttachment(lblRepository, 0, SWT.LEFT);
		fd_progressBar.right = new FormAttachment(comboPath, 0, SWT.RIGHT);
		progressBar.setLayoutData(fd_progressBar);
		progressBar.setState(SWT.PAUSED);
		
		tableViewer.initialize();
		
		initializeValues();
		
		return container;
	}
	
	/**
	 * Notify the viewer that a change of directory is requested.
	 * 
	 * @param eseViewer - Viewer to change directory
	 * @param path - new target directory or file
	 * @param appendToCurrent - passed on to the viewer
	 */
	private void changeDirectory(ESETableViewer eseViewer, String path,  boolean appendToCurrent) {
		eseViewer.changeDirectory(path, appendToCurrent);
	}
	
	/**
	 * Add the currently entered path to the combo drop down items
	 */
	private void addPathToComboItems() {
		//make DSNs upper-case
		if (WSUtils.isDirectoryNameDSN(comboPath.getText())) {
			comboPath.setText(comboPath.getText().toUpperCase());
		}
		//add new item to drop down list in the combo
		EclipseUtils.addToComboItems(comboPath, HISTORY_MAX);
		
		//store the history items into dialog settings
		EclipseUtils.saveComboState(UIPlugin.getDefault().getDialogSettings(),
		COMBO_PATH_KEY, comboPath, HISTORY_MAX);
	}

	// Getters / Setters
	public final ESEDirectory getSelectedDir() {
		return selectedDir;
	}
	
	// Buttons and other control overrides
	
	@Override
	protected final void configureShell(Shell newShell) {
		newShell.setMinimumSize(new Point(350, 450));
		super.configureShell(newShell);
		newShell.setText("Browse Remote Directory");
	}
	
	@Override
	protected final boolean isResizable() {
		return true;
	}
	
	@Override
	protected final void createButtonsForButtonBar(Composite parent) {
		// Select starts disabled. Only selectionCallback enables it.
		btnSelect = createButton(parent, IDialogConstants.OK_ID, "Select", false);
		btnSelect.setText("Select");
		btnSelect.setSelection(true);
		btnSelect.setEnabled(false);
		
		createButton(parent, IDialogConstants.CANCEL_ID, 
				"Cancel", false);
	}
	
	/**
	 * Handle the release of a dialog button.
	 * @param buttonId - ID of the button that has been pressed
	 */
	@Override
	protected final void buttonPressed(int buttonId) {
		// The base class handles the OK and Cancel ids. Any other id is ignored unless it equals
		// CANCEL_ALL.
		super.buttonPressed(buttonId);
		if (buttonId == CANCEL_ALL) {
			this.setReturnCode(CANCEL_ALL);
			close();
		}
	}
	
	@Override
	protected final void okPressed() {
		// Pressing OK with nothing selected keeps the dialog open.
		if (selectedDir != null) {
			super.okPressed();
		}
	}
	
	// private methods
	private void initializeValues() {
		progressBar.setState(SWT.PAUSED);
		// With a null or empty initialDir, the combo keeps whatever text the restored state left
		// in it.
		if (initialDir != null && !initialDir.isEmpty()) {
			comboPath.setText(initialDir);
			comboPath.setFocus();
			changeDirectory(tableViewer, initialDir, false);
		}
		lblRepoName.setText(repo.getConnectionName());
	}
	
	protected final int performApply() {
		return OK;
	}
	
	// Viewer notification methods

	@Override
	public final void update(Object updateData, boolean isInProgress) {
		// updateData must be the viewer's current directory as a String, or the cast throws.
		// comboPath is null until createDialogArea has run.
		String currentDirectory = (String) updateData;
		if (comboPath != null) {
			comboPath.setText(currentDirectory);
		}
		if (isInProgress) {
		// put life into the progress bar
			progressBar.setState(SWT.NORMAL);
		} else {
			// call finished, pause the progress bar
			progressBar.setState(SWT.PAUSED);
		}
	}

	/**
	 * A double click notification from the ESE viewer.
	 * 
	 * @param parSelectedDir - a double-clicked ESE directory
	 */
	@Override
	public final void doubleClickCallback(ESEDirectory parSelectedDir) {
		// The double-clicked entry is not used here. The dialog confirms with selectedDir from the
		// last selection callback, and only while Select is enabled.
		if (btnSelect.isEnabled()) {
			okPressed();
		}
	}
	
	/**
	 * A selection notification from the ESE viewer.
	 * 
	 * @param parSelectedDir - a selected ESE directory
	 */
	@Override
	public final void selectionCallback(ESEDirectory parSelectedDir) {
		selectedDir = parSelectedDir;
		// Only plain entries can be chosen. Folders, the up-folder entry and a null selection
		// disable Select.
		if (selectedDir != null && !selectedDir.isFolder() && !selectedDir.isUpFolder()){
			btnSelect.setEnabled(true);
		} else {
			btnSelect.setEnabled(false);
		}
	}

}
