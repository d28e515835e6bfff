package de.bravania.shared.db;

/**
 * Konfiguration eines Moduls, die in der Datenbank gespeichert ist.
 */
public interface DatabaseConfig {
}
