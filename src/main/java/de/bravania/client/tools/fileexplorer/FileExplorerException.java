/*
 * Checked exception wrapping the cause when the database's file list cannot be read.
 */
package de.bravania.client.tools.fileexplorer;

/**
 * Der Dateiexplorer konnte die Dateien der Datenbank nicht lesen.
 */
public class FileExplorerException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileExplorerException(String message, Throwable cause) {
        super(message, cause);
    }
}
