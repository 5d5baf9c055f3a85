package com.ca.endevor.model.ese;

import com.ca.endevor.model.Connection;

/** An entry of a remote listing: a data set member, or a USS file or directory */
public abstract class ESEDirectory {
    private final Connection repo;
    private final String name;
    private final boolean folder;
    private final String footprint;

    protected ESEDirectory(Connection repo, String name, boolean folder, String footprint) {
        this.repo = repo;
        this.name = name;
        this.folder = folder;
        this.footprint = footprint;
    }

    public Connection getRepo() { return repo; }
    public String getName() { return name; }
    public boolean isFolder() { return folder; }
    /** The ".." entry of a USS listing */
    public boolean isUpFolder() { return name.equals(".."); }
    public boolean hasFootprint() { return footprint != null && !footprint.isEmpty(); }
    /** The footprint a retrieve left on the member, or null */
    public String getFootprintAsString() { return hasFootprint() ? footprint : null; }
}
