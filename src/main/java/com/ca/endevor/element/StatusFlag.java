package com.ca.endevor.element;

/**
 * Status of a local copy against the repository.
 */
public enum StatusFlag {
    /** the local content differs from the content taken */
    FILE_CHANGED,
    /** the remote element has a newer level than the one taken */
    NOT_SYNCHRONIZED
}
