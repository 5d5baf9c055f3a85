/*
 * Runs as an Eclipse job that asks the repository server for the DIR listing of one path and turns
 * each reply row into a directory entry. A path recognized as a data set name yields data set
 * members; any other path yields USS entries. Callers read the result through getDirectoryList
 * after the job has finished.
 */
package com.ca.endevor.jobs;

import com.ca.endevor.core.utils.WSUtils;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorException;
import com.ca.endevor.model.ese.ESEDirectory;
import com.ca.endevor.model.ese.ESEDsname;
import com.ca.endevor.model.ese.ESEUSSPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** Lists the members of a data set or the entries of a USS directory */
public class ListDirectoryJob extends Job {
    private final Connection repo;
    private final String path;
    private volatile List<ESEDirectory> directoryList;

    public ListDirectoryJob(Connection repo, String path, boolean unused) {
        super("List " + path);
        this.repo = repo;
        this.path = path;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // Cleared first, so a rerun that fails leaves null instead of the previous listing.
        directoryList = null;
        try {
            List<ESEDirectory> list = new ArrayList<ESEDirectory>();
            boolean dsn = WSUtils.isDirectoryNameDSN(path);
            // rows: NAME F|M FOOTPRINT
            for (String row : Connection.rows(repo.call("DIR", Map.of("path", path), null))) {
                String[] f = row.split("\t", -1);
                // For example, the row "MEMA\tM\tFP" under a data set gives member MEMA with
                // footprint FP under the upper-cased path. A USS row whose second column is F is
                // flagged true; any other or missing column gives false. The -1 split limit keeps
                // trailing empty columns.
                list.add(dsn ? new ESEDsname(repo, path.toUpperCase(), f[0], f.length > 2 ? f[2] : null)
                        : new ESEUSSPath(repo, path, f[0], f.length > 1 && f[1].equals("F")));
            }
            directoryList = list;
            return Status.OK_STATUS;
        } catch (EndevorException e) {
            return new Status(IStatus.ERROR, "com.ca.endevor", e.getMessage(), e.getCause());
        }
    }

    /** The entries; null before the run and after a failure */
    public List<ESEDirectory> getDirectoryList() { return directoryList; }
}
