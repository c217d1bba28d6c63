package com.me.itom.ndm.conf.snap.service;

import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler;

/**
 * Custom exception for SnapConfig service operations
 * 
 * It carries an error code whose message is resolved through SnapConfigErrorHandler
 * and supports exception chaining.
 * 
 * @see SnapConfigErrorHandler for error code definitions
 */
public class SnapConfigServiceException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /** Error code for structured error handling and reporting */
    private int errorCode = -1;
    
    /**
     * Constructs a new SnapConfigServiceException with error code and formatted message
     * 
     * @param errorCode Error code from SnapConfigErrorHandler for specific error conditions
     * @param args Optional array of objects for message formatting
     */
    public SnapConfigServiceException(int errorCode, Object... args) {
        // The message is resolved from the code and args here, once, so getMessage() keeps that
        // text even if the handler's message table changes later.
        super(SnapConfigErrorHandler.getErrorMessage(errorCode, args));
        this.errorCode = errorCode;
    }

    /**
     * Constructs a new SnapConfigServiceException with error code, cause, and formatted message
     * 
     * @param errorCode Error code from SnapConfigErrorHandler for specific error conditions
     * @param cause The underlying exception that caused this error
     * @param args Optional array of objects for message formatting
     */
    public SnapConfigServiceException(int errorCode, Throwable cause, Object... args) {
        super(SnapConfigErrorHandler.getErrorMessage(errorCode, args), cause);
        // The cause is kept so a caller can still reach the lower-level exception through
        // getCause().
        this.errorCode = errorCode;
    }

    /**
     * Constructs a new SnapConfigServiceException wrapping an underlying cause
     * without a specific error code.
     * 
     * @param cause The underlying exception to wrap
     */
    public SnapConfigServiceException(Throwable cause) {
        // This path leaves errorCode at -1, and the message is taken from the cause as
        // Throwable(Throwable) does.
        super(cause);
    }

    /**
     * Gets the error code associated with this exception
     * 
     * @return Error code, or -1 if no specific error code was set
     */
    public int getErrorCode() {
        return errorCode;
    }
}
