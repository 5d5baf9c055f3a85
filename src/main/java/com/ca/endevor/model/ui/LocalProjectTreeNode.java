package com.ca.endevor.model.ui;

/**
 * The "Local" folder of a project in the Projects view: the project's local copies are below it.
 */
public class LocalProjectTreeNode {

    private final Object parent;

    public LocalProjectTreeNode(Object parent) {
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }
}
