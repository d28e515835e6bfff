/*
 * Checked exception that Crypter throws for every encryption or decryption failure, carrying the
 * underlying cause when there is one.
 */
package de.bravania.shared.utils;

/**
 * Fehler beim Ver- oder Entschlüsseln.
 */
public class CrypterException extends Exception {

    private static final long serialVersionUID = 1L;

    public CrypterException(String message, Throwable cause) {
        super(message, cause);
    }
}
