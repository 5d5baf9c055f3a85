package com.ca.endevor.model;

/** A project of the plug-in (not the workspace project of the same name) */
public interface IProject {
    String getName();
}
