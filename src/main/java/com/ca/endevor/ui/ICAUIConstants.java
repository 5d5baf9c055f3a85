package com.ca.endevor.ui;

import org.eclipse.swt.graphics.Color;

public interface ICAUIConstants {
    /** Foreground of rows with a footprint */
    Color PACKAGE_VIEW_ROW_COLOR_1368A9 = new Color(0x13, 0x68, 0xA9);
}
