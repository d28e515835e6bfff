/*
 * Checked exception for the file store; the two-argument form keeps the underlying SQLException,
 * IOException or ArithmeticException as its cause.
 */
package de.bravania.shared.db.file;

/**
 * Fehler beim Laden, Speichern oder Ändern einer Datenbankdatei.
 */
public class DatabaseFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseFileException(String message) {
        super(message);
    }

    public DatabaseFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
