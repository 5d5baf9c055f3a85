package com.ca.endevor.ui.dialogs;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.model.entities.Element;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks how to merge; open() returns the merge type: 2 skip, 3 auto-merge then add, 4 auto-merge,
 * 9 compare editor. Skip and closing the dialog give 2.
 */
public class MergeChoicesDialog extends MessageDialog {

    private final int[] mergeTypes;

    /** Local copy whose remote element moved on */
    public MergeChoicesDialog(Shell shell, ListingMapperEntry entry, boolean canSkip) {
        this(shell, "The remote element " + entry.getElement().getFullName() + " has a newer level " //$NON-NLS-1$ //$NON-NLS-2$
                + entry.getElement().getVvll() + " than the local copy (" + entry.getElementVer() + ").", //$NON-NLS-1$ //$NON-NLS-2$
                canSkip, new String[] { "Auto-merge", "Compare" }, new int[] { 4, 9 }); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Project element with a newer occurrence up the map */
    public MergeChoicesDialog(Shell shell, Element element, boolean canSkip, boolean merged) {
        this(shell, "The element " + element.getFullName() + " is out of sync with " //$NON-NLS-1$ //$NON-NLS-2$
                + element.getOutOfSyncElement().getFullName() + " " + element.getOutOfSyncElement().getVvll() //$NON-NLS-1$
                + (merged ? ", merged before." : "."), canSkip, //$NON-NLS-1$ //$NON-NLS-2$
                new String[] { "Auto-merge and add", "Auto-merge", "Compare" }, new int[] { 3, 4, 9 }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private MergeChoicesDialog(Shell shell, String message, boolean canSkip, String[] labels, int[] types) {
        super(shell, "Merge", null, message, QUESTION, 0, canSkip ? append(labels, "Skip") : labels); //$NON-NLS-1$ //$NON-NLS-2$
        mergeTypes = types;
    }

    private static String[] append(String[] labels, String label) {
        String[] all = java.util.Arrays.copyOf(labels, labels.length + 1);
        all[labels.length] = label;
        return all;
    }

    @Override
    public int open() {
        int index = super.open();
        return index >= 0 && index < mergeTypes.length ? mergeTypes[index] : 2;
    }
}
