package com.ca.endevor.ui.wizards;

import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Project;

import org.eclipse.jface.wizard.Wizard;

/**
 * Adds a new element: its source (EndevorSourceFilePage), then its name, type, CCID and comment
 * (AddElementInfoPage).
 */
public class AddElementWizard extends Wizard {

    private final AddActionOptions addOptions;
    private Project project;

    public AddElementWizard(AddActionOptions addOptions, Project project) {
        this.addOptions = addOptions;
        this.project = project;
    }

    public AddActionOptions getAddOptions() {
        return addOptions;
    }

    /** Started from the ESE view: the destination project is chosen on the source page */
    public boolean isFromESE() {
        return addOptions.getAddStyle() == 1;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public boolean performFinish() {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }
}
