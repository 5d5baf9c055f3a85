/*
 * Marks a listing entry as merged: it copies the remote element's version and last-level date onto
 * the entry, stores the compared file's hash, then calls the entry's sync update and refreshes the
 * owning project's view. The action only holds the entry and file for the static method.
 */
package com.ca.endevor.ui.actions;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.model.Project;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class MarkAsMergedAction extends Action {

	private ListingMapperEntry le;
	private File compFile;
	
	public MarkAsMergedAction(String text, ImageDescriptor img, ListingMapperEntry selLe, File compFile) {
		super(text, img);
		this.le = selLe;
		this.compFile = compFile;
	}
	
	@Override
	public final void run() {
		markAsMerged(le, compFile);
	}
	
	/**
	 * A null entry makes this a no-op.
	 */
	public static void markAsMerged(ListingMapperEntry le, File compFile) {
		if (le != null) {
			String remoteVVLL = le.getElement().getVvll();
			String remoteUpdTime = le.getElement().getElmLastLLDate();
			le.setElementVer(remoteVVLL);
			le.setLastLevelTime(remoteUpdTime);
			
			// Calculate file hash code too
			try {
				// If hashing fails, the trace is printed and the old hash stays, while version and
				// time are still updated.
				Integer remoteHashCode = FileUtils.getFileHashCode(compFile);
				le.setHashCode(remoteHashCode);
			} catch (IOException exception) {
				exception.printStackTrace();
			}

			// Runs after version, time and hash are set, so it sees the new values.
			le.updateIfSynchronized();
			
			// refresh elements in the project view
			Project endevorProject = (Project) le.getProject();
			if (endevorProject != null) {
				endevorProject.refreshElementsInProjectView();
			}
		}
	}

}
