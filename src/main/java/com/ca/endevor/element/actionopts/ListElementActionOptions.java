package com.ca.endevor.element.actionopts;

/** Options of a list: data BAS, ELE or COMP; search up the map; only levels of a CCID */
public class ListElementActionOptions {
    private String data = "BAS";
    private boolean search;
    private String whereCcidChange;

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public boolean isSearch() { return search; }
    public void setSearch(boolean search) { this.search = search; }
    public String getWhereCcidChange() { return whereCcidChange; }
    public void setWhereCcidChange(String ccid) { this.whereCcidChange = ccid; }
}
