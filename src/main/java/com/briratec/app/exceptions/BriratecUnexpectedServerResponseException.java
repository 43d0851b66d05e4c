package com.briratec.app.exceptions;

/**
 * Reported when the server answers something the app does not expect.
 */
public class BriratecUnexpectedServerResponseException extends Exception {

    public BriratecUnexpectedServerResponseException(String message) {
        super(message);
    }
}
