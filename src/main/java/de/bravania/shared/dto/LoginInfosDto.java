/*
 * Immutable carrier of the nightly routine's last result as reported with a login; the constructor
 * stores the state unchecked, so callers of the getter must allow for null.
 */
package de.bravania.shared.dto;

/**
 * Angaben des Servers zu einer Anmeldung.
 */
public class LoginInfosDto {

    /** Ergebnis des letzten Laufs der Nachtroutine. */
    public enum NachtroutineState {
        OK, Warning, Error
    }

    private final NachtroutineState nachtroutineState;

    public LoginInfosDto(NachtroutineState nachtroutineState) {
        this.nachtroutineState = nachtroutineState;
    }

    public NachtroutineState getNachtroutineState() {
        return nachtroutineState;
    }
}
