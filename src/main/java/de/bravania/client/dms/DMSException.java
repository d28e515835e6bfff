/*
 * Checked exception for failures when starting or running a DMS application; all three
 * constructors hand message and cause straight to Exception.
 */
package de.bravania.client.dms;

/**
 * Fehler beim Start oder Betrieb einer DMS-Anwendung.
 */
public class DMSException extends Exception {

    private static final long serialVersionUID = 1L;

    public DMSException(String message) {
        super(message);
    }

    public DMSException(String message, Throwable cause) {
        super(message, cause);
    }

    public DMSException(Throwable cause) {
        super(cause);
    }
}
