/*
 * Runs the add element wizard on the UI thread and, once the user confirms, adds the element at
 * the project's entry stage. The wizard fills the shared AddActionOptions, which run then reads.
 * With no data set, USS path or local file and open-for-edit chosen, it only creates and maps an
 * empty local copy; otherwise it sends ADD with the source as params or body, and may retrieve the
 * new element for editing. Failures are shown as an error message, and the project view is
 * refreshed either way.
 */
package com.ca.endevor.element;

import com.ca.endevor.commands.EndevorCommands;
import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.Location;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.wizards.AddElementWizard;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Opens the add element wizard and performs the add.
 */
public class CreateElement implements IRunnableWithProgress {

    /**
     * Filled in by the wizard; run reads name, type, source, CCID and comment from it only after
     * the dialog closes.
     */
    private final AddActionOptions options;
    private final Connection connection;

    public CreateElement(AddActionOptions options, Connection connection) {
        this.options = options;
        this.connection = connection;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // One-slot array so the lambda run on the UI thread can hand the dialog's return code back
        // to this thread.
        int[] result = new int[1];
        // syncExec blocks this thread until the wizard closes, so the options are complete before
        // they are read below.
        Display.getDefault().syncExec(() -> {
            AddElementWizard wizard = new AddElementWizard(options, options.getProject());
            wizard.setConnection(connection);
            result[0] = new WizardDialog(Display.getDefault().getActiveShell(), wizard).open();
        });
        // A cancelled wizard adds nothing and skips the view refresh.
        if (result[0] != Window.OK) {
            return;
        }
        Project project = options.getProject();
        Location loc = project.getLocationWithEntryStage();
        String name = options.getElementName(), type = options.getTypeName();
        monitor.beginTask("Add " + name, IProgressMonitor.UNKNOWN);
        try {
            if (options.getFromDSN() == null && options.getFromUSSPath() == null && options.getFilePath() == null
                    && options.isOpenForEdit()) {
                // unsourced: an empty local copy that Add sends later
                Element element = new Element(project, String.join("\t", loc.getEnvironment(), loc.getStageNumber(), "",
                        loc.getSystem(), loc.getSubsystem(), type, name, "", "", "", "", "", "N"));
                // The copy lands in the Eclipse project's root as name plus the type's extension,
                // for example PAYROLL.cbl.
                IFile file = project.getEclipseProject()
                        .getFile(name + "." + project.getTypeExtension(project.getType(type, null, 0)));
                file.create(new ByteArrayInputStream(new byte[0]), false, null); // refused when the file exists
                // Marked unsourced, so updateIfSynchronized never flags NOT_SYNCHRONIZED for it
                // until AddElements clears the mark.
                ListingMapperEntry entry = new ListingMapperEntry(element, project, file, true);
                // The hash of the empty content is recorded, so any later edit shows as
                // FILE_CHANGED.
                entry.setHashCode(FileUtils.getFileHashCode(file.getLocation().toFile()));
                TempFileManager.getInstance().addEntry(file, entry);
                RetrieveAndOpenElements.openEditor(file);
            } else {
                // Map.of gives an immutable map, so it is copied into a HashMap to take the source
                // params put below.
                Map<String, String> params = new HashMap<String, String>(Map.of("env", loc.getEnvironment(), "stage",
                        loc.getStageNumber(), "sys", loc.getSystem(), "sub", loc.getSubsystem(), "type", type, "ele", name,
                        "ccid", options.getCcid(), "comment", options.getComment()));
                String body = null;
                if (options.getFromDSN() != null) {
                    // the server copies the member (the element name when none is given)
                    params.put("dsn", options.getFromDSN());
                    params.put("member", options.getFromMember().isEmpty() ? name : options.getFromMember());
                } else if (options.getFromUSSPath() != null) {
                    params.put("path", options.getFromUSSPath());
                    params.put("file", options.getFromUSSFile());
                } else {
                    // a local file's content, or an empty element
                    body = options.getFilePath() == null ? ""
                            : new String(Files.readAllBytes(Paths.get(options.getFilePath())), StandardCharsets.UTF_8);
                }
                // The ADD reply is parsed into an Element, which carries the new level used when
                // retrieving.
                Element element = new Element(project, project.getConnectionObject().call("ADD", params, body));
                if (options.isOpenForEdit()) {
                    new RetrieveAndOpenElements(RetrieveAndOpenElements.MODE_OPEN).retrieveElement(element, null, monitor, false);
                }
            }
        } catch (Exception e) {
            // Any failure, including an existing file or an unreadable local path, ends here as an
            // error message.
            EndevorCommands.showError(e.getMessage());
        }
        project.refreshElementsInProjectView();
        monitor.done();
    }
}
