package com.ca.endevor.ui.dialogs;

/**
 * The return code and the chosen value of a dialog run on another thread.
 */
public class DialogResult<T> {

    private int returnCode;
    private T dialogResult;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public T getDialogResult() {
        return dialogResult;
    }

    public void setDialogResult(T dialogResult) {
        this.dialogResult = dialogResult;
    }
}
