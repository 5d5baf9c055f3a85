package com.ca.endevor.model.ese;

import com.ca.endevor.model.Connection;

/** A data set member; getName() is the member */
public class ESEDsname extends ESEDirectory {
    private final String dsname;

    public ESEDsname(Connection repo, String dsname, String member, String footprint) {
        super(repo, member, false, footprint);
        this.dsname = dsname;
    }

    public String getDsname() { return dsname; }
}
