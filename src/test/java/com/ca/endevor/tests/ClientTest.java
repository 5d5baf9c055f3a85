/*
 * Tests the plug-in's own client and model code against the server set up for the tests. It lists
 * data set and USS directories through a blocking job. It checks that a project's elements are
 * matched up with their occurrences further up the map. It also checks that a refused action
 * surfaces the server's own reason as the exception message.
 */
package com.ca.endevor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.ListDirectoryJob;
import com.ca.endevor.model.EndevorException;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ese.ESEDirectory;
import com.ca.endevor.model.ese.ESEDsname;
import com.ca.endevor.model.ese.ESEUSSPath;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The plug-in's own client against the stand-in server */
class ClientTest {

    /**
     * scheduleBlocking returns only after the job has run, so the list can be read right away.
     */
    private static List<ESEDirectory> list(String path) {
        ListDirectoryJob job = new ListDirectoryJob(Workbench.connection(), path, false);
        EndevorPluginJobManager.getInstance().scheduleBlocking(job);
        return job.getDirectoryList();
    }

    @Test
    void listDirectoryJobListsMembersAndUssEntries() {
        // Data set members come back as ESEDsname entries that carry their data set name.
        List<ESEDirectory> members = list("USER01.COBOL");
        assertEquals("PAYMAIN", members.get(0).getName());
        assertEquals("USER01.COBOL", ((ESEDsname) members.get(0)).getDsname());
        List<ESEDirectory> uss = list("/u/user01");
        // USS entries come back in order: the up folder first, then the file and the folder.
        assertEquals(List.of("..", "notes.txt", "src"), uss.stream().map(ESEDirectory::getName).collect(Collectors.toList()));
        assertTrue(uss.get(0).isUpFolder() && uss.get(2).isFolder() && !uss.get(1).isFolder());
        // A USS file's path is its directory, not its own full name.
        assertEquals("/u/user01", ((ESEUSSPath) uss.get(1)).getPath());
    }

    @Test
    void projectElementsFollowTheMap() throws Exception {
        // the element at the entry stage takes its base from the occurrence up the map: in sync
        Workbench.add("DEV", "2", "K3SYNC", "A\n");
        Workbench.add("DEV", "1", "K3SYNC", "A\nB\n");
        Project payroll = Workbench.project("PAYROLL");
        payroll.refreshElements();
        assertNull(payroll.getElement("COBOL", "K3SYNC").getOutOfSyncElement());
        // a new level up the map makes it out of sync with that occurrence
        Workbench.add("DEV", "2", "K3SYNC", "A\nC\n");
        payroll.refreshElements();
        Element upMap = payroll.getElement("COBOL", "K3SYNC").getOutOfSyncElement();
        assertEquals("DEV/2/FINANCE/PAYROLL/COBOL/K3SYNC", upMap.getFullName());
        assertEquals("0101", upMap.getVvll());
        // an element only up the map is an element of the search project alone
        assertNull(payroll.getElement("COBOL", "PAYRPT"));
        Project search = Workbench.project("SEARCH");
        search.refreshElements();
        assertEquals("PRD/1/FINANCE/PAYROLL/COBOL/PAYRPT", search.getElement("COBOL", "PAYRPT").getFullName());
    }

    @Test
    void refusedActionCarriesTheServerReason() throws Exception {
        // Added through the default connection, which leaves K3SIGN signed out to USER01.
        Workbench.add("DEV", "1", "K3SIGN", "A\n");
        Map<String, String> params = Workbench.at("DEV", "1", "COBOL", "K3SIGN");
        params.put("ccid", "OTHER");
        // USER02 adding with another CCID is refused, and the exception message is the server's
        // text.
        EndevorException refused = assertThrows(EndevorException.class,
                () -> Workbench.connection("USER02").call("ADD", params, "B\n"));
        assertEquals("Element K3SIGN is signed out to USER01", refused.getMessage());
    }
}
