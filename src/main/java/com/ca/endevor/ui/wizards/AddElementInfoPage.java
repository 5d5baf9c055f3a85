package com.ca.endevor.ui.wizards;

import com.ca.endevor.model.Project;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for the new element's name, type, CCID and comment at the project's entry location.
 */
public class AddElementInfoPage extends WizardPage {

    public AddElementInfoPage() {
        super("infoPage"); //$NON-NLS-1$
    }

    @Override
    public void createControl(Composite parent) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }

    public void updateProject(Project project) {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }
}
