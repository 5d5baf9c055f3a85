package com.ca.endevor.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Combo;

/** Combo history kept in dialog settings */
public final class EclipseUtils {

    /** Fills the combo with the saved history; the newest entry becomes its text */
    public static void restoreComboState(IDialogSettings settings, String key, Combo combo) {
        String[] items = settings.getArray(key);
        if (items != null && items.length > 0) {
            combo.setItems(items);
            combo.setText(items[0]);
        }
    }

    /** Puts the combo's text first in its items, without duplicates, keeping at most max */
    public static void addToComboItems(Combo combo, int max) {
        String text = combo.getText();
        if (text.isEmpty()) {
            return;
        }
        List<String> items = new ArrayList<String>(List.of(text));
        for (String item : combo.getItems()) {
            if (items.size() < max && !item.equals(text)) {
                items.add(item);
            }
        }
        combo.setItems(items.toArray(new String[0]));
        combo.setText(text);
    }

    public static void saveComboState(IDialogSettings settings, String key, Combo combo, int max) {
        String[] items = combo.getItems();
        settings.put(key, Arrays.copyOf(items, Math.min(items.length, max)));
    }
}
