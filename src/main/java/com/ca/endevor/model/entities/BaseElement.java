package com.ca.endevor.model.entities;

import com.ca.endevor.model.EndevorException;

/** An element or one level of it: name, level (vvll) and the date of that level */
public abstract class BaseElement implements EndevorModelEntity {
    private final String name;
    private final String vvll;
    private final String lastLLDate;

    protected BaseElement(String name, String vvll, String lastLLDate) {
        this.name = name;
        this.vvll = vvll;
        this.lastLLDate = lastLLDate;
    }

    public String getName() { return name; }
    public String getVvll() { return vvll; }
    public String getElmLastLLDate() { return lastLLDate; }

    /** The element itself, or the element a level belongs to */
    public abstract Element getElement();

    /** The tab-separated fields of a reply row, at least count of them */
    protected static String[] fields(String row, int count) throws EndevorException {
        String[] f = row.split("\t", -1);
        if (f.length < count) {
            throw new EndevorException("Unexpected reply row from the repository: " + row, null);
        }
        return f;
    }
}
