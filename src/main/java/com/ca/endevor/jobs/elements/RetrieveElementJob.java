/*
 * Runs a RETRIEVE call for an element or for one of its levels and keeps the reply as an in-memory
 * UTF-8 stream, for the caller to read after the job ends. The location parameters come from the
 * underlying element. A level also sends its vvll and, when it is a component level, a comp flag.
 */
package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorException;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.ElementChangeLvl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** Retrieves the content of an element (its newest level) or of one level of it */
public class RetrieveElementJob extends Job {
    private final Connection connection;
    private final BaseElement element;
    private final RetrieveActionOptions options;
    private volatile InputStream stream;

    public RetrieveElementJob(Connection connection, BaseElement element, RetrieveActionOptions options) {
        super("Retrieve " + element.getName());
        this.connection = connection;
        this.element = element;
        this.options = options;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        stream = null;
        Map<String, String> params = element.getElement().getLocationParams();
        // Signout is requested unless options are given and ask for none, so null options mean the
        // element is signed out.
        params.put("signout", options != null && options.isNoSignout() ? "N" : "Y");
        if (element instanceof ElementChangeLvl) {
            params.put("level", element.getVvll());
            // For non-component levels the null value makes Connection.call leave the comp
            // parameter out entirely.
            params.put("comp", ((ElementChangeLvl) element).isComponent() ? "Y" : null);
        }
        try {
            String content = connection.call("RETRIEVE", params, null);
            stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            return Status.OK_STATUS;
        } catch (EndevorException e) {
            return new Status(IStatus.ERROR, "com.ca.endevor", e.getMessage(), e.getCause());
        }
    }

    /** The content; null before the run and after a failure */
    public InputStream getStream() { return stream; }
}
