/*
 * Carries the choices of an add from the wizard that collects them to the code that performs it.
 * The content source is a USS path and file, a data set name and member, or a local file path. The
 * options also hold the add style, whether to open the result for editing, and the destination
 * project with the new element's name, type, CCID and comment. Each field keeps the Java default
 * (null, false or zero) until a setter fills it. Nothing here checks which source fields belong
 * together.
 */
package com.ca.endevor.element.actionopts;

import com.ca.endevor.model.Project;

/** Options of an add: the source of the content (data set member, USS file or local file) and the style */
public class AddActionOptions {
    private int addStyle;
    private String fromUSSPath;
    private String fromUSSFile;
    private String fromDSN;
    private String fromMember;
    private String filePath;
    private boolean openForEdit;
    // set by the wizard: the destination and the new element
    private Project project;
    private String elementName, typeName, ccid, comment;

    public int getAddStyle() { return addStyle; }
    public void setAddStyle(int addStyle) { this.addStyle = addStyle; }
    public String getFromUSSPath() { return fromUSSPath; }
    public void setFromUSSPath(String fromUSSPath) { this.fromUSSPath = fromUSSPath; }
    public String getFromUSSFile() { return fromUSSFile; }
    public void setFromUSSFile(String fromUSSFile) { this.fromUSSFile = fromUSSFile; }
    public String getFromDSN() { return fromDSN; }
    public void setFromDSN(String fromDSN) { this.fromDSN = fromDSN; }
    public String getFromMember() { return fromMember; }
    public void setFromMember(String fromMember) { this.fromMember = fromMember; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public boolean isOpenForEdit() { return openForEdit; }
    public void setOpenForEdit(boolean openForEdit) { this.openForEdit = openForEdit; }
    public Project getProject() { return project; }
    public void setProject(Project project) { this.project = project; }
    public String getElementName() { return elementName; }
    public void setElementName(String elementName) { this.elementName = elementName; }
    public String getTypeName() { return typeName; }
    public void setTypeName(String typeName) { this.typeName = typeName; }
    public String getCcid() { return ccid; }
    public void setCcid(String ccid) { this.ccid = ccid; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}
