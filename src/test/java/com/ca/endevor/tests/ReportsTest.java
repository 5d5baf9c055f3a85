/*
 * Reads the report commands' output for one seeded element. seed adds two levels of R6HIST and
 * generates it once for the whole class. report runs a command on the element's node and reads
 * back the file behind the editor the command opened. The tests look for fragments of that text,
 * or count its lines. A separate element, R6NOGEN, is never generated, so that the listing and
 * component commands are refused.
 */
package com.ca.endevor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.endevor.ui.views.ProjectsView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.ui.IURIEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reports: an element of two levels (the second deletes a line) that was generated */
class ReportsTest {

    @BeforeAll
    static void seed() throws Exception {
        // This first level, 0100, still has the DISPLAY line, and the second level, 0101, drops
        // it; the expected history and changes fragments rely on that difference.
        Workbench.add("DEV", "1", "R6HIST", "ID DIVISION.\nCOPY R6REC.\nDISPLAY 'OLD'.\n");
        Workbench.add("DEV", "1", "R6HIST", "ID DIVISION.\nCOPY R6REC.\n");
        // Generating creates the listing and the component data that the member and component
        // reports read.
        Workbench.connection().call("GENERATE", Workbench.at("DEV", "1", "COBOL", "R6HIST"), null);
    }

    @AfterEach
    void closeEditors() {
        Workbench.page().closeAllEditors(false);
    }

    /** Runs the command on the element and returns the text of the editor it opened */
    private static String report(String commandId, String element) throws Exception {
        ProjectsView view = Workbench.projectsView();
        Workbench.execute(view, commandId, Workbench.elementNode(view, "PAYROLL", element));
        // The editor input's URI names a file, and its contents are the report text.
        return Files.readString(Path.of(((IURIEditorInput) Workbench.page().getActiveEditor().getEditorInput()).getURI()));
    }

    @Test
    void browseReportsShowTheLevels() throws Exception {
        // Each pair holds a command id and a fragment its report must contain, checked in order on
        // the same element.
        String[][] expected = {{"browseElementCommand", "0100  COPY R6REC."},
            {"browseElementMasterElementCommand", "ELEMENT: R6HIST"},
            {"browseElementHistoryElementCommand", "0100 0101  DISPLAY 'OLD'."},
            {"browseElementChangesElementCommand", "- DISPLAY 'OLD'."},
            {"browseElementSummaryElementCommand", "TEST LEVEL\t0\t1"},
            {"browseComponentElementCommand", "0100  R6REC"},
            {"browseComponentHistoryElementCommand", "0100" + " ".repeat(7) + "R6REC"},
            {"browseComponentChangesElementCommand", "+ R6REC"},
            {"browseComponentSummaryElementCommand", "\t1\t0"},
            {"browseMemberCommand", "00002 COPY R6REC."}};
        for (String[] pair : expected) {
            String text = report(pair[0], "R6HIST");
            assertTrue(text.contains(pair[1]), pair[0] + ":\n" + text);
        }
        // The element summary must be exactly two lines long.
        assertEquals(2, report("browseElementSummaryElementCommand", "R6HIST").lines().count());
        assertTrue(Workbench.page().getActiveEditor().getTitle().startsWith("R6HIST summary"));
    }

    @Test
    void levelListsShowVvllDateUserCcidAndComment() throws Exception {
        List<String> rows = report("summaryElementLevelsElementCommand", "R6HIST").lines().toList();
        // The list has a header and one row per level, newest first, so row 1 is 0101 and row 2 is
        // 0100.
        assertEquals(3, rows.size());
        // The date is only checked for a four-digit year; USER01, TEST and TEST LEVEL come from
        // the user and from the CCID and comment that Workbench.add sets.
        assertTrue(rows.get(1).matches("0101 +\\d{4}-.* USER01 +TEST +TEST LEVEL"), rows.get(1));
        assertTrue(rows.get(2).startsWith("0100 "));
        assertEquals(2, report("sumaryComponentLevelElementCommand", "R6HIST").lines().count());
    }

    @Test
    void componentsNameTheCopybook() throws Exception {
        assertEquals("R6REC\n", report("listComponentsElementCommand", "R6HIST"));
    }

    @Test
    void listingsShowTheMappedLocalCopies() throws Exception {
        // The command is run only for its effect, which is the local copy; the text of its editor
        // is ignored.
        report("retrieveToLocalElementCommand", "R6HIST");
        String text = report("listListingElementCommand", "R6HIST");
        assertTrue(text.contains("/PAYROLL/R6HIST.cbl"), text);
        // (?s) lets .* cross line ends, so the level row may appear anywhere in the listing.
        assertTrue(text.matches("(?s).*DEV/1/FINANCE/PAYROLL/COBOL/R6HIST +0101 +\\d{4}-.*"), text);
    }

    @Test
    void noGenerateYetGivesTheServersReason() throws Exception {
        Workbench.add("DEV", "1", "R6NOGEN", "COPY R6REC.\n");
        ProjectsView view = Workbench.projectsView();
        // Editors are closed first, so the final count only sees editors that these commands might
        // open.
        Workbench.page().closeAllEditors(false);
        for (String commandId : new String[] {"browseMemberCommand", "browseComponentElementCommand",
            "listComponentsElementCommand", "sumaryComponentLevelElementCommand"}) {
            // One OK is queued before each command, for the refusal dialog it is expected to show.
            Workbench.answer("OK");
            Workbench.execute(view, commandId, Workbench.elementNode(view, "PAYROLL", "R6NOGEN"));
            String reason = Workbench.DIALOGS.get(Workbench.DIALOGS.size() - 1);
            assertTrue(reason.contains(commandId.startsWith("browseMember") ? "No listing for element R6NOGEN"
                    : "No component list for element R6NOGEN"), reason);
        }
        // No refused command may leave an editor open.
        assertEquals(0, Workbench.page().getEditorReferences().length);
    }
}
