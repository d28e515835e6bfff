/*
 * Checked exception that pairs a message with the ErrorCode explaining why a generic request
 * failed, so a handler can report both the code and the text.
 */
package de.lanvotix.generic;

import de.lanvotix.ErrorCode;

/**
 * Fehler bei der Bearbeitung einer generischen Anfrage.
 */
public class GenericException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public GenericException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
