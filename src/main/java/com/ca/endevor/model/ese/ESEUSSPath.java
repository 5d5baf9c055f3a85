package com.ca.endevor.model.ese;

import com.ca.endevor.model.Connection;

/** An entry of a USS directory; getPath() is the listed directory, getName() the entry */
public class ESEUSSPath extends ESEDirectory {
    private final String path;

    public ESEUSSPath(Connection repo, String path, String name, boolean folder) {
        super(repo, name, folder, null);
        this.path = path;
    }

    public String getPath() { return path; }
}
