/* Stand-in for the host's MetaDataException, raised when table metadata cannot be read or built. */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
