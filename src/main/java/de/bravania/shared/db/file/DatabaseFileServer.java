/*
 * Looks up rows of dms_file and returns them as DefaultDatabaseFile objects, limited to one
 * service name. loadFile takes a pooled connection from Database and runs one query. It builds the
 * file from the current row, then commits and closes before it checks whether a row was found. Any
 * SQLException leads to rollback, closing, logging and wrapping in DatabaseFileException, so
 * callers only ever see that checked type.
 */
package de.bravania.shared.db.file;

import de.bravania.shared.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dateiablage eines Plugins bzw. Dienstes in der Tabelle dms_file. Die allgemeine Ablage (Name "")
 * sieht alle Dateien, eine benannte nur die Dateien ihres Plugins.
 */
public class DatabaseFileServer {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseFileServer.class);

    private final Database database;
    private final String serviceName;

    /**
     * Package-private, so code outside this package cannot build a server and must obtain one, for
     * example from DatabaseFileContext.
     */
    DatabaseFileServer(Database database, String serviceName) {
        this.database = database;
        this.serviceName = serviceName;
    }

    /**
     * Lädt die Eigenschaften einer Datei; der Inhalt wird erst beim Herunterladen gelesen.
     *
     * @throws DatabaseFileException wenn es die Datei (in dieser Ablage) nicht gibt oder die
     *         Datenbank nicht lesbar ist
     */
    public DatabaseFile loadFile(int fileId) throws DatabaseFileException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet row = null;
        try {
            connection = database.getConnection();
            // The service name is bound to both placeholders. For the empty name the first test
            // holds for every row; otherwise only rows whose plugin equals the name match. A file
            // of another plugin therefore looks exactly like a missing one.
            statement = connection.prepareStatement("SELECT " + DefaultDatabaseFile.COLUMNS
                    + " FROM dms_file WHERE id = ? AND (? = '' OR plugin = ?)");
            statement.setInt(1, fileId);
            statement.setString(2, serviceName);
            statement.setString(3, serviceName);
            row = statement.executeQuery();
            // The constructor must read the row here, before the commit below closes the result
            // set.
            DatabaseFile file = row.next() ? new DefaultDatabaseFile(database, row) : null;
            // Resources are released before the not-found check, so the exception below is thrown
            // with nothing left open; it is not an SQLException and bypasses the rollback branch.
            database.commitAndCloseResources(row, statement, connection);
            if (file == null) {
                throw new DatabaseFileException("Die Datei mit der ID " + fileId + " existiert nicht");
            }
            return file;
        } catch (SQLException e) {
            // Some of these are still null when getConnection or prepareStatement failed.
            database.rollbackAndCloseResources(row, statement, connection);
            LOG.error("Datei {} konnte nicht geladen werden", fileId, e);
            throw new DatabaseFileException("Die Datei mit der ID " + fileId + " konnte nicht geladen werden", e);
        }
    }
}
