package com.ca.endevor.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * A message dialog of a MessageDialog kind (3 = question) on the active shell; open() returns 0
 * when the user said yes or OK.
 */
public class BasicMessageDialog extends MessageDialog {

    private final boolean resizable;

    public BasicMessageDialog(int kind, String title, String message, boolean resizable) {
        super(Display.getDefault().getActiveShell(), title, null, message, kind, 0,
                kind == QUESTION ? new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }
                        : new String[] { IDialogConstants.OK_LABEL });
        this.resizable = resizable;
    }

    @Override
    protected boolean isResizable() {
        return resizable;
    }
}
