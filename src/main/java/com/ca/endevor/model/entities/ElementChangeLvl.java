package com.ca.endevor.model.entities;

import com.ca.endevor.model.EndevorException;

/** A level of an element or of its component list, from an ELE/COMP row: VVLL DATE USER CCID COMMENT CURVVLL */
public class ElementChangeLvl extends BaseElement {
    private final Element element;
    private final boolean component;
    private final String[] row;

    /** The level's comment and the element's newest level */
    public record Bean(String elmVVLL, String comment) {
        public String getElmVVLL() { return elmVVLL; }
        public String getComment() { return comment; }
    }

    public ElementChangeLvl(Element element, String row, boolean component) throws EndevorException {
        this(element, fields(row, 6), component);
    }

    private ElementChangeLvl(Element element, String[] f, boolean component) {
        super(element.getName(), f[0], f[1]);
        this.element = element;
        this.component = component;
        this.row = f;
    }

    @Override
    public Element getElement() { return element; }
    public boolean isComponent() { return component; }
    public String getChangeVvll() { return getVvll(); }
    public Bean getBean() { return new Bean(row[5], row[4]); }
}
