/* Stand-in for the host's DataAccessException, raised when reading or writing the database fails. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
