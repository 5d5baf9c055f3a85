/*
 * Holds localized strings: NLS fills each public static String field from the
 * com.ca.endevor.ui.messages bundle when the class loads.
 */
package com.ca.endevor.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ca.endevor.ui.messages"; //$NON-NLS-1$
    public static String BrowseDirectoryDialog_lblRepository_text;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
