/*
 * Lets the user pick a connection in a combo and type a path, and lists that path in a table.
 * Pressing Enter in the path field asks the viewer to change directory, and the viewer reports the
 * path it shows back through update. The combo rows are added in the order of the connection list,
 * so a combo index selects the same connection from that list. The viewer is the site's selection
 * provider and the source of the context menu, so contributed actions work on the selected
 * entries.
 */
package com.ca.endevor.ui.views;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.ese.ESEDirectory;
import com.ca.endevor.ui.IViewerContainer;

import java.util.List;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * Browses the data sets and USS directories of a connection; its entries are the selection.
 */
public class ESEView extends ViewPart implements IViewerContainer<ESEDirectory> {

    public static final String ID = "com.ca.endevor.ui.eseView"; //$NON-NLS-1$

    private ESETableViewer viewer;
    private Combo comboConnection;
    private Text textPath;

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout(2, false));
        // A snapshot taken when the view is created, and final so the listener can index it.
        // Connections added later do not appear.
        final List<Connection> connections = ProjectController.getInstance().getConnections();
        comboConnection = new Combo(parent, SWT.READ_ONLY);
        for (Connection connection : connections) {
            comboConnection.add(connection.getConnectionName());
        }
        textPath = new Text(parent, SWT.BORDER);
        textPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Starts on the first connection, or null when there is none, matching the combo's
        // select(0) below.
        viewer = new ESETableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER,
                connections.isEmpty() ? null : connections.get(0), false, this);
        viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // Called after the table's layout data is set.
        viewer.initialize();
        // Does nothing when the combo is empty.
        comboConnection.select(0);
        comboConnection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Switching connection clears the table but leaves the path text as it is.
                viewer.setRepository(connections.get(comboConnection.getSelectionIndex()));
                viewer.cleanTable();
            }
        });
        // Enter lists the path
        textPath.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                viewer.changeDirectory(textPath.getText(), false);
            }
        });
        MenuManager menuManager = new MenuManager();
        // The MB_ADDITIONS marker is where menu contributions registered under ID are inserted.
        menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
        getSite().registerContextMenu(ID, menuManager, viewer);
        getSite().setSelectionProvider(viewer);
    }

    @Override
    public void update(Object updateData, boolean isInProgress) {
        // Updates can arrive after the view is closed, so a disposed field is left alone.
        // updateData must be a String.
        if (!textPath.isDisposed()) {
            textPath.setText((String) updateData);
        }
    }

    @Override
    public void doubleClickCallback(ESEDirectory selected) {
        // a member or file is added to the repository through the context menu
    }

    @Override
    public void selectionCallback(ESEDirectory selected) {
        // the viewer is the site's selection provider
    }

    @Override
    public void setFocus() {
        textPath.setFocus();
    }
}
