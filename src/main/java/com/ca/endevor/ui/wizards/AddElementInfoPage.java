/*
 * Collects the new element's name, type, CCID and comment on the add wizard's second page.
 * createControl builds a two-column grid of labels and inputs and hooks name and type edits to
 * validate, which completes the page only when the name is not blank and a type is selected.
 * updateProject is called with the destination project once the controls exist. It fills the
 * location label and the type list, keeps the earlier type choice when the new list still has it,
 * and proposes an uppercase name from the source member or USS file. storeIn copies the fields
 * into the AddActionOptions when the wizard finishes.
 */
package com.ca.endevor.ui.wizards;

import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Type;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for the new element's name, type, CCID and comment at the project's entry location.
 */
public class AddElementInfoPage extends WizardPage {

    /**
     * Shows "project: entry location", or an empty string while no project is known.
     */
    private Label location;
    private Text name, ccid, comment;
    private Combo type;
    // the name last set from the source, replaced while the user has not changed it
    private String defaultName = "";

    public AddElementInfoPage() {
        super("infoPage"); //$NON-NLS-1$
        setTitle("Element");
        setDescription("The new element at the project's entry location.");
    }

    @Override
    public void createControl(Composite parent) {
        // Two columns, so each row is a caption label followed by its control, and creation order
        // fixes the row order.
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new GridLayout(2, false));
        setControl(container);
        new Label(container, SWT.NONE).setText("Location:");
        location = new Label(container, SWT.NONE);
        name = field(container, "Element:");
        new Label(container, SWT.NONE).setText("Type:");
        type = new Combo(container, SWT.READ_ONLY);
        ccid = field(container, "CCID:");
        comment = field(container, "Comment:");
        // The listeners are added only after every control exists, because validate reads both
        // name and type.
        name.addModifyListener(e -> validate());
        type.addModifyListener(e -> validate());
        // The name starts empty, so the page starts incomplete.
        validate();
    }

    /**
     * Adds a caption label and a bordered text that stretches across the second column.
     */
    private Text field(Composite container, String label) {
        new Label(container, SWT.NONE).setText(label);
        Text text = new Text(container, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return text;
    }

    private void validate() {
        setPageComplete(!name.getText().isBlank() && type.getSelectionIndex() >= 0);
    }

    /** Shows the project's entry location and types; the name defaults to the member or USS file */
    public void updateProject(Project project) {
        // Calls made before createControl are ignored, since the widgets are still null.
        if (type == null) {
            return;
        }
        location.setText(project == null ? "" : project.getName() + ": " + project.getLocationWithEntryStage());
        location.getParent().layout();
        // setItems drops the selection, so the old type text is put back; on a read-only combo it
        // selects an item only if one matches.
        String selected = type.getText();
        type.setItems(project == null ? new String[0] : project.getTypes().stream().map(Type::getName).toArray(String[]::new));
        type.setText(selected);
        // If nothing matched, the first type is chosen; with an empty type list the index stays -1
        // and validate keeps the page incomplete.
        if (type.getSelectionIndex() < 0) {
            type.select(0);
        }
        // The page must belong to an AddElementWizard, whose options describe the chosen source.
        AddActionOptions options = ((AddElementWizard) getWizard()).getAddOptions();
        // A data set source proposes its member. Otherwise the USS file name loses its last
        // extension, so "hello.cbl" becomes "hello" and "a.b.c" becomes "a.b". A name with no dot
        // is kept whole.
        String source = options.getFromDSN() != null ? options.getFromMember()
                : options.getFromUSSPath() != null ? options.getFromUSSFile().replaceFirst("\\.[^.]*$", "") : null;
        // The name is replaced only while it still equals the last proposal, which is "" at first;
        // any text the user typed is kept.
        if (source != null && !source.isEmpty() && name.getText().equals(defaultName)) {
            defaultName = source.toUpperCase();
            name.setText(defaultName);
        }
        validate();
    }

    /** Stores the name, type, CCID and comment in the options */
    void storeIn(AddActionOptions options) {
        // Only the name is trimmed and uppercased, so " w7local " is stored as "W7LOCAL"; CCID and
        // comment go in as typed.
        options.setElementName(name.getText().trim().toUpperCase());
        options.setTypeName(type.getText());
        options.setCcid(ccid.getText());
        options.setComment(comment.getText());
    }
}
