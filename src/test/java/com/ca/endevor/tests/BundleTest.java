/*
 * Checks that the plug-in bundle has been started in the running test platform.
 */
package com.ca.endevor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class BundleTest {

    @Test
    void bundleIsActiveInTheWorkbench() {
        assertEquals(Bundle.ACTIVE, Platform.getBundle("com.ca.endevor").getState());
    }
}
