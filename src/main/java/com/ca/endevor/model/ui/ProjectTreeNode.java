package com.ca.endevor.model.ui;

import com.ca.endevor.model.Project;

/**
 * A project in the Projects view: its elements and its local copies are below it.
 */
public class ProjectTreeNode {

    private final Project project;

    public ProjectTreeNode(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
