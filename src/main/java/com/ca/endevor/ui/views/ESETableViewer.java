package com.ca.endevor.ui.views;

import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.ListDirectoryJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ese.ESEDirectory;
import com.ca.endevor.model.ese.ESEUSSPath;
import com.ca.endevor.ui.ICAUIConstants;
import com.ca.endevor.ui.IViewerContainer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Table of directory or member entries for one connection, filled by ListDirectoryJob; selections
 * and double-clicks that do not navigate are passed on to viewerContainer.
 */
public class ESETableViewer extends TableViewer {
	/*
	 * These variables refer to Connect/Definition, path and list of folders
	 */
	private Connection repo;
	private String currentDirectory;
	private List<ESEDirectory> currentDirContent;

	/*
	 * Controls foreground and background job execution
	 */
	private boolean foregroundProcessing = true;

	/*
	 * Viewer Container is used for presentation elements
	 */
	private IViewerContainer<ESEDirectory> viewerContainer;

	/**
	 * The method instantiates the TableViewer and defaults all the local variables
	 */
	public ESETableViewer(Composite parent, int style) {
		super(parent, style);
		repo = null;
		// The path starts empty, so the first changeDirectory call with isSubDir appends to an
		// empty path.
		currentDirectory = "";
		currentDirContent = new ArrayList<ESEDirectory>();
	}

	public ESETableViewer(Composite parent, int style, Connection repo, boolean isForeground, IViewerContainer<ESEDirectory> viewerContainer) {
		this(parent, style);

		/*
		 * Set the passed in variables
		 */
		this.repo = repo;
		this.foregroundProcessing = isForeground;
		this.viewerContainer = viewerContainer;
	}

	/**
	 * This must be called once after construction, before any listing: it sets up the single
	 * column, the listeners and the content provider, and shows an empty table.
	 */
	public void initialize() {
		/*
		 * Create a column for the viewer
		 */
		TableViewerColumn dirTypeViewerColumn = new TableViewerColumn(this, SWT.LEFT, 0);
		TableColumn dirTypeColumn = dirTypeViewerColumn.getColumn();
		dirTypeColumn.setText("Directory/Member name"); //$NON-NLS-1$
		dirTypeColumn.setWidth(200);
		dirTypeColumn.setToolTipText(""); //$NON-NLS-1$
		dirTypeColumn.setResizable(true);
		dirTypeViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Image getImage(Object element) {
				ESEDirectory dirElement = ((ESEDirectory) element);
				// Up-folder entries are shown without an icon.
				if (dirElement instanceof ESEUSSPath) {
					ESEUSSPath path = (ESEUSSPath) dirElement;
					if (path.isUpFolder())
						return null;
				}
				if (dirElement.isFolder()) {
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
				} else {
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
				}
			}

			@Override
			public String getText(Object element) {
				ESEDirectory directory = (ESEDirectory) element;
				return directory.getName();
			}

			/*
			 * Highlight entries that have a footprint
			 */
			public Color getForeground(Object element) {
				ESEDirectory dirElement = ((ESEDirectory) element);
				if (dirElement.hasFootprint())
					return ICAUIConstants.PACKAGE_VIEW_ROW_COLOR_1368A9;
				return null;
			}

			/*
			 * Show the footprint when hovering over table row
			 */
			public String getToolTipText(Object element) {
				ESEDirectory dirElement = ((ESEDirectory) element);
				// This text appears only because tooltip support is enabled further down in
				// initialize.
				return dirElement.getFootprintAsString();
			}
		});

		/*
		 * This is to add listener for changes of files/directories selection to
		 * reflect details
		 */
		addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selectedDir = (IStructuredSelection) event.getSelection();
				// An empty selection yields null here, and that null is passed on to the
				// container.
				ESEDirectory dir = (ESEDirectory) selectedDir.getFirstElement();
				viewerContainer.selectionCallback(dir);
			}
		});

		/*
		 * Add ability to change active directory by double clicking it
		 */
		addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				ESEDirectory selectedDir = (ESEDirectory) ((StructuredSelection) event.getSelection()).getFirstElement();
				// Only USS paths navigate inside the table: an up-folder goes to the parent path
				// and replaces the current one, while a folder is appended as a subdirectory.
				if (selectedDir instanceof ESEUSSPath) {
					ESEUSSPath path = (ESEUSSPath) selectedDir;
					if (path.isUpFolder()) {
						changeDirectory(WSUtils.getUpUSSFolder(path.getPath()), false);
						return;
					}
					/*
					 * Change table currentDirectory if its a folder
					 */
					if (path.isFolder()) {
						changeDirectory(selectedDir.getName(), true);
						return;
					}
				}
				// Non-USS entries and USS files are left to the container.
				viewerContainer.doubleClickCallback(selectedDir);
			}
		});

		ColumnViewerToolTipSupport.enableFor(this);// add this line to enable the tooltip

		setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Any input other than a List, including the null set in initialize, gives an
				// empty table.
				if (inputElement != null && inputElement instanceof List<?>) {
					return ((List<?>) inputElement).toArray();
				}
				return new Object[0];
			}
		});

		setInput(null);

	}

	public Job changeDirectory(String directory, boolean isSubDir) {
		// Returns null without scheduling anything when there is no connection or no directory
		// name, so callers must handle a null job.
		if (repo == null || directory == null || directory.isEmpty()) {
			return null;
		}
		ListDirectoryJob job;
		synchronized (this.currentDirectory) {
			// A subfolder is appended only to USS paths, e.g. "/u/a" plus "src" gives "/u/a/src"
			// and "/" plus "src" gives "/src". For a data set name, the new name replaces the
			// current one.
			if (isSubDir && !WSUtils.isDirectoryNameDSN(currentDirectory)) {
				/*
				 * We need to make sure that "/" is a prefix for subfolder name
				 */
				if (!this.currentDirectory.endsWith("/")) { //$NON-NLS-1$
					this.currentDirectory += "/"; //$NON-NLS-1$
				}
				this.currentDirectory += directory;
			} else {
				this.currentDirectory = directory;
			}
			// The job lists the path as it is at this moment, so later path changes do not affect
			// it.
			job = new ListDirectoryJob(repo, this.currentDirectory, false);
			final String listedDirectory = this.currentDirectory;
			job.addJobChangeListener(new IJobChangeListener() {

				@Override
				public void sleeping(IJobChangeEvent event) {
				}

				@Override
				public void scheduled(IJobChangeEvent event) {
				}

				/**
				 * Reflect changes in the viewer object
				 */
				@Override
				public void running(IJobChangeEvent event) {
					// Only the progress state changes here; the table keeps its old content until
					// the job is done.
					refreshESEView(true);
				}

				/**
				 * Populates Directory Table after the listing is complete
				 */
				@Override
				public void done(IJobChangeEvent event) {
					ListDirectoryJob job = (ListDirectoryJob) event.getJob();
					// done runs for every completion, so the content is replaced whatever the
					// job's result, unless a later listing changed the path; a null list becomes an
					// empty one.
					if (listedDirectory.equals(currentDirectory)) {
						setCurrentDirContent(job.getDirectoryList());
					}
					refreshESEView(false);
				}

				@Override
				public void awake(IJobChangeEvent event) {
				}

				@Override
				public void aboutToRun(IJobChangeEvent event) {
				}
			});
		}
		// In foreground mode the manager's blocking schedule is used, otherwise an ordinary
		// schedule.
		if (foregroundProcessing) {
			return EndevorPluginJobManager.getInstance().scheduleBlocking(job);
		} else {
			return EndevorPluginJobManager.getInstance().schedule(job);
		}
	}

	public void cleanTable() {
		// Clean up table
		synchronized (currentDirContent) {
			// A new list is created rather than clearing the old one, so the list last handed to
			// setInput is left unchanged.
			this.currentDirContent = new ArrayList<ESEDirectory>();
			refreshESEView(false);
		}
	}

	public void setCurrentDirContent(List<ESEDirectory> content) {
		synchronized (currentDirContent) {
			// This keeps currentDirContent non-null.
			if (content == null) {
				this.currentDirContent = new ArrayList<ESEDirectory>();
			} else {
				this.currentDirContent = content;
			}
		}
	}

	/*
	 * Reflect changes on view container - updates current path and table view
	 */
	public void refreshESEView(final boolean isInProgress) {
		// Job listeners call this from background threads, so the widget work is posted to the
		// display thread. The path and content are read when the runnable runs, not when this is
		// called.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				viewerContainer.update(currentDirectory, isInProgress);	

				setInput(currentDirContent);
				refresh();
			}
		});
	}

	public void setRepository(Connection repository) {
		// Only later changeDirectory calls use the new connection.
		this.repo = repository;

	}

}
