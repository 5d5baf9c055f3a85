/*
 * Ties an element to the project node it is shown under in the Projects view. It has no equals
 * override, so the tree and the local-file lookup match nodes by identity.
 */
package com.ca.endevor.model.ui;

import com.ca.endevor.model.entities.Element;

/**
 * An element of a project in the Projects view.
 */
public class ElementTreeNode {

    private final ProjectTreeNode parent;
    private final Element element;

    public ElementTreeNode(ProjectTreeNode parent, Element element) {
        this.parent = parent;
        this.element = element;
    }

    public ProjectTreeNode getParent() {
        return parent;
    }

    public Element getElement() {
        return element;
    }

    /**
     * Delegates to the element, which reads the COMP flag of its reply row.
     */
    public boolean isUsingComponents() {
        return element.isUsingComponents();
    }
}
