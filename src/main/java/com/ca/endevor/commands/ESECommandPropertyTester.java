/*
 * Answers the "isFolder" expression property by asking the ESE directory entry; every other
 * property or receiver type evaluates to false.
 */
package com.ca.endevor.commands;

import com.ca.endevor.model.ese.ESEDirectory;

import org.eclipse.core.expressions.PropertyTester;

public class ESECommandPropertyTester extends PropertyTester {

    @Override
    public final boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if ("isFolder".equals(property) && receiver instanceof ESEDirectory) {
            ESEDirectory directory = (ESEDirectory) receiver;
            return directory.isFolder();
        }
        return false;
    }

}
