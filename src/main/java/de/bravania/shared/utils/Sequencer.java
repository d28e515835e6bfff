package de.bravania.shared.utils;

/**
 * Fortlaufende Nummernfolge, die in der Datenbank geführt wird.
 */
public interface Sequencer {
}
