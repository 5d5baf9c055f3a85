/*
 * Runs a LIST call at one element's location and converts each reply row into the caller's result
 * class. With data BAS, each row becomes an Element of the element's project. Otherwise each row
 * becomes an ElementChangeLvl of that element, flagged as a component level for COMP. The list is
 * replaced only when every row converts, so a failure leaves it empty.
 */
package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.ListElementActionOptions;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorException;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.ElementChangeLvl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** LIST at an element's location: elements (data BAS) or its levels (ELE, or COMP for the component list) */
public class ListElementsJob<T> extends Job {
    private final BaseElement element;
    private final ListElementActionOptions options;
    private final Class<T> resultClass;
    private volatile List<T> elemList = new ArrayList<T>();

    public ListElementsJob(BaseElement element, ListElementActionOptions options, boolean unused,
            Class<T> resultClass) {
        super("List " + element.getName());
        this.element = element;
        this.options = options;
        this.resultClass = resultClass;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        elemList = new ArrayList<T>();
        Element elm = element.getElement();
        // Upper-casing lets "bas" or "comp" in the options select the same branch as the
        // upper-case values.
        String data = options.getData().toUpperCase();
        Map<String, String> params = elm.getLocationParams();
        params.put("data", data);
        params.put("search", options.isSearch() ? "Y" : "N");
        // A null CCID is allowed here: Connection.call skips null values, so the server then gets
        // no ccid filter.
        params.put("ccid", options.getWhereCcidChange());
        try {
            List<T> list = new ArrayList<T>();
            for (String row : Connection.rows(elm.getProject().getConnectionObject().call("LIST", params, null))) {
                list.add(resultClass.cast(data.equals("BAS") ? new Element(elm.getProject(), row)
                        : new ElementChangeLvl(elm, row, data.equals("COMP"))));
            }
            elemList = list;
            return Status.OK_STATUS;
        } catch (EndevorException | ClassCastException e) {
            return new Status(IStatus.ERROR, "com.ca.endevor", e.getMessage(), e.getCause());
        }
    }

    /** The rows; empty before the run and after a failure */
    public List<T> getElemList() { return elemList; }
}
