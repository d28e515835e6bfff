/*
 * Caches one DatabaseFileServer per service name for a single Database, so every caller asking for
 * the same name shares one instance; the map is filled lazily by getFileServer.
 */
package de.bravania.shared.db.file;

import de.bravania.shared.db.Database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hält die Dateiablagen einer Datenbank: je Plugin- bzw. Servicename genau einen
 * {@link DatabaseFileServer}.
 */
public class DatabaseFileContext {

    private final Database database;
    private final Map<String, DatabaseFileServer> fileServers = new ConcurrentHashMap<>();

    public DatabaseFileContext(Database database) {
        this.database = database;
    }

    /**
     * @param serviceName Name des Plugins bzw. Dienstes; "" für die allgemeine Ablage
     * @return die Dateiablage dieses Namens, bei jedem Aufruf dieselbe
     */
    public DatabaseFileServer getFileServer(String serviceName) {
        // computeIfAbsent runs atomically per key on a ConcurrentHashMap, so two threads asking
        // for the same new name still get one shared server; a null name throws
        // NullPointerException because this map rejects null keys.
        return fileServers.computeIfAbsent(serviceName, name -> new DatabaseFileServer(database, name));
    }
}
