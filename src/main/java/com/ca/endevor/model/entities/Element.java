package com.ca.endevor.model.entities;

import com.ca.endevor.model.EndevorException;
import com.ca.endevor.model.Location;
import com.ca.endevor.model.Project;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An element at one location, from a BAS row (ENV STAGENUM STAGENAME SYS SUB TYPE ELE VVLL DATE BASEVVLL
 * BASEDATE SIGNOUT COMP)
 */
public class Element extends BaseElement {
    private final Project project;
    private final String[] row;
    private final Location location;
    private Element outOfSyncElement;

    public Element(Project project, String row) throws EndevorException {
        this(project, fields(row, 13));
    }

    private Element(Project project, String[] f) {
        super(f[6], f[7], f[8]);
        this.project = project;
        this.row = f;
        this.location = new Location(f[0], f[1], f[2], f[3], f[4], f[5]);
    }

    @Override
    public Element getElement() { return this; }
    public Project getProject() { return project; }
    public Location getLocation() { return location; }
    public Stage getStage() { return new Stage(row[1], row[2]); }
    public String getTypeName() { return row[5]; }
    public String getBaseVVLL() { return row[9]; }
    public String getBaseDate() { return row[10]; }
    /** The user the element is signed out to, empty when none */
    public String getSignout() { return row[11]; }
    public boolean isUsingComponents() { return row[12].equals("Y"); }
    /** The next occurrence up the map when it differs from this element's base, else null */
    public Element getOutOfSyncElement() { return outOfSyncElement; }
    public void setOutOfSyncElement(Element element) { outOfSyncElement = element; }
    /** ENV/STAGENUM/SYS/SUB/TYPE/NAME */
    public String getFullName() { return location + "/" + getTypeName() + "/" + getName(); }

    /** The request parameters of the element's location (a new, modifiable map) */
    public Map<String, String> getLocationParams() {
        return new HashMap<String, String>(Map.of("env", row[0], "stage", row[1], "sys", row[3], "sub", row[4],
                "type", row[5], "ele", row[6]));
    }

    private String projectName() { return project == null ? null : project.getName(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Element && Objects.equals(projectName(), ((Element) o).projectName())
                && getFullName().equals(((Element) o).getFullName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectName(), getFullName());
    }
}
