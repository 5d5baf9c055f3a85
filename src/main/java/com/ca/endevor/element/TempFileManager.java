/*
 * Keeps one process-wide registry from workspace files to their ListingMapperEntry records.
 * Actions use it to find which element a local copy belongs to, and which copy belongs to a given
 * element. Every method that reads or changes the map synchronizes on the single instance. The map
 * keeps insertion order, so a lookup by element returns the earliest registered matching copy.
 */
package com.ca.endevor.element;

import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;

/**
 * Maps each local copy to its ListingMapperEntry. The kind that callers pass is 1, the copies in
 * the projects, the only kind kept.
 */
public final class TempFileManager {

    private static final TempFileManager INSTANCE = new TempFileManager();

    private final Map<IFile, ListingMapperEntry> entries = new LinkedHashMap<IFile, ListingMapperEntry>();

    private TempFileManager() {
    }

    public static TempFileManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addEntry(IFile file, ListingMapperEntry entry) {
        // Registering a file again replaces its earlier entry rather than adding a second one.
        entries.put(file, entry);
    }

    public synchronized void removeEntry(IFile file) {
        entries.remove(file);
    }

    public synchronized ListingMapperEntry getListingMapperEntry(IFile file) {
        return entries.get(file);
    }

    public synchronized List<Map.Entry<IFile, ListingMapperEntry>> getEntries() {
        // A snapshot copy, so callers can iterate while other threads add or remove entries.
        return new ArrayList<Map.Entry<IFile, ListingMapperEntry>>(entries.entrySet());
    }

    public synchronized EndevorModelEntity getElement(int kind, IFile file) {
        ListingMapperEntry entry = entries.get(file);
        return entry == null ? null : entry.getElement();
    }

    public synchronized Map.Entry<IFile, ListingMapperEntry> getHashMapEntry(int kind, Element element, Project project) {
        for (Map.Entry<IFile, ListingMapperEntry> hmEntry : entries.entrySet()) {
            ListingMapperEntry entry = hmEntry.getValue();
            // Projects are compared by identity, and type and element names case-sensitively; the
            // stage is not compared, so a copy with the same type and name from another stage also
            // matches.
            if (entry.getProject() == project && entry.getElement().getTypeName().equals(element.getTypeName())
                    && entry.getElement().getName().equals(element.getName())) {
                return hmEntry;
            }
        }
        return null;
    }

    public IFile getFile(int kind, Element element, Project project) {
        Map.Entry<IFile, ListingMapperEntry> hmEntry = getHashMapEntry(kind, element, project);
        return hmEntry == null ? null : hmEntry.getKey();
    }

    /** Recomputes the statuses of the project's local copies */
    public synchronized void updateStatuses(Project project) {
        for (ListingMapperEntry entry : entries.values()) {
            if (entry.getProject() == project) {
                entry.updateIfSynchronized();
            }
        }
    }
}
