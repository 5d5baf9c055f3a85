package com.ca.endevor.model;

/** A failed or refused repository call; the message is the reason shown to the user */
public class EndevorException extends Exception {
    private static final long serialVersionUID = 1L;

    public EndevorException(String message, Throwable cause) {
        super(message, cause);
    }
}
