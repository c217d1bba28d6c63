/* Stand-in for the host's EUMException: the checked exception of the protocol framework. */
package com.me.itom.ndm.eum.fw;

public class EUMException extends Exception {

    public EUMException(String message) {
        super(message);
    }

    public EUMException(String message, Throwable cause) {
        super(message, cause);
    }
}
