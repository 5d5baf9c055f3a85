/*
 * Activator of the bundle. start stores the instance in a static field, and every static logError
 * call reads that field through getDefault, so logging relies on the plug-in having been started.
 * Images are made on first request from icons/ and kept in the plug-in's image registry by path.
 * Resource strings come from the UIPluginResources bundle, which is loaded once when the class
 * loads, and a missing key falls back to the key itself.
 */
package com.ca.endevor.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: shared images from icons/, the resource strings and the error log.
 */
public class UIPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.ca.endevor"; //$NON-NLS-1$

    private static UIPlugin plugin;

    /**
     * ResourceBundle.getBundle throws MissingResourceException during class initialization if the
     * bundle cannot be found.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("com.ca.endevor.ui.UIPluginResources"); //$NON-NLS-1$

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before the superclass stops, so getDefault returns null from here on.
        plugin = null;
        super.stop(context);
    }

    public static UIPlugin getDefault() {
        return plugin;
    }

    public static void logError(Throwable e) {
        // Uses the exception's own message, which can be null.
        logError(e.getMessage(), e);
    }

    public static void logError(String message) {
        logError(message, null);
    }

    public static void logError(String message, Throwable e) {
        // Every message goes to the platform log at ERROR severity under PLUGIN_ID.
        getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }

    /** Image from icons/, kept in the plug-in's image registry */
    public Image getImage(String path) {
        Image image = getImageRegistry().get(path);
        if (image == null) {
            // The registry keeps the descriptor, and the following get creates the image from it.
            // The registry owns that image, so callers must not dispose it.
            getImageRegistry().put(path, getImageDescriptor(path));
            image = getImageRegistry().get(path);
        }
        return image;
    }

    public ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + path); //$NON-NLS-1$
    }

    /** The resource string of the key, or the key itself when there is none */
    public static String getResourceString(String key) {
        try {
            return RESOURCES.getString(key);
        } catch (MissingResourceException e) {
            // For example, a missing key "x" yields "x", so labels never come out empty because of
            // a missing entry.
            return key;
        }
    }

    /**
     * Takes no arguments to substitute, so it is the plain lookup.
     */
    public static String bind(String key) {
        return getResourceString(key);
    }
}
