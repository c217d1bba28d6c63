/* Stand-in for the host's DCStatusCode: the status codes data collectors and the module exchange. */
package com.me.itom.ndm.eum.fw;

public enum DCStatusCode {
    SUCCESS("1000", "Success"),
    CREDENTIAL_SUCCESS("1001", "Credential validated successfully"),
    CREDENTIAL_NOT_EXIST("1002", "No valid credential exists"),
    CREDENTIAL_FAILURE("1003", "Credential validation failed"),
    SESSION_FAILURE("1004", "Unable to establish a session with the device"),
    DATA_COLLECTION_SUCCESS("2000", "Data collected successfully"),
    DATA_COLLECTION_FAILURE("2001", "Data collection failed"),
    DB_PERSIST_SUCCESS("3000", "Data stored successfully"),
    DB_PERSIST_FAILURE("3001", "Storing the data failed"),
    DB_PERSIST_CHILD_FAILURE("3002", "Storing the data of a child device failed");

    private final String code;
    private final String message;

    DCStatusCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The constant with this code, or null when no constant has it.
     */
    public static DCStatusCode getMessageByCode(String code) {
        for (DCStatusCode status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
