/*
 * An information dialog with a single OK button whose message is the given text, then a blank
 * line, then the element's full name, level and date separated by two spaces.
 */
package com.ca.endevor.ui.dialogs;

import com.ca.endevor.model.entities.Element;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Informs about an element and shows where it is: location, level and date.
 */
public class ElementLocationInfoDialog extends MessageDialog {

    private final boolean resizable;

    public ElementLocationInfoDialog(Shell shell, Element element, String title, String message, boolean resizable) {
        super(shell, title, null, message + "\n\n" + element.getFullName() + "  " + element.getVvll() + "  " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + element.getElmLastLLDate(), INFORMATION, 0, IDialogConstants.OK_LABEL);
        this.resizable = resizable;
    }

    @Override
    protected boolean isResizable() {
        return resizable;
    }
}
