package com.briratec.app.exceptions;

/**
 * Thrown when the code reaches a path it should never take, e.g. a request intent without a
 * required extra.
 */
public class BriratecUnexpectedCodePathException extends Exception {

    public BriratecUnexpectedCodePathException(String message) {
        super(message);
    }
}
