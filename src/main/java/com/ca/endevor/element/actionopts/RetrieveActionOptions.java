package com.ca.endevor.element.actionopts;

/** Options of a retrieve: with noSignout the element is not signed out to the user */
public class RetrieveActionOptions {
    private boolean noSignout;

    public boolean isNoSignout() { return noSignout; }
    public void setNoSignout(boolean noSignout) { this.noSignout = noSignout; }
}
