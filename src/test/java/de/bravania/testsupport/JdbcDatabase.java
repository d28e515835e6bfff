/*
 * Connections come from the TestDatabase with autocommit switched off. Both file server methods go
 * through one DatabaseFileContext held for this object's lifetime. close, commit and rollback each
 * call DatabaseEngine.closeResources with a different mode argument, and every other method throws
 * UnsupportedOperationException.
 */
package de.bravania.testsupport;

import de.bravania.client.db.DatabaseEngine;
import de.bravania.shared.db.Database;
import de.bravania.shared.db.DatabaseConfig;
import de.bravania.shared.db.DatabaseException;
import de.bravania.shared.db.file.DatabaseFileContext;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.utils.Sequencer;
import de.fernausoft.commons.config.Config;
import de.lanvotix.globals.Interface;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A {@link Database} over a {@link TestDatabase} for tests: plain JDBC connections with autocommit
 * off and closed, as the client's DatabaseEngine hands out and closes them, and the real file store. Properties,
 * sequencers and configs are not used by the tests and fail.
 */
public final class JdbcDatabase implements Database {

    private final TestDatabase db;
    /**
     * The field initializer passes this before db is assigned, so the context must not call back
     * into the database while it is being constructed.
     */
    private final DatabaseFileContext files = new DatabaseFileContext(this);

    public JdbcDatabase(TestDatabase db) {
        this.db = db;
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection c = db.connect();
        // With autocommit off, writes are only kept if the code under test commits, for example
        // through commitAndCloseResources.
        c.setAutoCommit(false);
        return c;
    }

    @Override
    public DatabaseFileServer getFileServer() {
        // The empty service name is the default file server.
        return getFileServer("");
    }

    @Override
    public DatabaseFileServer getFileServer(String serviceName) {
        return files.getFileServer(serviceName);
    }

    @Override
    public void closeResources(Object... resources) {
        DatabaseEngine.closeResources(0, resources);
    }

    @Override
    public void commitAndCloseResources(Object... resources) throws SQLException {
        // closeResources returns a commit failure instead of throwing it, so it is rethrown here;
        // null means the commit succeeded.
        SQLException commitFailure = DatabaseEngine.closeResources(1, resources);
        if (commitFailure != null) {
            throw commitFailure;
        }
    }

    @Override
    public void rollbackAndCloseResources(Object... resources) {
        DatabaseEngine.closeResources(2, resources);
    }

    /**
     * The exception is returned, not thrown, so each caller writes throw unused() and the compiler
     * sees the method end there.
     */
    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("in Tests nicht benutzt");
    }

    @Override
    public String getProperty(String module, String key) throws DatabaseException {
        throw unused();
    }

    @Override
    public String getProperty(String plugin, String key, String defaultValue) throws DatabaseException {
        throw unused();
    }

    @Override
    public void setProperty(String module, String key, String value) throws DatabaseException {
        throw unused();
    }

    @Override
    public void deleteProperty(String module, String key) throws DatabaseException {
        throw unused();
    }

    @Override
    public Sequencer getSequencer(String name) {
        throw unused();
    }

    @Override
    public Sequencer getSequencer(String name, int startValue) {
        throw unused();
    }

    @Override
    public int getNextSerial(String name) throws DatabaseException {
        throw unused();
    }

    @Override
    public DatabaseConfig getDatabaseConfig() {
        throw unused();
    }

    @Override
    public DatabaseConfig getDatabaseConfig(String moduleName) {
        throw unused();
    }

    @Override
    public Config getDatabaseConfig(String module, Interface iface, Short companyCode) {
        throw unused();
    }
}
