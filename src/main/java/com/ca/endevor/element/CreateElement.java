package com.ca.endevor.element;

import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Connection;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Opens the add element wizard and performs the add.
 */
public class CreateElement implements IRunnableWithProgress {

    private final AddActionOptions options;
    private final Connection connection;

    public CreateElement(AddActionOptions options, Connection connection) {
        this.options = options;
        this.connection = connection;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        throw new UnsupportedOperationException("not yet"); //$NON-NLS-1$
    }
}
