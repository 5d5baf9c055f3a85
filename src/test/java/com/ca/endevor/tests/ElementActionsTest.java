/*
 * Drives element actions through the Projects view's commands, then checks each result by asking
 * the server directly with LIST, PRINT or DIR calls rather than trusting the UI. The helper server
 * adds one parameter to an element's location and calls an action. The helper row splits a LIST
 * reply into tab fields. The helper run queues the dialog answers before it executes the command,
 * because the command's dialogs open while it runs, and it returns the text of the last dialog.
 * The helper local adds an element and retrieves a local copy of it. Each test works on elements
 * under its own name.
 */
package com.ca.endevor.tests;

import static com.ca.endevor.tests.Workbench.DIALOGS;
import static com.ca.endevor.tests.Workbench.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.ui.views.ProjectsView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IURIEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Element actions through their commands, checked on the server */
class ElementActionsTest {

    @AfterEach
    void closeEditors() {
        // Passing false closes editors without saving or prompting, so a changed local copy cannot
        // leave a save dialog in the way of the next test.
        Workbench.page().closeAllEditors(false);
    }

    /** The server's reply to the action on the element at DEV/stage with one more param */
    private static String server(String action, String stage, String ele, String key, String value) throws Exception {
        // Workbench.at returns a new map on each call, so adding the extra key here does not
        // affect any other caller.
        Map<String, String> params = Workbench.at("DEV", stage, "COBOL", ele);
        // Callers pass null for SIGNIN and DELETE, and the key is then put with a null value,
        // which a LinkedHashMap allows.
        params.put(key, value);
        // The null third argument sends no content, unlike Workbench.add, which passes the
        // element's text in that position.
        return Workbench.connection().call(action, params, null);
    }

    /** The fields of the element's first BAS or ELE row at DEV/stage; null when none */
    private static String[] row(String stage, String ele, String data) throws Exception {
        String reply = server("LIST", stage, ele, "data", data);
        // The limit of -1 keeps trailing empty fields, so an empty last column can still be
        // indexed; for example "a\tb\t" gives three fields, not two.
        return reply.isEmpty() ? null : reply.split("\t", -1);
    }

    /** The text of the last dialog answered */
    private static String last() {
        // DIALOGS is only appended to here and is never cleared, so the last entry can come from a
        // command run earlier in the same JVM.
        return DIALOGS.get(DIALOGS.size() - 1);
    }

    /** Runs the command on the named nodes (X.cbl: local copy) answering OK, Yes or a text; returns the last dialog */
    private static String run(String command, String project, String names, String... answers) throws Exception {
        // Each answer is queued for its own dialog. "OK" and "Yes" are pressed with nothing typed,
        // and any other string is typed into the dialog's first text field before OK is pressed.
        // For example, "a5ccid", "changed" answers two dialogs in turn.
        for (String a : answers) {
            Workbench.answer(a.matches("OK|Yes") ? a : "OK", a.matches("OK|Yes") ? new String[0] : new String[] { a });
        }
        // projectsView reloads the projects, so elements just added on the server have nodes in
        // the tree.
        ProjectsView view = Workbench.projectsView();
        // Names are separated by spaces, and a name ending in .cbl picks the local copy node; for
        // example, "A5DEL A5DEL.cbl" selects the element and its copy together.
        Workbench.execute(view, command, Stream.of(names.split(" ")).map(n -> n.endsWith(".cbl")
                ? Workbench.localNode(view, project, n) : Workbench.elementNode(view, project, n)).toArray());
        // An empty string means that no dialog was recorded at all.
        return DIALOGS.isEmpty() ? "" : last();
    }

    /** The level the local copy was taken from and its statuses */
    private static String entry(IFile file) {
        ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(file);
        // The file status is an EnumSet, as ViewsTest compares it with one, so it prints in
        // brackets; "0101[]" means level 0101 with no status flags.
        return entry.getElementVer() + entry.getFileStatus();
    }

    /** A new element of PAYROLL and its local copy (Retrieve to Local), then changed when asked */
    private static IFile local(String ele, String change) throws Exception {
        add("DEV", "1", ele, "LINE 1\n");
        // The retrieve runs through the command, so the copy gets a mapper entry and a local node.
        run("retrieveToLocalElementCommand", "PAYROLL", ele);
        IFile file = Workbench.localNode(Workbench.projectsView(), "PAYROLL", ele + ".cbl").getLocalFile();
        if (change != null) {
            // The true argument forces the write even if the workspace is out of sync, and false
            // keeps no local history. The new text makes the copy differ from the remote level.
            file.setContents(new ByteArrayInputStream(change.getBytes()), true, false, null);
        }
        return file;
    }

    @Test
    void signInClearsTheSignout() throws Exception {
        add("DEV", "1", "A5SIGN", "S\n"); // the add signs it out
        assertTrue(run("signInElementCommand", "PAYROLL", "A5SIGN", "OK").contains("A5SIGN signed in"));
        // Field 11 of the BAS row is read as the signout and must be empty after the sign-in.
        assertEquals("", row("1", "A5SIGN", "BAS")[11]);
    }

    @Test
    void retrieveToADataSetWritesTheMemberWithItsFootprint() throws Exception {
        add("DEV", "1", "A5RET", "R\n");
        // The data set name is typed into the first dialog, and OK closes the result dialog.
        run("retrieveElementCommand", "PAYROLL", "A5RET", "user01.a5ds", "OK");
        // The DIR listing shows the member with a footprint that ends in level 0100, the element's
        // first level.
        assertEquals("A5RET\tM\tDEV/1/FINANCE/PAYROLL/COBOL/A5RET/0100\n",
                Workbench.connection().call("DIR", Map.of("path", "USER01.A5DS"), null));
    }

    @Test
    void viewOpensTheRemoteContentWithoutSignout() throws Exception {
        add("DEV", "1", "A5VIEW", "VIEW 1\n");
        // Signs the element in first, so that any signout found afterwards would come from the
        // view.
        server("SIGNIN", "1", "A5VIEW", "user", null);
        run("viewElementCommand", "PAYROLL", "A5VIEW");
        IURIEditorInput input = (IURIEditorInput) Workbench.page().getActiveEditor().getEditorInput();
        assertEquals("VIEW 1\n", Files.readString(Path.of(input.getURI())));
        assertEquals("", row("1", "A5VIEW", "BAS")[11]);
    }

    @Test
    void generateMakesAListingOrRecordsItInThePackage() throws Exception {
        add("DEV", "1", "A5GEN", "       COPY PAYREC.\n");
        assertTrue(run("generateElementCommand", "PAYROLL", "A5GEN", "OK").contains("generated"));
        assertTrue(server("PRINT", "1", "A5GEN", "report", "LISTING").contains("00001        COPY PAYREC."));
        // SEARCH is the project that has a context package; ViewsTest checks that isToPackage
        // holds for it and not for PAYROLL.
        assertTrue(run("toPackageGenerateElementCommand", "SEARCH", "A5GEN", "OK").contains("PKG001"));
        assertTrue(server("PRINT", "1", "A5GEN", "report", "MASTER").contains("PACKAGE PKG001: GENERATE"));
    }

    @Test
    void moveTakesTheElementToTheNextStage() throws Exception {
        add("DEV", "1", "A5MOVE", "M\n");
        assertTrue(run("moveElementCommand", "PAYROLL", "A5MOVE", "OK").contains("to DEV/2"));
        // After the move, no BAS row is left at stage 1.
        assertNull(row("1", "A5MOVE", "BAS"));
        assertEquals("0100", row("2", "A5MOVE", "BAS")[7]);
    }

    @Test
    void deleteRemovesTheElementAndItsLocalCopy() throws Exception {
        IFile file = local("A5DEL", null);
        // "Yes" confirms the delete of both selected nodes, and "OK" dismisses the result.
        run("deleteElementCommand", "PAYROLL", "A5DEL A5DEL.cbl", "Yes", "OK");
        assertNull(row("1", "A5DEL", "BAS"));
        assertFalse(file.exists());
        assertNull(TempFileManager.getInstance().getListingMapperEntry(file));
    }

    @Test
    void addToProjectBringsAnUpMapElementToTheEntryStage() throws Exception {
        add("PRD", "1", "A5UP", "UP\n");
        // The CCID and the comment are typed in two dialogs in turn; the comment typed as
        // "brought" is expected back in upper case.
        run("addToProjectElementCommand", "SEARCH", "A5UP", "A5CCID", "brought");
        assertEquals("0100", row("1", "A5UP", "BAS")[9]); // base: the PRD/1 level
        assertEquals("BROUGHT", row("1", "A5UP", "ELE")[4]);
    }

    @Test
    void addSendsTheChangedCopyAsANewLevel() throws Exception {
        IFile file = local("A5ADD", "LINE 1\nCHANGED\n");
        run("addElementCommand", "PAYROLL", "A5ADD.cbl", "a5ccid", "changed");
        assertEquals("A5CCID", row("1", "A5ADD", "ELE")[3]);
        // The new level 0101 is now the copy's level, and no status flag remains.
        assertEquals("0101[]", entry(file));
    }

    @Test
    void revertReplacesTheCopyByTheRemoteContent() throws Exception {
        IFile file = local("A5REV", "LOCAL\n");
        // A second remote level 0101 is added while the copy still holds "LOCAL\n".
        add("DEV", "1", "A5REV", "REMOTE\n");
        run("revertElementCommand", "PAYROLL", "A5REV.cbl");
        assertEquals("REMOTE\n", Files.readString(file.getLocation().toFile().toPath()));
        assertEquals("0101[]", entry(file));
    }

    @Test
    void refusalsShowTheServersReason() throws Exception {
        local("A5LOCK", "CHANGED\n");
        // USER01 signs the element in, and then USER02 retrieves it with signout Y, so the element
        // ends up signed out to USER02.
        server("SIGNIN", "1", "A5LOCK", "user", null);
        Map<String, String> params = Workbench.at("DEV", "1", "COBOL", "A5LOCK");
        params.put("signout", "Y");
        Workbench.connection("USER02").call("RETRIEVE", params, null);
        // The CCID and the comment are typed into two dialogs, then OK closes the refusal, whose
        // text becomes the reason.
        String reason = run("addElementCommand", "PAYROLL", "A5LOCK.cbl", "A5CCID", "LOCKED", "OK");
        assertTrue(reason.contains("A5LOCK is signed out to USER02"), reason);
        // The refused add leaves the element at its first level, 0100.
        assertEquals("0100", row("1", "A5LOCK", "ELE")[0]);
        // an element deleted meanwhile
        local("A5GONE", null);
        // The element is deleted on the server after its local copy was made, so the revert has no
        // remote content to fetch.
        server("DELETE", "1", "A5GONE", "user", null);
        reason = run("revertElementCommand", "PAYROLL", "A5GONE.cbl", "OK");
        assertTrue(reason.contains("Element A5GONE not found"), reason);
    }
}
