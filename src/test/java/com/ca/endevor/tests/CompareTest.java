/*
 * Tests the Projects view's compare command. One path merges a changed local copy with a newer
 * server level; the other merges an out-of-sync element with its level up the map. compareCopy
 * sets up the first case: it adds a base, retrieves it, edits the copy, adds a newer level and
 * refreshes the status before comparing. compareOutOfSync sets up the second case and returns the
 * compare editor's input. Each test queues its dialog answer with answer before running the
 * command, because the command asks for a choice while it runs.
 */
package com.ca.endevor.tests;

import static com.ca.endevor.tests.Workbench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.ui.editors.EndevorCompareInput;
import com.ca.endevor.ui.editors.EndevorCompareItem;
import com.ca.endevor.ui.views.ProjectsView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Map;

import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Compare and merge through the compare command on the Projects view */
class CompareTest {

    /**
     * LOCAL changes only the first line and UP only the last, so merging them without conflict
     * gives MERGED, which has both changes.
     */
    private static final String BASE = "A\nB\nC\nD\nE\n", LOCAL = "A1\nB\nC\nD\nE\n", UP = "A\nB\nC\nD\nE2\n",
            MERGED = "A1\nB\nC\nD\nE2\n";

    @AfterEach
    void closeEditors() {
        page().closeAllEditors(false);
    }

    /**
     * The retrieved local copy lives in PAYROLL's Eclipse project as NAME.cbl.
     */
    private static IFile file(String name) {
        return project("PAYROLL").getEclipseProject().getFile(name + ".cbl");
    }

    private static ListingMapperEntry entry(String name) {
        return TempFileManager.getInstance().getListingMapperEntry(file(name));
    }

    private static String text(String name) throws Exception {
        return Files.readString(file(name).getLocation().toFile().toPath());
    }

    /** Compares a local copy edited to local while the element got the level remote */
    private static void compareCopy(String name, String local, String remote, String answer) throws Exception {
        add("DEV", "1", name, BASE);
        ProjectsView view = projectsView();
        execute(view, "retrieveToLocalElementCommand", elementNode(view, "PAYROLL", name));
        file(name).setContents(new ByteArrayInputStream(local.getBytes()), true, false, null);
        add("DEV", "1", name, remote);
        execute(view, "updateElementStatusCommand", projectNode(view, "PAYROLL"));
        // The status refresh must report both the newer server level and the local edit before the
        // compare offers a merge.
        assertEquals(EnumSet.of(StatusFlag.NOT_SYNCHRONIZED, StatusFlag.FILE_CHANGED), entry(name).getFileStatus());
        answer(answer);
        execute(view, "compareElementCommand", localNode(view, "PAYROLL", name + ".cbl"));
    }

    /** The DiffNode of the compare editor that opens */
    private static ICompareInput compareEditor() {
        // The compare editor opens asynchronously, so the test waits for an active editor with an
        // EndevorCompareInput.
        waitUntil("the compare editor", () -> page().getActiveEditor() != null
                && page().getActiveEditor().getEditorInput() instanceof EndevorCompareInput);
        return (ICompareInput) ((EndevorCompareInput) page().getActiveEditor().getEditorInput()).getCompareResult();
    }

    private static String ancestor(ICompareInput input) {
        // Reports the ancestor's VVLL, or null when the compare is two-way.
        return input.getAncestor() == null ? null : ((EndevorCompareItem) input.getAncestor()).getElement().getVvll();
    }

    /** Runs the toolbar action of that label */
    private static void toolbar(String label, Control control) {
        // Searches the whole control tree and runs every toolbar action with that label, not only
        // the first one.
        if (control instanceof ToolBar) {
            for (ToolItem item : ((ToolBar) control).getItems()) {
                if (item.getData() instanceof ActionContributionItem a && label.equals(a.getAction().getText())) {
                    a.getAction().run();
                }
            }
        }
        for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
            toolbar(label, child);
        }
    }

    /** The newest level at DEV/stage: VVLL DATE USER CCID COMMENT CURVVLL */
    private static String[] newest(String stage, String name) throws Exception {
        Map<String, String> params = at("DEV", stage, "COBOL", name);
        params.put("data", "ELE");
        // The newest level is the first line, and its columns are split on tabs.
        return connection().call("LIST", params, null).split("\n")[0].split("\t");
    }

    @Test
    void localAutoMergeKeepsBothChangesAndMarksMerged() throws Exception {
        compareCopy("C8LOCAL", LOCAL, UP, "Auto-merge");
        assertEquals(MERGED, text("C8LOCAL"));
        // After the merge, the local copy is based on the newer level 0101.
        assertEquals("0101", entry("C8LOCAL").getElementVer());
    }

    @Test
    void localConflictOpensThreeWayCompare() throws Exception {
        // The newer level also changes the first line, so auto-merge conflicts and opens a
        // three-way compare on base 0100, leaving the file as edited.
        compareCopy("C8CONF", LOCAL, "A2\nB\nC\nD\nE\n", "Auto-merge");
        assertEquals("0100", ancestor(compareEditor()));
        assertEquals(LOCAL, text("C8CONF"));
        // Mark as merged moves the copy's base to 0101.
        toolbar("Mark as merged", page().getWorkbenchWindow().getShell());
        assertEquals("0101", entry("C8CONF").getElementVer());
    }

    @Test
    void skipOrFailedMergeChangesNothing() throws Exception {
        compareCopy("C8SKIP", LOCAL, UP, "Skip");
        assertEquals(LOCAL, text("C8SKIP"));
        // Skip adds nothing, so the server's newest level is still the 0101 added by compareCopy.
        assertEquals("0101", newest("1", "C8SKIP")[0]);
        // a read-only copy can't take the merge
        ResourceAttributes readOnly = new ResourceAttributes();
        readOnly.setReadOnly(true);
        file("C8SKIP").setResourceAttributes(readOnly);
        answer("Auto-merge");
        execute(projectsView(), "compareElementCommand", localNode(projectsView(), "PAYROLL", "C8SKIP.cbl"));
        // The merge can't be written into the read-only copy, so its base stays 0100.
        assertEquals("0100", entry("C8SKIP").getElementVer());
    }

    @Test
    void outOfSyncWithUpMapGoneOpensNoCompare() throws Exception {
        add("DEV", "2", "C8GONE", BASE);
        add("DEV", "1", "C8GONE", LOCAL);
        add("DEV", "2", "C8GONE", UP);
        ProjectsView view = projectsView();
        // Deleting the stage 2 element removes the level to compare against.
        connection().call("DELETE", at("DEV", "2", "COBOL", "C8GONE"), null);
        answer("Compare");
        execute(view, "compareElementCommand", elementNode(view, "PAYROLL", "C8GONE"));
        assertNull(page().getActiveEditor());
    }

    @Test
    void outOfSyncAutoMergeAndAddThenMergedAlready() throws Exception {
        add("DEV", "2", "C8SYNC", BASE);
        add("DEV", "1", "C8SYNC", LOCAL);
        add("DEV", "2", "C8SYNC", UP);
        // The first run merges and adds; the second finds nothing left to merge and shows a
        // message, confirmed with OK.
        for (String answer : new String[] { "Auto-merge and add", "OK" }) {
            ProjectsView view = projectsView();
            answer(answer);
            execute(view, "compareElementCommand", elementNode(view, "PAYROLL", "C8SYNC"));
        }
        String[] merged = newest("1", "C8SYNC");
        // The stage 1 level is 0101 with CCID EP#MERGE. Its comment is "MERGED:", the up-map VVLL
        // 0101, '|' and the date of that stage 2 level.
        assertEquals("0101 EP#MERGE MERGED:0101|" + newest("2", "C8SYNC")[1], merged[0] + " " + merged[3] + " " + merged[4]);
        assertEquals(MERGED, text("C8SYNC"));
        assertTrue(DIALOGS.get(DIALOGS.size() - 1).contains("was merged already"));
    }

    /** Compares the element added at DEV/1 after DEV/2 got the levels up (null: deleted) */
    private static ICompareInput compareOutOfSync(String name, String... up) throws Exception {
        // A null entry deletes the stage 2 element, and the next content starts it again at 0100.
        add("DEV", "1", name, LOCAL);
        for (String content : up) {
            if (content == null) { // a new 0100 then has another date
                connection().call("DELETE", at("DEV", "2", "COBOL", name), null);
                // The pause gives the re-added 0100 a date different from the deleted one.
                Thread.sleep(1100);
            } else {
                add("DEV", "2", name, content);
            }
        }
        ProjectsView view = projectsView();
        answer("Compare");
        execute(view, "compareElementCommand", elementNode(view, "PAYROLL", name));
        return compareEditor();
    }

    @Test
    void commonAncestorRules() throws Exception {
        // C8EXACT and C8ONE get two BASE levels at stage 2, 0100 and 0101, and C8NONE gets one.
        for (String name : new String[] { "C8EXACT", "C8ONE", "C8ONE", "C8NONE", "C8EXACT" }) {
            add("DEV", "2", name, BASE);
        }
        // exact base match wins over an older level; the compare's Add adds with the merge CCID
        assertEquals("0101", ancestor(compareOutOfSync("C8EXACT", UP)));
        // The compare's Add to repository adds the left side with the CCID EP#MERGE.
        toolbar("Add to repository", page().getWorkbenchWindow().getShell());
        assertEquals("EP#MERGE", newest("1", "C8EXACT")[3]);
        closeEditors();
        // a single older candidate is used
        assertEquals("0100", ancestor(compareOutOfSync("C8ONE", null, UP)));
        closeEditors();
        // none gives two-way; closing it changed but not added asks to add
        ICompareInput twoWay = compareOutOfSync("C8NONE", null, UP);
        assertNull(twoWay.getAncestor());
        ((IEditableContent) twoWay.getLeft()).setContent(MERGED.getBytes());
        answer("Yes");
        closeEditors();
        assertEquals("0101 EP#MERGE", newest("1", "C8NONE")[0] + " " + newest("1", "C8NONE")[3]);
    }
}
