package com.ca.endevor.ui.wizards;

import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.Project;

import org.eclipse.jface.wizard.Wizard;

/**
 * Adds a new element: its source (EndevorSourceFilePage), then its name, type, CCID and comment
 * (AddElementInfoPage).
 */
public class AddElementWizard extends Wizard {

    private final AddActionOptions addOptions;
    private Project project;
    private Connection connection;
    private final AddElementInfoPage infoPage = new AddElementInfoPage();

    /** From the ESE the project is null until the source page sets it */
    public AddElementWizard(AddActionOptions addOptions, Project project) {
        this.addOptions = addOptions;
        this.project = project;
        connection = project == null ? null : project.getConnectionObject();
        setWindowTitle("New Element");
    }

    /** The connection of the ESE entry, whose active projects the source page offers */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void addPages() {
        addPage(new EndevorSourceFilePage(project, connection));
        addPage(infoPage);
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
        // the source page stores its fields (and the project) when asked for its next page
        getStartingPage().getNextPage();
        addOptions.setProject(project);
        infoPage.storeIn(addOptions);
        return project != null;
    }
}
