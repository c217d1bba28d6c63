/*
 * Checked exception that snapshot processors throw for a missing widget definition, an unhandled
 * data source, or a failure while formatting a field.
 */
package com.me.itom.ndm.conf.processors;

public class SnapProcessingException extends Exception {

    public SnapProcessingException() {
    }

    public SnapProcessingException(String message) {
        super(message);
    }

    public SnapProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public SnapProcessingException(Throwable cause) {
        super(cause);
    }
}
