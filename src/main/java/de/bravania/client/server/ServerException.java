/*
 * Checked exception that carries a message and, optionally, the underlying cause of a failed
 * server connection or server query.
 */
package de.bravania.client.server;

/**
 * Fehler in der Verbindung zum Server oder bei einer Abfrage über den Server.
 */
public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
