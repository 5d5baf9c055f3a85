package com.ca.endevor.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/** File helpers for local and remote copies */
public final class FileUtils {

    /** Writes the stream to the file, replacing it, and closes the stream */
    public static void saveFile(InputStream contents, File file) throws IOException {
        if (contents == null) {
            throw new IOException("No content to save to " + file);
        }
        try (InputStream in = contents) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static Integer getFileHashCode(File file) throws IOException {
        return Arrays.hashCode(Files.readAllBytes(file.toPath()));
    }

    public static File createTempFile(String prefix) throws IOException {
        return Files.createTempFile(prefix, null).toFile();
    }

    /** Sets the resource's contents from the file, creating the resource when missing */
    public static void copyToResource(File file, IFile resource, boolean force) throws IOException, CoreException {
        try (InputStream in = new FileInputStream(file)) {
            if (resource.exists()) {
                resource.setContents(in, force, true, new NullProgressMonitor());
            } else {
                resource.create(in, force, new NullProgressMonitor());
            }
        }
    }
}
