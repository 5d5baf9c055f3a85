package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * What is known of a local copy: the element it was taken from, the level and date taken, the hash
 * of its content when taken, and its statuses.
 */
public class ListingMapperEntry {

    private Element element;
    private final Project project;
    private final IFile file;
    private String elementVer;
    private String lastLevelTime;
    private Integer hashCode;
    private boolean unsourced;
    private final Set<StatusFlag> fileStatus = EnumSet.noneOf(StatusFlag.class);

    public ListingMapperEntry(Element element, Project project, IFile file, boolean unsourced) {
        this.element = element;
        this.project = project;
        this.file = file;
        this.unsourced = unsourced;
        elementVer = element.getVvll();
        lastLevelTime = element.getElmLastLLDate();
    }

    public Set<StatusFlag> getFileStatus() {
        return fileStatus;
    }

    public boolean isUnsourced() {
        return unsourced;
    }

    public void setUnsourced(boolean unsourced) {
        this.unsourced = unsourced;
    }

    public Element getElement() {
        return element;
    }

    public String getElementVer() {
        return elementVer;
    }

    public void setElementVer(String elementVer) {
        this.elementVer = elementVer;
    }

    public String getLastLevelTime() {
        return lastLevelTime;
    }

    public void setLastLevelTime(String lastLevelTime) {
        this.lastLevelTime = lastLevelTime;
    }

    public void setHashCode(Integer hashCode) {
        this.hashCode = hashCode;
    }

    public IProject getProject() {
        return project;
    }

    public String getProjectName() {
        return project.getName();
    }

    /**
     * Takes the project's current remote element and recomputes the statuses: FILE_CHANGED when
     * the content's hash differs from the one taken, NOT_SYNCHRONIZED when the remote level or
     * date differs from the one taken.
     */
    public void updateIfSynchronized() {
        Element remote = project.getElement(element.getTypeName(), element.getName());
        if (remote != null) {
            element = remote;
        }
        fileStatus.clear();
        try {
            if (hashCode == null || !hashCode.equals(FileUtils.getFileHashCode(file.getLocation().toFile()))) {
                fileStatus.add(StatusFlag.FILE_CHANGED);
            }
        } catch (IOException e) {
            UIPlugin.logError(e);
        }
        if (!unsourced && (!element.getVvll().equals(elementVer) || !element.getElmLastLLDate().equals(lastLevelTime))) {
            fileStatus.add(StatusFlag.NOT_SYNCHRONIZED);
        }
    }
}
