/*
 * Checked exception for a failed client launch, built either from a message alone or with the
 * IOException or InterruptedException that caused it.
 */
package de.bravania.starter;

/**
 * Fehler beim Start des Clients.
 */
public class StarterException extends Exception {

    private static final long serialVersionUID = 1L;

    public StarterException(String message) {
        super(message);
    }

    public StarterException(String message, Throwable cause) {
        super(message, cause);
    }
}
