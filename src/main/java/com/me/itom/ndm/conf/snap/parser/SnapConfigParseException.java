/*
 * Exception for snap configuration parsing. Its message is built from an error code through
 * SnapConfigErrorHandler, and getErrorCode exposes that code.
 */
package com.me.itom.ndm.conf.snap.parser;

/**
 * SnapConfigParseException
 * <p>
 * Auto-generates error message based on error code and parameters.
 *
 */
public class SnapConfigParseException extends Exception {

    private static final long serialVersionUID = 1L;
    private int errorCode = -1;

    public SnapConfigParseException(int errorCode, Object... params) {
        super(SnapConfigErrorHandler.getErrorMessage(errorCode, params));
        this.errorCode = errorCode;
    }

    /**
     * Wraps a cause with no code. The code stays -1 and the message comes from the cause's
     * toString.
     */
    public SnapConfigParseException(Throwable cause) {
        super(cause);
    }

    public SnapConfigParseException(int errorCode, Throwable cause, Object... params) {
        super(SnapConfigErrorHandler.getErrorMessage(errorCode, params), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
