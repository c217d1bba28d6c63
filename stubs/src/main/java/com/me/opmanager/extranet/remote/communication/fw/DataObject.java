/* Stand-in for the host's transfer DataObject: a persistence DataObject packed for sending between servers. */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.Serializable;

/**
 * Holds the Java-serialized form of the rows, taken when it was made, and the operation type.
 */
public class DataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] content;
    private int operationType;

    DataObject(byte[] content) {
        this.content = content;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    int getOperationType() {
        return operationType;
    }

    byte[] getContent() {
        return content;
    }
}
