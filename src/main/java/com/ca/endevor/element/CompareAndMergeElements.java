/*
 * Compares, and where asked merges, a list of elements against another version of each, using
 * Eclipse compare and team merge support. run walks the list and sends each element either to
 * compareLocal, which checks a local working file against its remote copy, or to compareOutOfSync,
 * which checks a project element against its next occurrence up the map. Each path may ask the
 * user for a merge choice, looks for a common ancestor change level and retrieves the versions
 * into temporary files through blocking jobs. It then either runs performAutoMerge (a three-way
 * text merge written into the local resource) or opens a compare editor on the UI thread. The
 * mergeType field is shared across the whole list, so a choice made in a dialog stays in force for
 * every later element.
 */
package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.actionopts.ListElementActionOptions;
import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.ListElementsJob;
import com.ca.endevor.jobs.elements.RetrieveElementJob;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.actions.MarkAsMergedAction;
import com.ca.endevor.ui.dialogs.CommonAncestorsDialog;
import com.ca.endevor.ui.dialogs.DialogResult;
import com.ca.endevor.ui.dialogs.ElementLocationInfoDialog;
import com.ca.endevor.ui.dialogs.MergeChoicesDialog;
import com.ca.endevor.ui.editors.EndevorCompareInput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.mapping.DelegatingStorageMerger;
import org.eclipse.team.core.mapping.IStorageMerger;

/**
 * Compare/Merge elements using UI
 */
public class CompareAndMergeElements implements IRunnableWithProgress {
    /** Compare local element identifier */
    public static final int COMPARE_TYPE_LOCAL = 0;
    /** Compare out-of-sync element identifier */
    public static final int COMPARE_TYPE_OUTOFSYNC = 1;

    /** CCID used for merge adds */
    public static final String MERGE_CCID = "EP#MERGE"; //$NON-NLS-1$

    /** Fixed encoding for auto-merge that is applied on temporary files */
    public static final String AUTO_MERGE_ENCODING = "UTF-8"; //$NON-NLS-1$
    
    /**
     * Entries that are not Element instances are skipped by run; a null list makes run return at
     * once.
     */
    private List<EndevorModelEntity> elementList;
    /**
     * Chooses the path in run; any value other than the two constants leaves the element
     * untouched, though it still counts one unit of work.
     */
    private int compareType;
    /**
     * When set, the user is asked for a merge choice before each element is processed, where its
     * state calls for it.
     */
    private boolean preMergeCheck;
    /**
     * Starts as the constructor value and is overwritten by each merge-choice dialog's return
     * code, so that value also applies to the following elements.
     */
    private int mergeType;

    /**
     * Compare/Merge job for multiple elements
     *
     * @param listElements
     *            list of elements to compare
     * @param compareType
     *            local vs out of sync
     * @param preMergeCheck
     *            if set will ask what kind of merge user wants to perform
     *            before merging
     * @param mergeType
     *            the merge type used when no merge choice is asked
     */
    public CompareAndMergeElements(List<EndevorModelEntity> listElements, int compareType, boolean preMergeCheck,
            int mergeType) {
        this.elementList = listElements;
        this.compareType = compareType;
        this.preMergeCheck = preMergeCheck;
        this.mergeType = mergeType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse
     * .core.runtime.IProgressMonitor)
     */
    @Override
    public final void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // A null list returns before beginTask, so the monitor is never started.
        if (elementList == null) {
            return;
        }
        // Total work equals the list size, but entries that are not Element instances report no
        // work.
        monitor.beginTask(Messages.CompareElements, elementList.size());
        Iterator<?> it = elementList.iterator();
        // Cancellation is checked only between elements; an element already in progress runs to
        // the end.
        while (it.hasNext() && !monitor.isCanceled()) {
            Object obj = it.next();
            if (obj instanceof Element) {
                Element elm = (Element) obj;
                switch (compareType) {
                case COMPARE_TYPE_LOCAL:
                    compareLocal(elm, monitor);
                    break;
                case COMPARE_TYPE_OUTOFSYNC:
                    compareOutOfSync(elm, monitor);
                    break;
                default:
                    break;
                }
                // One unit per Element, whatever compareType is.
                monitor.worked(1);
            }
        }
    }

    /**
     * Compare local element with remote occurrence
     * 
     * @param pElm
     *            project element
     * @param monitor
     *            the monitor
     */
    private void compareLocal(final Element pElm, IProgressMonitor monitor) {
        Project prj = pElm.getProject();
        // Looks up the local file and its listing mapper entry; without an entry there is nothing
        // to compare against, so the element is logged and skipped.
        Map.Entry<IFile, ListingMapperEntry> hmEntry = TempFileManager.getInstance().getHashMapEntry(
                1, pElm, prj);
        if (hmEntry == null) {
            UIPlugin.logError(MessageFormat.format(
                    "Compare and Merge of Local Element {0} has failed!\n" + "Message: " //$NON-NLS-2$
                            + "Missing Listing mapper entry for Local Element!", //$NON-NLS-1$
                    new Object[] { pElm.getFullName() }));
            return;
        }
        final IFile localResource = hmEntry.getKey();
        final ListingMapperEntry entry = hmEntry.getValue();
        // The choice dialog is shown only for entries flagged as not synchronized; otherwise the
        // current mergeType is kept.
        if (this.preMergeCheck && entry.getFileStatus().contains(StatusFlag.NOT_SYNCHRONIZED)) {
            // syncExec blocks this worker thread until the dialog closes, so mergeType is already
            // set when it is tested below.
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    MergeChoicesDialog mergeDialog = new MergeChoicesDialog(Display.getDefault().getActiveShell(),
                            entry, true);
                    mergeType = mergeDialog.open();
                }
            });
            // Return code 2 ends handling of this element before anything is retrieved.
            if (mergeType == 2) {
                return;
            }
        }
        // A null result means no usable ancestor, and the comparison falls back to two-way.
        ElementChangeLvl changeLvl = findCommonAncestorLocal(entry);
        File ancFile = null;
        if (changeLvl != null) {
            RetrieveActionOptions raOptions = new RetrieveActionOptions();
            // The ancestor is fetched without signing the element out.
            raOptions.setNoSignout(true);
            // The monitor is restarted with three steps when an ancestor is retrieved and two
            // steps otherwise.
            monitor.beginTask(Messages.CompareElements, 3);
            monitor.subTask(MessageFormat.format("Retrieve ancestor of {0} ...", //$NON-NLS-1$
                    new Object[] { changeLvl.getName() }));
            RetrieveElementJob ancJob = new RetrieveElementJob(prj.getConnectionObject(), changeLvl, raOptions);
            // The job is blocking, so the stream can be read straight after it.
            EndevorPluginJobManager.getInstance().scheduleBlocking(ancJob);
            InputStream contents = ancJob.getStream();
            try {
                // With a null suffix, createTempFile names the file with ".tmp". An IOException
                // here clears ancFile, and the code continues as a two-way comparison.
                ancFile = File.createTempFile("ancestor", null); //$NON-NLS-1$
                FileUtils.saveFile(contents, ancFile);
            } catch (IOException e) {
                UIPlugin.logError(
                        MessageFormat.format("Retrieve of ancestor for Local Element {0} has failed! Reverting "
                                + "to two-way merge.\nMessage: {1}", //$NON-NLS-1$
                                new Object[] { pElm.getFullName(), e.getMessage() }), e);
                ancFile = null;
            }
            monitor.worked(1);
        } else {
            monitor.beginTask(Messages.CompareElements, 2);
        }
        RetrieveAndOpenElements rr = new RetrieveAndOpenElements(RetrieveAndOpenElements.MODE_COMPARE);
        // The type extension is used only for the progress message. A missing type leaves typeExt
        // null, and MessageFormat prints it as "null", for example "PROG.null".
        Type type = prj.getType(pElm.getTypeName(), pElm.getStage().getName(), 0);
        String typeExt = null;
        if (type != null) {
            typeExt = prj.getTypeExtension(type);
        }
        String elementFileName = MessageFormat.format("{0}.{1}", //$NON-NLS-1$
                new Object[] { pElm.getName(), typeExt });
        monitor.subTask(MessageFormat.format("Retrieve Remote Element {0} ....", //$NON-NLS-1$
                new Object[] { elementFileName }));
        // In compare mode the remote copy's path is kept by rr; a null or empty path means the
        // retrieve produced nothing, and the element is dropped without a message.
        rr.retrieveElement(pElm, null, monitor, false);
        if (rr.getRemoteCompareFilePath() == null || rr.getRemoteCompareFilePath().isEmpty()) {
            return;
        }
        String ancFilePath = null;
        if (ancFile != null) {
            ancFilePath = ancFile.getAbsolutePath();
        }
        // Only merge type 4 with an ancestor file auto-merges here. Every other case, including
        // type 3, goes straight to the compare editor.
        if (this.mergeType == 4 && ancFile != null) {
            // perform automatic merge
            IStatus mergeStatus = performAutoMerge(localResource, rr.getRemoteCompareFilePath(), ancFilePath);
            // OK marks the entry as merged against the remote file and stops. CONFLICT falls
            // through to the editor so the user can resolve it. Any other code is logged and the
            // element is skipped.
            if (mergeStatus.getCode() == IStorageMerger.OK) {
                // mark local element as merged
                MarkAsMergedAction.markAsMerged(entry, rr.getRemoteCompareFile());
                return;
            } else if (mergeStatus.getCode() != IStorageMerger.CONFLICT) {
                // exception
                UIPlugin.logError(
                        MessageFormat.format("Auto-Merge of element {0} has failed!\nMessage: {1}", //$NON-NLS-1$
                                new Object[] { localResource.getName(), mergeStatus.getMessage() }),
                        mergeStatus.getException());
                return;
            }
        }

        // open compare editor
        final String ancFilePathFin = ancFilePath;
        // The editor must be opened on the UI thread. The temporary ancestor file is passed on to
        // the compare input and is not deleted here.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                EndevorCompareInput input = new EndevorCompareInput(localResource, rr.getRemoteCompareFilePath(),
                        entry, ancFilePathFin, changeLvl);
                CompareUI.openCompareEditor(input);
            }
        });

    }

    /**
     * Compare out-of-sync element (project element signed out, a new occurrence
     * of that element on the map)
     * 
     * @param projectElement
     *            project element
     * @param monitor
     *            the monitor
     */
    private void compareOutOfSync(final Element projectElement, IProgressMonitor monitor) {
        // The occurrence of the element further up the map, which is compared against the project
        // element.
        final Element elementUpMap = projectElement.getOutOfSyncElement();
        if (this.preMergeCheck) {
            // A merge already recorded for this out-of-sync occurrence (see wasMerged) is reported
            // in a dialog, and the element is skipped.
            if (wasMerged(projectElement)) {
                // inform user that the element was already merged
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        String title = Messages.CompareAndMergeElements_OutOfSyncMergedTitle;
                        String message = Messages.bind(Messages.CompareAndMergeElements_OutOfSyncMergedMessage,
                                projectElement.getFullName());
                        ElementLocationInfoDialog dialog = new ElementLocationInfoDialog(
                                Display.getDefault().getActiveShell(), elementUpMap, title, message, true);
                        dialog.open();
                    }
                });
                return;
            }
            // if out-of-sync checks for the merges which are performed since
            // last synchronization. If there *are no* merges then show merge
            // choices dialog
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    MergeChoicesDialog mergeDialog = new MergeChoicesDialog(Display.getDefault().getActiveShell(),
                            projectElement, true, false);
                    mergeType = mergeDialog.open();
                }
            });
            // Return code 2 stops this element, as in compareLocal.
            if (mergeType == 2) {
                return;
            }
        }
        Project prj = projectElement.getProject();
        // May block on a dialog when several ancestors qualify.
        ElementChangeLvl ancChangeLvl = findCommonAncestor(projectElement);

        // The same no-signout options serve both the ancestor retrieve and the up-map retrieve.
        RetrieveActionOptions raOptions = new RetrieveActionOptions();
        raOptions.setNoSignout(true);
        File ancFile = null;
        if (ancChangeLvl != null) {
            monitor.beginTask(Messages.CompareElements, 3);
            monitor.subTask(MessageFormat.format("Retrieve ancestor of {0} ...", //$NON-NLS-1$
                    new Object[] { ancChangeLvl.getName() }));
            RetrieveElementJob ancJob = new RetrieveElementJob(prj.getConnectionObject(), ancChangeLvl, raOptions);
            EndevorPluginJobManager.getInstance().scheduleBlocking(ancJob);
            InputStream contentsAnc = ancJob.getStream();
            // A failure while saving the ancestor only drops the ancestor, leaving a two-way
            // comparison.
            try {
                ancFile = File.createTempFile("ancestor", null); //$NON-NLS-1$
                FileUtils.saveFile(contentsAnc, ancFile);
            } catch (IOException e) {
                UIPlugin.logError(MessageFormat.format("Retrieve of ancestor for element {0} has failed! Reverting "
                        + "to two-way merge.\nMessage: {1}", //$NON-NLS-1$
                        new Object[] { projectElement.getFullName(), e.getMessage() }), e);
                ancFile = null;
            }
            monitor.worked(1);
        } else {
            monitor.beginTask(Messages.CompareElements, 2);
        }
        // retrieve remote occurrence on map
        monitor.subTask(MessageFormat.format("Retrieve next occurrence of {0} on map ...", //$NON-NLS-1$
                new Object[] { elementUpMap.getFullName() }));
        RetrieveElementJob upMapJob = new RetrieveElementJob(prj.getConnectionObject(), elementUpMap, raOptions);
        EndevorPluginJobManager.getInstance().scheduleBlocking(upMapJob);
        InputStream contentsMap = upMapJob.getStream();
        File upMapFile = null;
        // Without the up-map copy there is nothing to compare against, so a failure here ends the
        // element, unlike the ancestor case.
        try {
            upMapFile = File.createTempFile("upmap", null); //$NON-NLS-1$
            FileUtils.saveFile(contentsMap, upMapFile);
        } catch (IOException e) {
            UIPlugin.logError(MessageFormat.format("Retrieve of next occurrence of {0} on map has failed!\nMessage: {1}", //$NON-NLS-1$
                    new Object[] { elementUpMap.getFullName(), e.getMessage() }), e);
            return;
        }
        monitor.worked(1);
        // fetch element locally
        monitor.subTask(MessageFormat.format("Fetch/Retrieve project element {0} ...", //$NON-NLS-1$
                new Object[] { projectElement.getFullName() }));
        // An existing local file for the element is reused; only when there is none is the element
        // retrieved as a copy.
        IFile localResource = TempFileManager.getInstance().getFile(1, projectElement,
                prj);
        if (localResource == null) {
            RetrieveAndOpenElements rr = new RetrieveAndOpenElements(RetrieveAndOpenElements.MODE_COPY);
            localResource = rr.retrieveElement(projectElement, null, monitor, false);
        }
        monitor.worked(1);
        // Final copies of the paths are needed for capture by the editor Runnable.
        final String upMapFilePath = upMapFile.getAbsolutePath();
        final String ancFilePath = ancFile != null ? ancFile.getAbsolutePath() : null;

        IFile localResFinal = localResource;
        // Types 3 and 4 both auto-merge here, but only when an ancestor file exists; without one,
        // control goes to the compare editor.
        if (this.mergeType == 4
                || this.mergeType == 3) {
            // perform automatic merge
            if (ancFile == null) {
                // skip this if ancestor not found or not retrieved
            } else {
                IStatus mergeStatus = performAutoMerge(localResFinal, upMapFilePath, ancFilePath);
                // The temporary copies are deleted unless there is a conflict; on a conflict they
                // stay, because the compare editor opened below reads them.
                if (mergeStatus.getCode() != IStorageMerger.CONFLICT) {
                    // no compare editor takes over the temporary copies
                    upMapFile.delete();
                    ancFile.delete();
                }
                // On a clean merge the local resource already holds the result. Type 3 also adds
                // the element under the merge CCID, which is what wasMerged later detects; type 4
                // only updates the local file.
                if (mergeStatus.getCode() == IStorageMerger.OK) {
                    // add merged element with merge CCID
                    if (this.mergeType == 3) {
                        performMergeAdd(projectElement, elementUpMap);
                    }
                    return;
                } else if (mergeStatus.getCode() != IStorageMerger.CONFLICT) {
                    // exception
                    UIPlugin.logError(
                            MessageFormat.format(
                                    "Auto-Merge of element {0} has failed!\nMessage: {1}", //$NON-NLS-1$
                                    new Object[] { localResFinal.getName(), mergeStatus.getMessage() }),
                            mergeStatus.getException());
                    return;
                }
            }
        }
        // open compare editor
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                EndevorCompareInput input = new EndevorCompareInput(localResFinal, projectElement, upMapFilePath,
                        elementUpMap, ancFilePath, ancFilePath != null ? ancChangeLvl : null);
                CompareUI.openCompareEditor(input);
            }
        });
    }

    /**
     * Check for common ancestor on local element.<br>
     * Process retrieved element changes, one that matches collected vvll and
     * last update time will be chosen
     * 
     * @param listingEntry
     *            the entry with data for precise change lvl detection (can be
     *            <code>null</code>)
     * @return element altered by changes or <code>null</code>
     */
    private ElementChangeLvl findCommonAncestorLocal(ListingMapperEntry listingEntry) {
        //check if listing entry has data needed for element change level
        if (listingEntry == null) {
            // A null entry gives null, which callers treat as no ancestor.
            return null;
        }

        // list element changes locally project element
        Element pElm = listingEntry.getElement();
        // Lists the element's change levels without search, with data option "ELE".
        ListElementActionOptions listOptions = new ListElementActionOptions();
        listOptions.setData("ELE"); //$NON-NLS-1$
        listOptions.setSearch(false);
        ListElementsJob<ElementChangeLvl> changesJob = new ListElementsJob<ElementChangeLvl>(pElm, listOptions, true,
                ElementChangeLvl.class);
        // Blocking, so getElemList is filled when read.
        EndevorPluginJobManager.getInstance().scheduleBlocking(changesJob);
        
        List<ElementChangeLvl> changes = changesJob.getElemList();
        String elmVvll = listingEntry.getElementVer();
        String elmLLDate = listingEntry.getLastLevelTime();
        // If the first listed change already has the local version, for example both "0103", the
        // element has not changed remotely and no ancestor is needed.
        if (changes.size() > 0) {
            ElementChangeLvl changeLvl = changes.get(0);
            if (elmVvll.equals(changeLvl.getBean().getElmVVLL())) {
                // element has not changed
                return null;
            }
        }
        // Otherwise the first change whose change VVLL and last-level date both equal the entry's
        // is the ancestor; with no such match the result is null.
        for (ElementChangeLvl changeLvl : changes) {
            if (elmVvll.equals(changeLvl.getChangeVvll()) && elmLLDate.equals(changeLvl.getElmLastLLDate())) {
                return changeLvl;
            }
        }
        return null;
    }

    /**
     * Check for common ancestor for project element
     * 
     * @param projectElement
     *            the project element
     * @return most likely candidate for common ancestor, if none found,
     *         <code>null</code>
     */
    private ElementChangeLvl findCommonAncestor(Element projectElement) {
        // finds element that is higher in the map out-of-sync and is an older
        // version of project element
        Element elementUpMap = projectElement.getOutOfSyncElement();
        // list element changes for out-of-sync element
        ListElementActionOptions listOptions = new ListElementActionOptions();
        listOptions.setData("ELE"); //$NON-NLS-1$
        // Unlike the local variant, the listing runs with search enabled against the out-of-sync
        // occurrence.
        listOptions.setSearch(true);
        final ListElementsJob<ElementChangeLvl> changesJob = new ListElementsJob<ElementChangeLvl>(elementUpMap,
                listOptions, true, ElementChangeLvl.class);
        EndevorPluginJobManager.getInstance().scheduleBlocking(changesJob);
        
        List<ElementChangeLvl> changeElms = changesJob.getElemList();
        final List<ElementChangeLvl> ancestorList = new ArrayList<ElementChangeLvl>();
        // The project element's base version and date identify the level it was taken from.
        String elmVvll = projectElement.getBaseVVLL();
        String elmLLDate = projectElement.getBaseDate();
        // An exact VVLL and date match is returned at once. Otherwise changes with a numerically
        // lower VVLL are kept as candidates: for base "0105" with changes "0103" and "0101", both
        // are kept. Both values must parse as integers, or NumberFormatException is thrown.
        for (ElementChangeLvl changeElm : changeElms) {
            if (elmVvll.equals(changeElm.getChangeVvll()) && elmLLDate.equals(changeElm.getElmLastLLDate())) {
                return changeElm;
            } else if (Integer.parseInt(elmVvll) > Integer.parseInt(changeElm.getChangeVvll())) {
                // base versions are older
                ancestorList.add(changeElm);
            }
        }
        // One candidate is taken directly, none gives null, and several are left for the user to
        // pick from.
        if (ancestorList.size() == 1) {
            return ancestorList.get(0);
        } else if (ancestorList.isEmpty()) {
            return null;
        } else {
            // multiple possible ancestors
            final DialogResult<ElementChangeLvl> dialogResult = new DialogResult<ElementChangeLvl>();
            // The selection is stored only when the dialog was not cancelled; after a cancel the
            // result is left unset.
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    CommonAncestorsDialog cad = new CommonAncestorsDialog(Display.getDefault().getActiveShell(),
                            projectElement, elementUpMap, ancestorList);
                    dialogResult.setReturnCode(cad.open());
                    if (dialogResult.getReturnCode() != Dialog.CANCEL) {
                        dialogResult.setDialogResult(cad.getSelectedAncestor());
                    }
                }
            });
            return dialogResult.getDialogResult();
        }
    }
    
    /**
     * Check if element was already merged
     * @param element
     *            the project element with an out-of-sync occurrence
     * @return true if element was merged
     */
    public static boolean wasMerged(Element element) {
        ListElementActionOptions options = new ListElementActionOptions();
        options.setData("ELE"); //$NON-NLS-1$
        options.setSearch(false);
        // Limits the listing to changes made under MERGE_CCID.
        options.setWhereCcidChange(CompareAndMergeElements.MERGE_CCID);
        ListElementsJob<ElementChangeLvl> listElementsJob = new ListElementsJob<ElementChangeLvl>(element, options, false, ElementChangeLvl.class);
        EndevorPluginJobManager.getInstance().scheduleBlocking(listElementsJob);
        
        // The merge is identified by the out-of-sync occurrence's version and last-level date.
        String mergeVvll = element.getOutOfSyncElement().getVvll();
        String mergeDateTime = element.getOutOfSyncElement().getElmLastLLDate();
        // For VVLL "0102" and date "D" this builds "MERGED:0102|D".
        String searchMergeComment = MessageFormat.format("MERGED:{0}|{1}", new Object[] {mergeVvll, mergeDateTime}); //$NON-NLS-1$
        
        // A change counts only if its comment equals that string exactly (the comparison is
        // case-sensitive); changes with a null comment are skipped.
        for (ElementChangeLvl change : listElementsJob.getElemList()) {
            if (change.getBean().getComment() != null && change.getBean().getComment().equals(searchMergeComment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Perform add element with predefined CCID (EP#MERGE) and comment
     * 
     * @param elm
     *            element file local
     * @param elmForMerge
     *            out-of-sync element
     */
    public static void performMergeAdd(BaseElement elm, BaseElement elmForMerge) {
        AddElements addElements = new AddElements(null, 4);
        // The comment records which out-of-sync occurrence was merged, for example "Merged:0102|D"
        // for VVLL "0102" and date "D".
        addElements.setDefaultCcidAndComment(MERGE_CCID,
                MessageFormat.format("Merged:{0}|{1}", //$NON-NLS-1$
                        new Object[] { elmForMerge.getVvll(), elmForMerge.getElmLastLLDate() }));
        // Adds the local element itself, which at this point holds the auto-merged content.
        addElements.addElement(elm, null);
    }
    
    /**
     * Perform auto merge of elements from temporary files and apply the result
     * on local resource
     * 
     * @param localResource
     *            local resource
     * @param upMapFilePath
     *            file path for remote occurrence on map
     * @param ancFilePath
     *            file path for ancestor (optional)
     * @return status object
     */
    private IStatus performAutoMerge(IFile localResource, String upMapFilePath, String ancFilePath) {
        // Stays OK only if the merge runs without throwing.
        IStatus mergeStatus = Status.OK_STATUS;
        // A delegating text merger, which fits the text-only copy step below.
        IStorageMerger merger = DelegatingStorageMerger.createTextMerger();

        File mergeResultFile = null;
        OutputStream fos = null;
        try {
            // The result goes to a temporary file first and is copied into the resource only on
            // OK, so a conflict or error leaves the local resource unchanged.
            mergeResultFile = FileUtils.createTempFile(""); //$NON-NLS-1$
            fos = new FileOutputStream(mergeResultFile);

            LocalFileStorage upMapStorage = new LocalFileStorage(upMapFilePath);
            // Callers pass a non-null ancestor path, so this is always a three-way merge.
            LocalFileStorage ancFileStorage = new LocalFileStorage(ancFilePath);

            // Argument order is ancestor, target, then other: the local resource is the target,
            // the up-map copy is the other side, and the output is written in the fixed UTF-8
            // encoding.
            mergeStatus = merger.merge(fos, AUTO_MERGE_ENCODING, ancFileStorage, localResource, upMapStorage, null);
            // The stream is flushed and closed so the result file is complete before it is copied.
            fos.flush();
            fos.close();

            // for text files only!
            if (mergeStatus.getCode() == IStorageMerger.OK) {
                FileUtils.copyToResource(mergeResultFile, localResource, false);
            }
        } catch (Exception e) {
            UIPlugin.logError(
                    MessageFormat.format(
                            "Auto-Merge of element {0} has failed!", //$NON-NLS-1$
                            new Object[] { localResource.getName() }), e);
            mergeStatus = new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, IStorageMerger.INTERNAL_ERROR, e.getMessage(), e);
        } finally {
            // closeQuietly accepts the already closed or null stream; the temporary result file is
            // deleted on every path.
            IOUtils.closeQuietly(fos);
            if (mergeResultFile != null) {
                mergeResultFile.delete();
            }
        }
        return mergeStatus;
    }
}
