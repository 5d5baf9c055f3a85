package com.ca.endevor.ui;

/**
 * A part that shows a viewer and takes its notifications.
 */
public interface IViewerContainer<T> {

    void update(Object updateData, boolean isInProgress);

    void doubleClickCallback(T selected);

    void selectionCallback(T selected);
}
