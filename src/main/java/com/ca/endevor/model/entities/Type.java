package com.ca.endevor.model.entities;

/** An element type of a project and the file extension of its local copies */
public record Type(String name, String extension) {
    public String getName() { return name; }
    public String getExtension() { return extension; }
}
