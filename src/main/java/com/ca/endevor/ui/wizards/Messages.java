/*
 * Holds the source page's translatable strings as public static fields. At class load,
 * NLS.initializeMessages reads the properties bundle named by BUNDLE_NAME and assigns each field
 * the value of the key that matches its name. The private constructor keeps the class from being
 * instantiated.
 */
package com.ca.endevor.ui.wizards;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Resolves to a messages properties file in this package, with locale variants looked up by
     * NLS.
     */
    private static final String BUNDLE_NAME = "com.ca.endevor.ui.wizards.messages"; //$NON-NLS-1$
    public static String EndevorSourceFilePage_title;
    public static String EndevorSourceFilePage_description;
    public static String EndevorSourceFilePage_ElementSource_grp;
    public static String EndevorSourceFilePage_FromEmpty_radio;
    public static String EndevorSourceFilePage_OpenForEdit_check;
    public static String EndevorSourceFilePage_FromDSN_radio;
    public static String EndevorSourceFilePage_Member_text;
    public static String EndevorSourceFilePage_FromLocalFile_radio;
    public static String EndevorSourceFilePage_Browse_btn;
    public static String EndevorSourceFilePage_FromUSS_radio;
    public static String EndevorSourceFilePage_File_text;
    public static String EndevorSourceFilePage_DestinationProject_lbl;
    public static String EndevorSourceFilePage_ElemNameAsMember_warn;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
