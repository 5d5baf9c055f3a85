/*
 * Holds localized strings: the static block has NLS fill each public static field from the
 * messages bundle, matching field names to bundle keys.
 */
package com.ca.endevor.element;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ca.endevor.element.messages"; //$NON-NLS-1$
    public static String CompareElements;
    public static String CompareAndMergeElements_OutOfSyncMergedTitle;
    public static String CompareAndMergeElements_OutOfSyncMergedMessage;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
