/*
 * Checks the Projects view's tree, context menu and property tester, the status flags of local
 * copies, and browsing in the ESE view. The helper retrieveLocal adds a fresh element and makes
 * its local copy through the command, which also opens the copy in an editor. The property tester
 * is called directly with a node and a property name, the same way the workbench evaluates menu
 * conditions. The ESE tests type into the view's path field and send default-selection events,
 * then poll the table until the expected rows appear.
 */
package com.ca.endevor.tests;

import static com.ca.endevor.tests.Workbench.elementNode;
import static com.ca.endevor.tests.Workbench.execute;
import static com.ca.endevor.tests.Workbench.localNode;
import static com.ca.endevor.tests.Workbench.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.endevor.commands.ElementCommandPropertyTester;
import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.ui.views.ESETableViewer;
import com.ca.endevor.ui.views.ESEView;
import com.ca.endevor.ui.views.ProjectsView;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Projects and ESE views, local copies and their statuses */
class ViewsTest {

    private final ElementCommandPropertyTester tester = new ElementCommandPropertyTester();

    @AfterEach
    void closeEditors() {
        page().closeAllEditors(false);
    }

    /** A local copy of a new element of PAYROLL, made by "Retrieve to Local" */
    private static LocalElementTreeNode retrieveLocal(String name) throws Exception {
        Workbench.add("DEV", "1", name, "LINE 1\n");
        ProjectsView view = Workbench.projectsView();
        execute(view, "retrieveToLocalElementCommand", elementNode(view, "PAYROLL", name));
        // The node is looked up after the command, so it reflects the copy that the command just
        // created.
        return localNode(view, "PAYROLL", name + ".cbl");
    }

    @Test
    void retrieveToLocalMakesAMappedCopyThatOpens() throws Exception {
        retrieveLocal("V4OPEN");
        // Retrieving to local also opens the copy in an editor.
        assertEquals("V4OPEN.cbl", page().getActiveEditor().getEditorInput().getName());
        page().closeAllEditors(false);
        ProjectsView view = Workbench.projectsView();
        LocalElementTreeNode local = localNode(view, "PAYROLL", "V4OPEN.cbl");
        assertEquals("V4OPEN", local.getElementNode().getElement().getName());
        execute(view, "openElementCommand", local);
        assertEquals("V4OPEN.cbl", page().getActiveEditor().getEditorInput().getName());
        // The retrieve leaves the element signed out to USER01.
        assertEquals("USER01", Workbench.project("PAYROLL").getElement("COBOL", "V4OPEN").getSignout());
    }

    @Test
    void statusesFollowLocalEditsAndRemoteLevels() throws Exception {
        IFile file = retrieveLocal("V4STAT").getLocalFile();
        ProjectsView view = Workbench.projectsView();
        // The same entry object is read again after each status update, so the updates are made on
        // this instance.
        ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(file);
        file.setContents(new ByteArrayInputStream("LINE 1\nLOCAL\n".getBytes()), true, false, null);
        // Statuses are only recomputed when this command runs on the project node.
        execute(view, "updateElementStatusCommand", Workbench.projectNode(view, "PAYROLL"));
        // A local edit alone sets FILE_CHANGED and nothing else.
        assertEquals(EnumSet.of(StatusFlag.FILE_CHANGED), entry.getFileStatus());
        assertTrue(tester.test(localNode(view, "PAYROLL", "V4STAT.cbl"), "canDoAdd", null, null));
        // A new remote level makes the copy out of date, which adds NOT_SYNCHRONIZED to
        // FILE_CHANGED.
        Workbench.add("DEV", "1", "V4STAT", "LINE 1\nREMOTE\n");
        execute(view, "updateElementStatusCommand", Workbench.projectNode(view, "PAYROLL"));
        assertEquals(EnumSet.of(StatusFlag.FILE_CHANGED, StatusFlag.NOT_SYNCHRONIZED), entry.getFileStatus());
        // The node is looked up again, because the earlier lookup was made before the project was
        // refreshed.
        LocalElementTreeNode local = localNode(view, "PAYROLL", "V4STAT.cbl");
        assertTrue(tester.test(local, "canRevert", null, null) && tester.test(local, "canCompare", null, null));
    }

    private static boolean shows(ESETableViewer viewer, String name) {
        // Only the first column's text of each row is compared.
        return Arrays.stream(viewer.getTable().getItems()).anyMatch(item -> item.getText().equals(name));
    }

    private static void doubleClick(ESETableViewer viewer, String name) {
        // get() throws if no row has that name.
        TableItem item = Arrays.stream(viewer.getTable().getItems()).filter(i -> i.getText().equals(name)).findFirst().get();
        // Selecting the row's element and then sending DefaultSelection acts like a double click;
        // on ".." this moves up one folder.
        viewer.setSelection(new StructuredSelection(item.getData()));
        viewer.getTable().notifyListeners(SWT.DefaultSelection, new Event());
    }

    @Test
    void eseViewBrowsesDataSetsAndUssFolders() throws Exception {
        ESEView view = Workbench.showView(ESEView.ID);
        ESETableViewer viewer = (ESETableViewer) view.getSite().getSelectionProvider();
        // The path field is the first Text control among the table's siblings.
        Text path = (Text) Arrays.stream(viewer.getTable().getParent().getChildren()).filter(c -> c instanceof Text)
                .findFirst().get();
        for (String typed : new String[] { "USER01.COBOL", "/u/user01" }) {
            path.setText(typed);
            // DefaultSelection on the text field acts like pressing Enter.
            path.notifyListeners(SWT.DefaultSelection, new Event());
            // A data set lists its member PAYMAIN, and a USS folder lists src; the rows are polled
            // for because they only show up through the event loop.
            Workbench.waitUntil(typed, () -> shows(viewer, typed.startsWith("/") ? "src" : "PAYMAIN"));
        }
        doubleClick(viewer, "src");
        Workbench.waitUntil("src", () -> shows(viewer, "hello.cbl") && path.getText().equals("/u/user01/src"));
        doubleClick(viewer, "..");
        Workbench.waitUntil("..", () -> shows(viewer, "notes.txt") && path.getText().equals("/u/user01"));
    }

    @Test
    void contextMenuOffersTheCommandsOfTheSelection() throws Exception {
        ProjectsView view = Workbench.projectsView();
        TreeViewer viewer = (TreeViewer) view.getSite().getSelectionProvider();
        viewer.setSelection(new StructuredSelection(elementNode(view, "PAYROLL", "PAYTAX")));
        Menu menu = viewer.getControl().getMenu();
        // The Show event makes the menu fill its contributed items as it would when it opens; Hide
        // is sent after the labels have been read.
        menu.notifyListeners(SWT.Show, new Event());
        List<String> labels = Arrays.stream(menu.getItems()).map(MenuItem::getText).collect(Collectors.toList());
        menu.notifyListeners(SWT.Hide, new Event());
        assertTrue(labels.containsAll(List.of("Retrieve to Local", "Generate", "Reports")), labels.toString());
        // A remote element offers no Open or Compare, and PAYROLL has no context package, so it
        // offers no Generate to Package.
        assertFalse(labels.contains("Open") || labels.contains("Compare") || labels.contains("Generate to Package"), labels.toString());
    }

    @Test
    void propertyTesterRules() throws Exception {
        ProjectsView view = Workbench.projectsView();
        // no mapper entry: nothing to add, revert or compare
        IFile plain = Workbench.project("PAYROLL").getEclipseProject().getFile("V4PLAIN.txt");
        // This empty file was never retrieved, so it has no mapper entry.
        plain.create(new ByteArrayInputStream(new byte[0]), true, null);
        LocalElementTreeNode unmapped = new LocalElementTreeNode(null, plain, null);
        for (String property : new String[] { "canDoAdd", "canRevert", "canCompare" }) {
            assertFalse(tester.test(unmapped, property, null, null), property);
        }
        // an unchanged copy neither
        LocalElementTreeNode same = retrieveLocal("V4SAME");
        for (String property : new String[] { "canDoAdd", "canRevert", "canCompare" }) {
            assertFalse(tester.test(same, property, null, null), property);
        }
        // a search project hides its remote elements unless searchElements is set
        Properties settings = new Properties();
        // Settings are keyed as project.<name>.<setting>; search is true, and searchElements is
        // left unset.
        settings.setProperty("project.HIDDEN.location", "DEV/1/FINANCE/PAYROLL");
        settings.setProperty("project.HIDDEN.search", "true");
        ProjectTreeNode hidden = new ProjectTreeNode(new Project("HIDDEN", Workbench.connection(), settings));
        assertFalse(tester.test(hidden, "searchProjectElement", null, null));
        assertTrue(tester.test(Workbench.projectNode(view, "SEARCH"), "searchProjectElement", null, null));
        // to package needs a context package
        assertTrue(tester.test(Workbench.projectNode(view, "SEARCH"), "isToPackage", null, null));
        // SEARCH has a context package and PAYROLL does not.
        assertFalse(tester.test(Workbench.projectNode(view, "PAYROLL"), "isToPackage", null, null));
    }
}
