/*
 * DMSException subtype used when a faulty night routine stops a login, or when releasing it on the
 * server fails; the cause constructor carries the server error.
 */
package de.bravania.client.dms;

/**
 * Die Anmeldung wird wegen einer fehlerhaften Nachtroutine abgebrochen, oder die Freigabe der
 * Nachtroutine am Server ist fehlgeschlagen (dann ist der Serverfehler die Ursache).
 */
public class NachtroutineLockException extends DMSException {

    private static final long serialVersionUID = 1L;

    public NachtroutineLockException(String message) {
        super(message);
    }

    public NachtroutineLockException(Throwable cause) {
        super(cause);
    }
}
