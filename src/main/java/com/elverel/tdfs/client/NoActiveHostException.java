package com.elverel.tdfs.client;

/**
 * No file store host is available for the requested operation.
 */
public class NoActiveHostException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoActiveHostException(String message) {
        super(message);
    }
}
