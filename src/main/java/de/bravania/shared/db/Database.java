/*
 * Central data-access contract: it hands out pooled connections, finishes and closes them through
 * the resource helpers, and exposes per-module properties, named number sequences, file stores and
 * configuration. The file classes open a connection and run their statements. They then pass
 * everything they opened to commitAndCloseResources on success or to rollbackAndCloseResources on
 * failure. They pass null for resources that were never opened, such as a statement skipped by a
 * branch, so implementations of both helpers must skip null entries.
 */
package de.bravania.shared.db;

import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.utils.Sequencer;
import de.fernausoft.commons.config.Config;
import de.lanvotix.globals.Interface;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Zugang zur Datenbank: Verbindungen, Dateiablage, Eigenschaften, Nummernfolgen und Konfiguration.
 */
public interface Database {

    /**
     * @return eine Verbindung aus dem Pool; der Aufrufer beendet die Transaktion und schließt sie
     */
    Connection getConnection() throws SQLException;

    /** Dateiablage ohne Servicenamen. */
    DatabaseFileServer getFileServer();

    /** Dateiablage eines Plugins bzw. Dienstes. */
    DatabaseFileServer getFileServer(String serviceName);

    /** Schließt Connections, Statements und ResultSets. */
    void closeResources(Object... resources);

    /**
     * Committet die Connections unter den Ressourcen und schließt alle.
     *
     * @throws SQLException wenn ein Commit scheitert; geschlossen wird trotzdem alles
     */
    void commitAndCloseResources(Object... resources) throws SQLException;

    /** Rollt die Connections unter den Ressourcen zurück und schließt alle. */
    void rollbackAndCloseResources(Object... resources);

    String getProperty(String module, String key) throws DatabaseException;

    String getProperty(String plugin, String key, String defaultValue) throws DatabaseException;

    void setProperty(String module, String key, String value) throws DatabaseException;

    void deleteProperty(String module, String key) throws DatabaseException;

    Sequencer getSequencer(String name);

    Sequencer getSequencer(String name, int startValue);

    int getNextSerial(String name) throws DatabaseException;

    DatabaseConfig getDatabaseConfig();

    DatabaseConfig getDatabaseConfig(String moduleName);

    /**
     * Unlike the two overloads above, this one returns a Config scoped by module, interface and
     * company code; the company code is a boxed Short, so it can be null.
     */
    Config getDatabaseConfig(String module, Interface iface, Short companyCode);
}
