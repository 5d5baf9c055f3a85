/*
 * One side of an Eclipse compare, backed by a temporary file that holds one level of an element.
 * The compare framework calls getContents, which reads the file through LocalFileStorage, and
 * getType, which reports text so a text viewer is used. The level the file came from is kept for
 * the caller.
 */
package com.ca.endevor.ui.editors;

import com.ca.endevor.element.LocalFileStorage;
import com.ca.endevor.model.entities.BaseElement;

import java.io.File;
import java.io.InputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * A side of a compare: a temporary copy of an element's level.
 */
public class EndevorCompareItem implements ITypedElement, IStreamContentAccessor {

    private final String name;
    private final File file;
    private final BaseElement element;

    public EndevorCompareItem(String name, String filePath, BaseElement element) {
        this.name = name;
        // A null path leaves file null, and getContents needs a non-null file.
        this.file = filePath == null ? null : new File(filePath);
        this.element = element;
    }

    @Override
    public InputStream getContents() throws CoreException {
        // Reads from the file each time it is called, so edits to the temporary file show up on
        // the next read.
        return new LocalFileStorage(file.getPath()).getContents();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Image getImage() {
        // No icon is shown for this side.
        return null;
    }

    @Override
    public String getType() {
        return ITypedElement.TEXT_TYPE;
    }

    public File getFile() {
        return file;
    }

    public BaseElement getElement() {
        return element;
    }
}
