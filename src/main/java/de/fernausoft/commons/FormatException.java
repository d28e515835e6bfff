/*
 * Checked exception carrying only a message, for a value whose format does not match what was
 * expected.
 */
package de.fernausoft.commons;

/**
 * Ein Wert hat nicht das erwartete Format.
 */
public class FormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }
}
