/*
 * Builds the wizard page where the user picks where a new element's contents come from (nothing, a
 * data set member, a local file or a USS path and file) and which project receives it. Radio
 * clicks, and focus on a source's text field, set sourceSelection. processRadionButtons then
 * enables only that source's controls, validateFields sets the page messages and
 * sourceLocationValid, and updatePageComplete turns that flag and the project text into the
 * page-complete state. getNextPage copies the chosen values into the wizard's AddActionOptions and
 * passes the looked-up project to an AddElementInfoPage. createControl casts getWizard() to
 * AddElementWizard, so the page must be added to such a wizard before its controls are created.
 */
package com.ca.endevor.ui.wizards;

import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.ese.ESEDirectory;
import com.ca.endevor.model.ese.ESEDsname;
import com.ca.endevor.model.ese.ESEUSSPath;
import com.ca.endevor.ui.dialogs.BrowseDirectoryDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page that specifies the source for the element contents (an empty element, a data set member, a local file
 * or a USS file) and the destination project.
 * 
 */
public class EndevorSourceFilePage extends WizardPage {
    protected static enum FileSource {
        DSN, USS, LOCAL, EMPTY;

        /**
         * Maps an index to a constant by declaration order, so 0 is DSN, 1 USS, 2 LOCAL and 3
         * EMPTY; any other index throws ArrayIndexOutOfBoundsException from the values() array.
         */
        public static FileSource getValue(int index) {
            return values()[index];
        }
    }

    /**
     * Passed to both browse dialogs, used for the project list when launched from the ESE, and
     * named in the no-projects error; it is null after the no-argument constructor until a caller
     * supplies it.
     */
    private Connection repository;
    /**
     * The fixed destination when the wizard is not launched from the ESE; initializePage then
     * reads its name without a null check.
     */
    private Project project;

    /**
     * The one source the page acts on; every decision in processRadionButtons, validateFields,
     * updatePageComplete and getNextPage switches on it.
     */
    private FileSource sourceSelection = FileSource.EMPTY;
    private Text textSourceFile;
    private Button btnLocalBrowse;
    private Button btnDSNBrowse;
    private Button btnUSSBrowse;
    private Button btnOpenForEdit;
    private Text textDSN;
    private Text textMember;
    private Button btnFromLocal;
    private Button btnFromDSN;
    private Button btnEmptyElement;
    // Controls the enablement/disablement of the Finish button.
    private boolean sourceLocationValid = true;
    /**
     * Holds the check box state across a switch to DSN or USS, which clear and disable it, so
     * LOCAL or EMPTY can restore it; starting at true means a first restore checks the box.
     */
    private boolean wasOpenForEdit = true;
    private Text textUSSPath;
    private Text textUSSFile;
    private Button btnFromUSS;
    /**
     * Destination project chosen by name; validateFields needs at least one item and non-empty
     * text.
     */
    private Combo comboProject;

    /**
     * Create the wizard page without connection or project so they can be set later
     */
    public EndevorSourceFilePage() {
        super("wizardPage");
        setTitle(Messages.EndevorSourceFilePage_title);
        setDescription(Messages.EndevorSourceFilePage_description);
        project = null;
        repository = null;
    }

    /**
     * this(project) may already derive a repository from the project, but the value passed here
     * replaces it, even when it is null.
     */
    public EndevorSourceFilePage(Project project, Connection repository) {
        this(project);
        this.repository = repository;
    }

    /**
     * The project's own connection becomes the repository, so later browse dialogs and project
     * lookups use it.
     */
    public EndevorSourceFilePage(Project project) {
        this();
        this.project = project;
        if (project != null) {
            this.repository = project.getConnectionObject();
        }
    }

    /**
     * @wbp.parser.entryPoint
     */
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);
        // Throws ClassCastException if the page sits in any other wizard; the reference is only
        // used to seed the controls in initializePage.
        AddElementWizard wizard = (AddElementWizard) getWizard();

        container.setLayout(new FormLayout());

        Group grpElementSource = new Group(container, SWT.NONE);
        FormData fd_grpElementSource = new FormData();
        // The source group is pinned 10 px inside the left and right edges and spans from 10 px to
        // 160 px below the top; its four radio rows stack by attaching each one 10 px under the
        // previous.
        fd_grpElementSource.bottom = new FormAttachment(0, 160);
        fd_grpElementSource.right = new FormAttachment(100, -10);
        fd_grpElementSource.top = new FormAttachment(0, 10);
        fd_grpElementSource.left = new FormAttachment(0, 10);
        grpElementSource.setLayoutData(fd_grpElementSource);
        grpElementSource.setText(Messages.EndevorSourceFilePage_ElementSource_grp);

        grpElementSource.setLayout(new FormLayout());

        btnEmptyElement = new Button(grpElementSource, SWT.RADIO);
        FormData fd_btnEmptyElement = new FormData();
        fd_btnEmptyElement.top = new FormAttachment(0, 8);
        fd_btnEmptyElement.left = new FormAttachment(0, 7);
        btnEmptyElement.setLayoutData(fd_btnEmptyElement);
        btnEmptyElement.setText(Messages.EndevorSourceFilePage_FromEmpty_radio);
        // Only the starting state; initializePage may pick another source, and
        // processRadionButtons then resets all four radios to match it.
        btnEmptyElement.setSelection(true);
        btnEmptyElement.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                sourceSelection = FileSource.EMPTY;
                processRadionButtons();
                // Unlike the other radios, choosing EMPTY validates with messages shown, so any
                // earlier error or warning is cleared at once.
                validateFields(true);
                updatePageComplete();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        // Sits in the outer container rather than the group; its top is attached later, once the
        // destination project label exists to anchor it.
        btnOpenForEdit = new Button(container, SWT.CHECK);
        FormData fd_btnOpenForEdit = new FormData();
        fd_btnOpenForEdit.left = new FormAttachment(0, 10);
        btnOpenForEdit.setLayoutData(fd_btnOpenForEdit);
        btnOpenForEdit.setText(Messages.EndevorSourceFilePage_OpenForEdit_check);

        btnFromDSN = new Button(grpElementSource, SWT.RADIO);
        FormData fd_btnFromDSN = new FormData();
        fd_btnFromDSN.top = new FormAttachment(btnEmptyElement, 10);
        fd_btnFromDSN.left = new FormAttachment(0, 7);
        btnFromDSN.setLayoutData(fd_btnFromDSN);
        btnFromDSN.setText(Messages.EndevorSourceFilePage_FromDSN_radio);
        btnFromDSN.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                sourceSelection = FileSource.DSN;
                // Validates without messages so sourceLocationValid and page completeness follow
                // the new source, yet empty fields raise no error until the user types. The
                // following setErrorMessage(null) also drops any project error that validateFields
                // sets even in this silent mode.
                validateFields(false);
                updatePageComplete();
                setErrorMessage(null);
                processRadionButtons();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        textDSN = new Text(grpElementSource, SWT.BORDER);
        FormData fd_textDSN = new FormData();
        fd_textDSN.right = new FormAttachment(100, -240);
        fd_textDSN.top = new FormAttachment(btnFromDSN, -3, SWT.TOP);
        fd_textDSN.width = 200;
        fd_textDSN.left = new FormAttachment(btnFromDSN);
        textDSN.setLayoutData(fd_textDSN);
        textDSN.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Runs on every change, including the setText calls made by the upper-casing focus
                // handler and by the DSN browse dialog.
                validateFields(true);
                updatePageComplete();
            }
        });

        textDSN.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Focus on the field re-asserts DSN and realigns the radios and enablement,
                // without revalidating.
                sourceSelection = FileSource.DSN;
                processRadionButtons();
            }

            public void focusLost(FocusEvent e) {
                // Data set names are kept in upper case; the setText call fires the modify
                // listener above, so validation reruns with the final text.
                textDSN.setText(textDSN.getText().toUpperCase());
            }

        });

        btnDSNBrowse = new Button(grpElementSource, SWT.NONE);
        btnDSNBrowse.setText("Browse");
        FormData fd_btnDSNBrowse = new FormData();
        fd_btnDSNBrowse.top = new FormAttachment(btnFromDSN, -5, SWT.TOP);
        fd_btnDSNBrowse.right = new FormAttachment(100, -10);
        btnDSNBrowse.setLayoutData(fd_btnDSNBrowse);
        btnDSNBrowse.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Selection and default selection both open the data set browser.
                doBrowseDSN();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                doBrowseDSN();
            }
        });

        Label lblMember = new Label(grpElementSource, SWT.NONE);
        FormData fd_label_Member = new FormData();
        // The member label follows the DSN field 6 px to its right, and the member field stretches
        // from that label to 5 px before the Browse button.
        fd_label_Member.left = new FormAttachment(textDSN, 6, SWT.RIGHT);
        fd_label_Member.top = new FormAttachment(btnFromDSN, 1, SWT.TOP);
        lblMember.setLayoutData(fd_label_Member);
        lblMember.setText(Messages.EndevorSourceFilePage_Member_text);

        textMember = new Text(grpElementSource, SWT.BORDER);
        FormData fd_textMember = new FormData();
        fd_textMember.right = new FormAttachment(btnDSNBrowse, -5, SWT.LEFT);
        fd_textMember.left = new FormAttachment(lblMember, 6);
        fd_textMember.top = new FormAttachment(btnFromDSN, -2, SWT.TOP);
        fd_textMember.width = 100;
        textMember.setLayoutData(fd_textMember);
        textMember.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Gives the member field the same focus behaviour as the DSN field, so either one
                // keeps DSN as the source.
                sourceSelection = FileSource.DSN;
                processRadionButtons();
            }

            public void focusLost(FocusEvent e) {
                textMember.setText(textMember.getText().toUpperCase());
            }
        });

        btnFromLocal = new Button(grpElementSource, SWT.RADIO);
        FormData fd_btnFromLocal = new FormData();
        fd_btnFromLocal.top = new FormAttachment(btnFromDSN, 10);
        fd_btnFromLocal.left = new FormAttachment(0, 7);
        btnFromLocal.setLayoutData(fd_btnFromLocal);
        btnFromLocal.setText(Messages.EndevorSourceFilePage_FromLocalFile_radio);

        btnFromLocal.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                sourceSelection = FileSource.LOCAL;
                // Same order as the DSN radio: silent validation, completeness update, error
                // cleared, then control refresh.
                validateFields(false);
                updatePageComplete();
                setErrorMessage(null);
                processRadionButtons();

            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        btnLocalBrowse = new Button(grpElementSource, SWT.NONE);
        FormData fd_btnBrowse = new FormData();
        fd_btnBrowse.top = new FormAttachment(btnFromLocal, -5, SWT.TOP);
        fd_btnBrowse.right = new FormAttachment(100, -10);
        btnLocalBrowse.setLayoutData(fd_btnBrowse);
        btnLocalBrowse.setText(Messages.EndevorSourceFilePage_Browse_btn);
        btnLocalBrowse.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Both selection events open the native file-open dialog.
                doBrowseLocal();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                doBrowseLocal();
            }
        });

        textSourceFile = new Text(grpElementSource, SWT.BORDER);
        FormData fd_textSourceFile = new FormData();
        fd_textSourceFile.right = new FormAttachment(btnLocalBrowse, -5);
        fd_textSourceFile.top = new FormAttachment(btnFromLocal, -3, SWT.TOP);
        fd_textSourceFile.left = new FormAttachment(btnFromLocal);
        textSourceFile.setLayoutData(fd_textSourceFile);
        textSourceFile.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Every keystroke in the local path rechecks that it is not empty and updates the
                // error and completeness.
                validateFields(true);
                updatePageComplete();
            }
        });

        textSourceFile.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                sourceSelection = FileSource.LOCAL;
                processRadionButtons();
            }

            public void focusLost(FocusEvent e) {

            }
        });

        btnFromUSS = new Button(grpElementSource, SWT.RADIO);
        FormData fd_btnFromUSS = new FormData();
        fd_btnFromUSS.top = new FormAttachment(btnFromLocal, 10);
        fd_btnFromUSS.left = new FormAttachment(0, 7);
        btnFromUSS.setLayoutData(fd_btnFromUSS);
        btnFromUSS.setText(Messages.EndevorSourceFilePage_FromUSS_radio);
        btnFromUSS.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Same sequence as the other non-empty sources, now for the USS path and file
                // pair.
                sourceSelection = FileSource.USS;
                validateFields(false);
                updatePageComplete();
                setErrorMessage(null);
                processRadionButtons();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        textUSSPath = new Text(grpElementSource, SWT.BORDER);
        FormData fd_textUSSPath = new FormData();
        // Its right edge is attached further down, after the File label it must leave room for is
        // created.
        fd_textUSSPath.left = new FormAttachment(btnFromUSS);
        fd_textUSSPath.top = new FormAttachment(btnFromUSS, -3, SWT.TOP);
        textUSSPath.setLayoutData(fd_textUSSPath);
        textUSSPath.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Both USS fields share this revalidation, since validateFields requires both to
                // be non-empty.
                validateFields(true);
                updatePageComplete();
            }
        });
        textUSSPath.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                sourceSelection = FileSource.USS;
                processRadionButtons();
            }

            public void focusLost(FocusEvent e) {

            }
        });

        btnUSSBrowse = new Button(grpElementSource, SWT.NONE);
        btnUSSBrowse.setText("Browse");
        FormData fd_btnUSSBrowse = new FormData();
        fd_btnUSSBrowse.top = new FormAttachment(btnFromUSS, -5, SWT.TOP);
        // Left-aligned with the local Browse button so the two buttons line up in one column.
        fd_btnUSSBrowse.left = new FormAttachment(btnLocalBrowse, 0, SWT.LEFT);
        btnUSSBrowse.setLayoutData(fd_btnUSSBrowse);
        btnUSSBrowse.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                doBrowseUSS();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                doBrowseUSS();
            }
        });

        textUSSFile = new Text(grpElementSource, SWT.BORDER);
        FormData fd_textUSSFile = new FormData();
        fd_textUSSFile.right = new FormAttachment(btnUSSBrowse, -5, SWT.LEFT);
        fd_textUSSFile.top = new FormAttachment(btnFromUSS, -2, SWT.TOP);
        fd_textUSSFile.width = 100;
        textUSSFile.setLayoutData(fd_textUSSFile);
        // Typing in the file name revalidates just like the path field.
        textUSSFile.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validateFields(true);
                updatePageComplete();
            }
        });

        textUSSFile.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                sourceSelection = FileSource.USS;
                processRadionButtons();
            }

            public void focusLost(FocusEvent e) {

            }
        });

        Label lblFile = new Label(grpElementSource, SWT.NONE);
        // These two attachments wait until the File label exists: the file field starts 6 px right
        // of the label, and the path field ends 213 px from the right edge.
        fd_textUSSFile.left = new FormAttachment(lblFile, 6);
        fd_textUSSPath.right = new FormAttachment(100, -213);
        FormData fd_lblFile = new FormData();
        fd_lblFile.top = new FormAttachment(btnFromUSS, 1, SWT.TOP);
        fd_lblFile.left = new FormAttachment(textUSSPath, 6);
        lblFile.setLayoutData(fd_lblFile);
        lblFile.setText(Messages.EndevorSourceFilePage_File_text);

        // An editable combo, so its text can be a name that is not in the list; getNextPage looks
        // the project up by whatever text is there.
        comboProject = new Combo(container, SWT.NONE);
        FormData fd_comboProject = new FormData();
        fd_comboProject.top = new FormAttachment(grpElementSource, 6);
        fd_comboProject.right = new FormAttachment(100, -275);
        comboProject.setLayoutData(fd_comboProject);

        Label lblDestinationProject = new Label(container, SWT.NONE);
        // The combo, and 17 px lower the open-for-edit check box, are positioned against the label
        // only once the label has been created.
        fd_comboProject.left = new FormAttachment(lblDestinationProject, 6);
        fd_btnOpenForEdit.top = new FormAttachment(lblDestinationProject, 17);
        FormData fd_lblDestinationProject = new FormData();
        fd_lblDestinationProject.top = new FormAttachment(grpElementSource, 6);
        fd_lblDestinationProject.left = new FormAttachment(grpElementSource, 0, SWT.LEFT);
        lblDestinationProject.setLayoutData(fd_lblDestinationProject);
        lblDestinationProject.setText(Messages.EndevorSourceFilePage_DestinationProject_lbl);

        // Seeds the fields, then sets the control enablement, then the completeness.
        // validateFields does not run here, so the first completeness rests on sourceLocationValid
        // still being true and on the combo text.
        initializePage(wizard);
        processRadionButtons();
        updatePageComplete();
    }

    /**
     * Initializes the page. Some fields of the add options may already be populated (for example when the add wizard
     * was launched from the ESE tree view). This method updates the UI components with that data.
     * 
     * @param wizard
     *            the element add wizard.
     */
    private void initializePage(AddElementWizard wizard) {

        // May already hold a data set or USS location, which the page shows as the starting
        // source.
        AddActionOptions elemParms = wizard.getAddOptions();

        btnOpenForEdit.setEnabled(false);
        btnOpenForEdit.setSelection(false);
        // Only add style 1 offers open for edit; any other value leaves the box disabled and
        // unchecked, though processRadionButtons can enable it again for an ESE launch.
        if (wizard.getAddOptions().getAddStyle() == 1) {
            btnOpenForEdit.setEnabled(true);
            btnOpenForEdit.setSelection(true);
        }

        // USS is checked after DSN, so when both a data set and a USS path are present the page
        // starts on USS. For example, fromDSN "A.B" with fromUSSPath "/u" gives USS, with both
        // field pairs filled.
        sourceSelection = FileSource.EMPTY;
        if (elemParms.getFromDSN() != null && !elemParms.getFromDSN().isEmpty()) {
            sourceSelection = FileSource.DSN;
            textDSN.setText(elemParms.getFromDSN());
            if (elemParms.getFromMember() != null) {
                textMember.setText(elemParms.getFromMember());
            }
        }
        if (elemParms.getFromUSSPath() != null && !elemParms.getFromUSSPath().isEmpty()) {
            sourceSelection = FileSource.USS;
            textUSSPath.setText(elemParms.getFromUSSPath());
            if (elemParms.getFromUSSFile() != null) {
                textUSSFile.setText(elemParms.getFromUSSFile());
            }
        }

        if (!wizard.isFromESE()) {
            // the fixed project is the combo's only item, which validateFields requires
            comboProject.setItems(new String[] { project.getName() });
            comboProject.setText(project.getName());
            comboProject.setEnabled(false);
        } else {
            // Needs a non-null repository. If no projects come back the combo stays empty, and
            // validateFields reports that no projects are available.
            String[] projectList = ProjectController.getInstance().getProjectList(repository.getConnectionName(), true);
            if (projectList.length > 0) {
                comboProject.setItems(projectList);
                comboProject.setText(projectList[0]);
            }
        }
    }

    /**
     * Updates the element parameters with the selections on this page and returns the next page in the wizard.
     * <p>
     * If the next page is an <code>AddElementInfoPage</code>, it is informed about the selected project.
     * </p>
     */
    public IWizardPage getNextPage() {
        // JFace's WizardPage.canFlipToNextPage also calls getNextPage, so this write-back runs
        // whenever the wizard refreshes its buttons, not only when Next is pressed.
        AddElementWizard wizard = (AddElementWizard) getWizard();
        AddActionOptions elemParams = wizard.getAddOptions();

        elemParams.setOpenForEdit(btnOpenForEdit.getSelection());

        // Each case writes its own source's fields and sets the other sources' DSN, USS path and
        // file path to null, so at most one of those three stays non-null; EMPTY nulls all three.
        switch (sourceSelection) {
        case DSN:
            elemParams.setFromDSN(textDSN.getText());
            elemParams.setFromMember(textMember.getText());
            elemParams.setFromUSSPath(null);
            elemParams.setFilePath(null);
            break;
        case USS:
            elemParams.setFromUSSPath(textUSSPath.getText());
            elemParams.setFromUSSFile(textUSSFile.getText());
            elemParams.setFromDSN(null);
            elemParams.setFilePath(null);
            break;

        case LOCAL:
            elemParams.setFilePath(textSourceFile.getText());
            elemParams.setFromUSSPath(null);
            elemParams.setFromDSN(null);
            break;
        default:
            // Add an empty element
            elemParams.setFilePath(null);
            elemParams.setFromDSN(null);
            elemParams.setFromUSSPath(null);
            break;
        }

        // retrieve the next page and inform the new project being selected
        IWizardPage nextPage = super.getNextPage();
        // The new project is resolved by the combo's name and handed both to the wizard and to the
        // info page before the page is shown.
        if (nextPage != null && nextPage instanceof AddElementInfoPage) {
            AddElementInfoPage infoPage = (AddElementInfoPage) nextPage;
            // The lookup goes by the raw combo text, so a typed name that matches no project
            // passes on whatever the controller returns for it.
            Project newProject = (Project) ProjectController.getInstance().getProject(comboProject.getText());
            wizard.setProject(newProject);
            infoPage.updateProject(newProject);
        }

        // Asks the superclass again for the page to return, after the project has been handed on.
        return super.getNextPage();

    }

    /**
     * Shows the active radio button, disables the controls related to other sources, and saves or restores the
     * "open for edit" selection.
     */
    private void processRadionButtons() {
        // Every case sets all four radios, so the radio shown always matches sourceSelection even
        // when a focus handler, not a click, changed it.
        switch (sourceSelection) {
        case DSN:
            // Saves the open-for-edit state only on entry into DSN from LOCAL or EMPTY, while the
            // check box is still enabled (a clicked radio is already selected here). A repeated
            // call must not overwrite the saved state with the cleared, disabled state set below.
            if (btnOpenForEdit.getEnabled()) {
                wasOpenForEdit = btnOpenForEdit.getSelection();
            }
            textDSN.setEnabled(true);
            textMember.setEnabled(true);
            textUSSPath.setEnabled(false);
            textUSSFile.setEnabled(false);
            textSourceFile.setEnabled(false);
            btnDSNBrowse.setEnabled(true);
            btnLocalBrowse.setEnabled(false);
            btnUSSBrowse.setEnabled(false);
            // DSN enables only the data set and member fields and the data set Browse button.
            btnFromDSN.setSelection(true);
            btnEmptyElement.setSelection(false);
            btnFromLocal.setSelection(false);
            btnFromUSS.setSelection(false);
            // Open for edit is not offered for a data set source, so the box is cleared and
            // disabled after its state was saved above.
            btnOpenForEdit.setEnabled(false);
            btnOpenForEdit.setSelection(false);
            break;
        case USS:
            if (btnOpenForEdit.getEnabled()) {
                wasOpenForEdit = btnOpenForEdit.getSelection();
            }
            textDSN.setEnabled(false);
            textMember.setEnabled(false);
            textUSSPath.setEnabled(true);
            textUSSFile.setEnabled(true);
            textSourceFile.setEnabled(false);
            btnDSNBrowse.setEnabled(false);
            btnLocalBrowse.setEnabled(false);
            btnUSSBrowse.setEnabled(true);
            btnFromDSN.setSelection(false);
            btnEmptyElement.setSelection(false);
            btnFromLocal.setSelection(false);
            btnFromUSS.setSelection(true);
            // USS also clears and disables open for edit, just as DSN does, after saving its
            // state.
            btnOpenForEdit.setEnabled(false);
            btnOpenForEdit.setSelection(false);
            break;
        case LOCAL:
            // On entry into LOCAL, a disabled check box is re-enabled and gets back the state
            // saved when DSN or USS was entered, for the add style that offers it (the ESE).
            if (!btnOpenForEdit.getEnabled() && ((AddElementWizard) getWizard()).isFromESE()) {
                btnOpenForEdit.setEnabled(true);
                btnOpenForEdit.setSelection(wasOpenForEdit);
            }
            textDSN.setEnabled(false);
            textMember.setEnabled(false);
            textUSSPath.setEnabled(false);
            textUSSFile.setEnabled(false);
            textSourceFile.setEnabled(true);
            btnDSNBrowse.setEnabled(false);
            btnLocalBrowse.setEnabled(true);
            btnUSSBrowse.setEnabled(false);
            // LOCAL enables only the local path field and its Browse button; the check box state
            // handled above is left as it is.
            btnFromLocal.setSelection(true);
            btnEmptyElement.setSelection(false);
            btnFromDSN.setSelection(false);
            btnFromUSS.setSelection(false);

            break;
        default:
            // Example for an ESE launch with an add style other than 1: initializePage leaves the
            // box disabled, so the first call here enables it and checks it from wasOpenForEdit's
            // starting value of true.
            if (!btnOpenForEdit.getEnabled() && ((AddElementWizard) getWizard()).isFromESE()) {
                btnOpenForEdit.setEnabled(true);
                btnOpenForEdit.setSelection(wasOpenForEdit);
            }
            textDSN.setEnabled(false);
            textMember.setEnabled(false);
            textUSSPath.setEnabled(false);
            textUSSFile.setEnabled(false);
            textSourceFile.setEnabled(false);
            btnDSNBrowse.setEnabled(false);
            btnLocalBrowse.setEnabled(false);
            btnUSSBrowse.setEnabled(false);
            btnFromLocal.setSelection(false);
            btnEmptyElement.setSelection(true);
            btnFromDSN.setSelection(false);
            btnFromUSS.setSelection(false);

        }

    }

    protected final void doBrowseLocal() {
        // open() returns null when the user cancels, which leaves the path unchanged.
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        String result = dialog.open();
        if (result != null) {
            textSourceFile.setText(result);
        }
    }

    protected final void doBrowseDSN() {
        // The current data set text is passed to the browser along with the repository.
        BrowseDirectoryDialog browseDialog = new BrowseDirectoryDialog(getShell(), repository, textDSN.getText());
        int result = browseDialog.open();
        // Any return code other than CANCEL is treated as a choice.
        if (result != Window.CANCEL) {
            ESEDirectory selectedDir = browseDialog.getSelectedDir();
            // Only a data set selection is used; null or any other directory type leaves both
            // fields untouched.
            if (selectedDir == null || !(selectedDir instanceof ESEDsname)) {
                return;
            }
            ESEDsname selectedDsn = (ESEDsname) selectedDir;
            // Fills the data set and member fields from the selection; the data set text change
            // fires its modify listener and revalidates.
            textDSN.setText(selectedDsn.getDsname());
            textMember.setText(selectedDsn.getName());
        }
    }

    protected final void doBrowseUSS() {
        // Starts the browser from the current USS path text.
        BrowseDirectoryDialog browseDialog = new BrowseDirectoryDialog(getShell(), repository, textUSSPath.getText());
        int result = browseDialog.open();
        if (result != Window.CANCEL) {
            ESEDirectory selectedDir = browseDialog.getSelectedDir();
            // Accepts only a USS path selection; anything else, or no selection, returns without
            // changes.
            if (selectedDir == null || !(selectedDir instanceof ESEUSSPath)) {
                return;
            }
            ESEUSSPath selectedUss = (ESEUSSPath) selectedDir;
            // Fills the path and the file name, and each setText revalidates through that field's
            // modify listener.
            textUSSPath.setText(selectedUss.getPath());
            textUSSFile.setText(selectedUss.getName());
        }
    }

    /**
     * Validates the source selection, set the appropriate messages, and updates the sourceLocationValid indicator to
     * control the enablement of the Finish button.
     * 
     * @param showMessage
     *            indicates if the warning/error messages should be displayed at this moment. Some fields should not
     *            show any error/warning message until the user starts typing or interacting with the control.
     */
    private void validateFields(boolean showMessage) {

        // Cleared only when messages are wanted; in silent mode any earlier message stays until
        // something else replaces it.
        if (showMessage) {
            setMessage(null);
            setErrorMessage(null);
        }

        // verify if the combo project has valid values (and the project field
        // in the element is set properly).
        if (comboProject.getItems() == null || comboProject.getItems().length == 0) {
            // This and the next check set their error even when showMessage is false, and they
            // return before sourceLocationValid is touched.
            setErrorMessage("There are no projects available or active for repository [ "
                    + repository.getConnectionName() + " ]");
            setMessage(null);
            return;
        }

        // A combo with items but blank text means no project is chosen yet.
        if (comboProject.getText() == null || comboProject.getText().isEmpty()) {
            setErrorMessage("Project has not been set.");
            setMessage(null);
            return;
        }

        // Make sure information based on selected source is valid before
        // accepting it
        sourceLocationValid = true;
        // EMPTY has no case, so an empty element is always a valid source once a project is set.
        switch (sourceSelection) {

        case DSN:
            if (textDSN.getText() == null || textDSN.getText().isEmpty()) {
                sourceLocationValid = false;
                if (showMessage) {
                    setMessage(null);
                    setErrorMessage("DSN is missing");
                }
                return;
            }
            // the data set is specified, now check if the member name is
            // specified too; if not, only a warning is shown
            if (textMember.getText() == null || textMember.getText().isEmpty()) {
                // Example: data set "A.B" with a blank member gives a warning only, and
                // sourceLocationValid stays true, so the page can still complete.
                if (showMessage) {
                    setErrorMessage(null);
                    setMessage(Messages.EndevorSourceFilePage_ElemNameAsMember_warn, WARNING);
                }
                return;
            }
            break;

        case USS:
            if (textUSSPath.getText() == null || textUSSPath.getText().isEmpty()) {
                sourceLocationValid = false;
                if (showMessage) {
                    setMessage(null);
                    setErrorMessage("USS Path is missing");
                }
                return;
            }
            // Unlike the DSN member, a USS file name is required, so a path alone marks the source
            // invalid.
            if (textUSSFile.getText() == null || textUSSFile.getText().isEmpty()) {
                sourceLocationValid = false;
                if (showMessage) {
                    setMessage(null);
                    setErrorMessage("USS File name is missing");
                }
                return;
            }
            break;

        case LOCAL:
            // No return is needed here because this is the last case.
            if (textSourceFile.getText() == null || textSourceFile.getText().isEmpty()) {
                sourceLocationValid = false;
                if (showMessage) {
                    setMessage(null);
                    setErrorMessage("Local file path is missing");
                }
            }
            break;
        }
    }

    /**
     * Recomputes completeness from the last validation instead of re-checking the fields, so
     * validateFields must run first for the result to reflect current input.
     */
    private void updatePageComplete() {
        // Starts incomplete, so the page stays blocked whenever the source is invalid or the
        // project text is empty.
        setPageComplete(false);
        if (sourceLocationValid) {
            // now make sure the project field is not blank
            if (comboProject.getText() != null && !comboProject.getText().isEmpty()) {
                // keeps the warning of a data set without member
                if (sourceSelection != FileSource.DSN || !textMember.getText().isEmpty()) {
                    setMessage(null);
                }
                // On success any error left by earlier validation is cleared, so an error survives
                // only while the page is incomplete.
                setErrorMessage(null);
                setPageComplete(true);
            }
        }
    }
}
