package com.ca.endevor.element;

import com.ca.endevor.model.entities.BaseElement;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds the mapped local copies of elements to their project's entry stage.
 */
public class AddElements {

    private final IWorkbenchPart part;
    private final int addStyle;
    private String defaultCcid;
    private String defaultComment;

    public AddElements(IWorkbenchPart part, int addStyle) {
        this.part = part;
        this.addStyle = addStyle;
    }

    /** With a default CCID and comment the add asks nothing */
    public void setDefaultCcidAndComment(String ccid, String comment) {
        defaultCcid = ccid;
        defaultComment = comment;
    }

    public void addElement(BaseElement element, IProgressMonitor monitor) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }
}
