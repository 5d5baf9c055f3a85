/*
 * Builds a project from the settings keyed project.NAME.* and fails construction without a
 * connection or a four-part location. Elements come from one LIST call that searches up the map,
 * and are cached until the next refresh. Each type and name keeps its lowest occurrence;
 * occurrences above the entry stage are kept only in search projects.
 */
package com.ca.endevor.model;

import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.ProjectsView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/** A project (settings project.NAME.*); its local copies are in the workspace project of the same name */
public class Project implements IProject {
    private final String name;
    private final Connection connection;
    private final Properties settings;
    private final Location location;
    private final List<Type> types = new ArrayList<Type>();
    /**
     * Null until the first load; volatile, so a list assigned by one thread's refresh is visible
     * to readers on other threads.
     */
    private volatile List<Element> elements;

    public class SearchInfo {
        /** Whether element actions are offered in a search project */
        public boolean isSearchProjectElement() { return Boolean.parseBoolean(get("searchElements", "false")); }
    }

    public Project(String name, Connection connection, Properties settings) {
        this.name = name;
        this.connection = connection;
        this.settings = settings;
        // For example, "DEV/1/SYS/SUB" gives environment DEV, stage number 1, system SYS and
        // subsystem SUB; three or five parts are rejected below.
        String[] loc = get("location", "").split("/");
        if (connection == null || loc.length != 4) {
            throw new IllegalArgumentException("Project " + name + " has no valid repository connection or location");
        }
        location = new Location(loc[0], loc[1], null, loc[2], loc[3], null);
        // COBOL=cbl,COPY=cpy
        for (String t : get("types", "").split(",")) {
            // "COBOL=cbl" gives type COBOL with extension cbl, while "COPY" alone gives extension
            // copy, the lower-cased name. Blank items from an empty setting or a trailing comma
            // are skipped.
            String[] nameExt = t.trim().split("\\s*=\\s*", 2);
            if (!nameExt[0].isEmpty()) {
                types.add(new Type(nameExt[0], nameExt.length > 1 ? nameExt[1] : nameExt[0].toLowerCase()));
            }
        }
    }

    private String get(String key, String def) {
        return settings.getProperty("project." + name + "." + key, def).trim();
    }

    @Override
    public String getName() { return name; }
    public Connection getConnectionObject() { return connection; }
    /** The entry location (type and stage name null) */
    public Location getLocationWithEntryStage() { return location; }
    public boolean isSearchProject() { return Boolean.parseBoolean(get("search", "false")); }
    public boolean isActive() { return Boolean.parseBoolean(get("active", "true")); }
    public String getContextPackage() { return get("package", "").isEmpty() ? null : get("package", ""); }
    public SearchInfo getSearchInfo() { return new SearchInfo(); }
    public List<Type> getTypes() { return types; }
    public String getTypeExtension(Type type) { return type == null ? null : type.getExtension(); }

    /** The type of that name, or null */
    public Type getType(String typeName, String stageName, int unused) {
        return types.stream().filter(t -> t.getName().equalsIgnoreCase(typeName)).findFirst().orElse(null);
    }

    /** The cached elements, loaded on first use (empty if that fails) */
    public List<Element> getElements() {
        if (elements == null) {
            try {
                refreshElements();
            } catch (EndevorException e) {
                // The empty list is cached, so a failed first load is not retried until
                // refreshElements is called.
                elements = new ArrayList<Element>();
                UIPlugin.logError(e);
            }
        }
        return elements;
    }

    /** The element of that type and name, or null */
    public Element getElement(String typeName, String elementName) {
        return getElements().stream().filter(e -> e.getTypeName().equalsIgnoreCase(typeName)
                && e.getName().equalsIgnoreCase(elementName)).findFirst().orElse(null);
    }

    /** Per type and name the lowest occurrence up the map; above the entry stage only in a search project */
    public List<Element> refreshElements() throws EndevorException {
        String reply = connection.call("LIST", Map.of("env", location.env(), "stage", location.stageNumber(), "sys",
                location.sys(), "sub", location.sub(), "type", "*", "ele", "*", "data", "BAS", "search", "Y"), null);
        // the occurrences of each type and name, in map order (lowest first)
        Map<String, List<Element>> occurrences = new LinkedHashMap<String, List<Element>>();
        for (String row : Connection.rows(reply)) {
            Element elm = new Element(this, row);
            // The key is type and name, for example "COBOL/PAYROLL"; reply order is kept within
            // each group, so index 0 is the lowest occurrence.
            occurrences.computeIfAbsent(elm.getTypeName() + "/" + elm.getName(), k -> new ArrayList<Element>())
                    .add(elm);
        }
        List<Element> list = new ArrayList<Element>();
        for (List<Element> occ : occurrences.values()) {
            Element elm = occ.get(0);
            Element up = occ.size() > 1 ? occ.get(1) : null;
            boolean atEntry = location.isSameLocation(elm.getLocation(), true, true, true, true);
            // Out of sync means the entry-stage element's base level or base date differs from the
            // level or last date of the next occurrence up. For example, base 01.02 against an
            // upper copy at 01.03 is out of sync.
            if (atEntry && up != null
                    && !(up.getVvll().equals(elm.getBaseVVLL()) && up.getElmLastLLDate().equals(elm.getBaseDate()))) {
                elm.setOutOfSyncElement(up);
            }
            if (atEntry || isSearchProject()) {
                list.add(elm);
            }
        }
        list.sort(Comparator.comparing(Element::getTypeName).thenComparing(Element::getName));
        elements = list;
        return list;
    }

    /** The workspace project of the same name, created and opened on first use */
    public org.eclipse.core.resources.IProject getEclipseProject() {
        org.eclipse.core.resources.IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        try {
            if (!project.exists()) {
                project.create(new NullProgressMonitor());
            }
            if (!project.isOpen()) {
                project.open(new NullProgressMonitor());
            }
        } catch (CoreException e) {
            // A failure to create or open is only logged; the handle is still returned and may be
            // closed or missing.
            UIPlugin.logError(e);
        }
        return project;
    }

    /** Reloads the elements and refreshes the Projects view */
    public void refreshElementsInProjectView() {
        try {
            refreshElements();
        } catch (EndevorException e) {
            UIPlugin.logError(e);
        }
        ProjectsView.refreshView();
    }
}
