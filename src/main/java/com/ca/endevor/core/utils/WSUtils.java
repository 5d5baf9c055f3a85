package com.ca.endevor.core.utils;

/** Remote path names: data set names and USS paths */
public final class WSUtils {

    /** A data set name is any non-empty name that is not a USS path */
    public static boolean isDirectoryNameDSN(String name) {
        return name != null && !name.isEmpty() && !name.startsWith("/");
    }

    /** The parent of a USS path, "/" at the top */
    public static String getUpUSSFolder(String path) {
        String p = path == null ? "" : path.replaceAll("/+$", "");
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }
}
