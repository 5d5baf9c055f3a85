/*
 * A modal dialog that lists the given ancestor levels, one row each with its level, date and
 * comment, in list order, with the first row preselected. The label names the project element and
 * its occurrence up the map. Pressing OK stores the chosen level, and getSelectedAncestor returns
 * it after open returns.
 */
package com.ca.endevor.ui.dialogs;

import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.ElementChangeLvl;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick the common ancestor among several older levels.
 */
public class CommonAncestorsDialog extends Dialog {

    private final Element projectElement;
    private final Element elementUpMap;
    private final List<ElementChangeLvl> ancestors;
    /**
     * Fully qualified because java.util.List is imported for the ancestors.
     */
    private org.eclipse.swt.widgets.List list;
    /**
     * Stays null unless OK is pressed, so after a cancel it is null.
     */
    private ElementChangeLvl selectedAncestor;

    public CommonAncestorsDialog(Shell shell, Element projectElement, Element elementUpMap,
            List<ElementChangeLvl> ancestors) {
        super(shell);
        this.projectElement = projectElement;
        this.elementUpMap = elementUpMap;
        this.ancestors = ancestors;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Common ancestor"); //$NON-NLS-1$
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        new Label(container, SWT.WRAP).setText("Choose the common ancestor of " + projectElement.getFullName() //$NON-NLS-1$
                + " and " + elementUpMap.getFullName() + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        list = new org.eclipse.swt.widgets.List(container, SWT.SINGLE | SWT.BORDER);
        list.setLayoutData(new GridData(GridData.FILL_BOTH));
        for (ElementChangeLvl ancestor : ancestors) {
            list.add(ancestor.getVvll() + "  " + ancestor.getElmLastLLDate() + "  " + ancestor.getBean().getComment()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // On an empty ancestor list nothing is selected.
        list.select(0);
        return container;
    }

    @Override
    protected void okPressed() {
        // Row i was added from ancestors.get(i), so the selection index maps straight to the
        // level. The index must be read before super.okPressed closes the dialog and disposes the
        // list widget.
        selectedAncestor = ancestors.get(list.getSelectionIndex());
        super.okPressed();
    }

    public ElementChangeLvl getSelectedAncestor() {
        return selectedAncestor;
    }
}
