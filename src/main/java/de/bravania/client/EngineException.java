/*
 * Checked exception for engine starts and stops. Client aborts its own start on a start failure
 * but only logs a shutdown failure.
 */
package de.bravania.client;

/**
 * Fehler beim Starten oder Beenden einer Engine.
 */
public class EngineException extends Exception {

    private static final long serialVersionUID = 1L;

    public EngineException(String message) {
        super(message);
    }

    public EngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
