package com.ca.endevor.model.ui;

import org.eclipse.core.resources.IFile;

/**
 * A local copy in the Projects view, linked to its element's node when it is mapped.
 */
public class LocalElementTreeNode {

    private final LocalProjectTreeNode parent;
    private final IFile localFile;
    private final ElementTreeNode elementNode;

    public LocalElementTreeNode(LocalProjectTreeNode parent, IFile localFile, ElementTreeNode elementNode) {
        this.parent = parent;
        this.localFile = localFile;
        this.elementNode = elementNode;
    }

    public LocalProjectTreeNode getParent() {
        return parent;
    }

    public IFile getLocalFile() {
        return localFile;
    }

    public ElementTreeNode getElementNode() {
        return elementNode;
    }
}
