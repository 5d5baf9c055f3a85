/*
 * Exposes a file on the local disk, by its path string, to the Eclipse resources API as read-only
 * storage, so editors and compare views can read content that is not a workspace resource. Each
 * getContents call opens a fresh stream on the file, and the name is the last segment of the path.
 */
package com.ca.endevor.element;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * A file outside the workspace (a temporary copy) as a read-only storage.
 */
public class LocalFileStorage implements IStorage {

    private final String path;

    public LocalFileStorage(String path) {
        this.path = path;
    }

    @Override
    public InputStream getContents() throws CoreException {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            // A missing or unreadable file surfaces as a CoreException carrying an error status,
            // the form that IStorage callers handle.
            throw new CoreException(new Status(IStatus.ERROR, "com.ca.endevor", e.getMessage(), e)); //$NON-NLS-1$
        }
    }

    @Override
    public IPath getFullPath() {
        return new Path(path);
    }

    @Override
    public String getName() {
        return getFullPath().lastSegment();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }
}
