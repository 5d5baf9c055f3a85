/*
 * Loads the connections and projects once from the properties file named by the system property
 * com.ca.endevor.settings and serves them from two maps sorted by name. The single instance is
 * made on the first getInstance call. Its constructor reads the file, then walks the keys in
 * sorted order so that each connection exists before a project looks it up by name. With no
 * property set, both maps stay empty. The project map is read and changed only through
 * synchronized methods, while the connection map is written only in the constructor.
 */
package com.ca.endevor.model;

import com.ca.endevor.ui.UIPlugin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/** The connections and projects, read once from the file named by system property com.ca.endevor.settings */
public class ProjectController {
    /**
     * Made lazily by getInstance and kept for the life of the class loader.
     */
    private static ProjectController instance;

    private final Map<String, Connection> connections = new TreeMap<String, Connection>();
    private final Map<String, Project> projects = new TreeMap<String, Project>();

    /**
     * Synchronized so that two threads making their first call still get one shared instance and
     * read the file only once.
     */
    public static synchronized ProjectController getInstance() {
        if (instance == null) {
            instance = new ProjectController();
        }
        return instance;
    }

    private ProjectController() {
        Properties props = new Properties();
        String file = System.getProperty("com.ca.endevor.settings");
        if (file != null) {
            // An IOException is logged and not rethrown, so the loop below still runs over
            // whatever keys were loaded, which can be none.
            try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                UIPlugin.logError("Cannot read the repository settings " + file, e);
            }
        }
        // sorted keys: connection.NAME.url (and .user) come before project.NAME.connection
        for (String key : new TreeSet<String>(props.stringPropertyNames())) {
            // Splits on a literal dot, so "connection.prod.url" gives ["connection", "prod",
            // "url"], while a name that contains a dot gives more than three parts and its key is
            // ignored.
            String[] k = key.split("\\.");
            if (k.length == 3 && k[0].equals("connection") && k[2].equals("url")) {
                // A connection with no .user key gets an empty user.
                String user = props.getProperty("connection." + k[1] + ".user", "").trim();
                connections.put(k[1], new Connection(k[1], props.getProperty(key).trim(), user));
            } else if (k.length == 3 && k[0].equals("project") && k[2].equals("connection")) {
                try {
                    // A project naming an unknown connection gets null from the map. An
                    // IllegalArgumentException from the Project constructor is logged, and that
                    // project is left out while the rest still load.
                    projects.put(k[1], new Project(k[1], connections.get(props.getProperty(key).trim()), props));
                } catch (IllegalArgumentException e) {
                    UIPlugin.logError(e);
                }
            }
        }
    }

    /** Names of the connection's projects (all when the name is null), sorted */
    public String[] getProjectList(String connectionName, boolean activeOnly) {
        // Copies the projects under the lock through getProjects and then filters without it. The
        // result keeps the name order of the TreeMap, for example ["A", "B"] when only A and B use
        // the connection and, with activeOnly set, are active.
        return getProjects().stream()
                .filter(p -> connectionName == null
                        || connectionName.equals(p.getConnectionObject().getConnectionName()))
                .filter(p -> !activeOnly || p.isActive()).map(Project::getName).toArray(String[]::new);
    }

    /**
     * Returns null for an unknown name.
     */
    public synchronized IProject getProject(String name) { return projects.get(name); }
    /** The projects, sorted by name */
    public synchronized List<Project> getProjects() { return new ArrayList<Project>(projects.values()); }
    /**
     * Removes by name, so any project object with that name removes the stored entry.
     */
    public synchronized void removeProject(Project project) { projects.remove(project.getName()); }
    /**
     * Not synchronized, since the map is only filled in the constructor.
     */
    public Connection getConnection(String name) { return connections.get(name); }
    /**
     * A new list on each call, in name order, which ESEView relies on to match combo indexes.
     */
    public List<Connection> getConnections() { return new ArrayList<Connection>(connections.values()); }
}
