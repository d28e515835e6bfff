/*
 * Builds and holds a PostgreSQL connection pool for the client once the server connection is
 * announced, and hands out pooled connections plus resource cleanup to callers. startEngine only
 * registers the engine as a server connection listener; serverConnected then reads host, port,
 * database, user and encrypted password from the server properties, decrypts the password,
 * configures the Hikari pool and reads the db_version row into currentTableVersion. Callers take
 * connections from getConnection with auto-commit off and release them through the closeResources
 * family. shutdownEngine unregisters, flushes and detaches the SQL log appender and closes the
 * pool, while the property, sequencer and config operations of Database all throw.
 */
package de.bravania.client.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.fernausoft.commons.config.Config;
import de.lanvotix.globals.Interface;
import de.bravania.client.AbstractEngine;
import de.bravania.client.Client;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.LoggerUtils;
import de.bravania.client.log.SQLAppenderManager;
import de.bravania.client.server.ServerConnectionListener;
import de.bravania.shared.db.Database;
import de.bravania.shared.db.DatabaseConfig;
import de.bravania.shared.db.DatabaseException;
import de.bravania.shared.db.DatabaseUserStringConfigPropertyProvider;
import de.bravania.shared.db.file.DatabaseFileContext;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.utils.Crypter;
import de.bravania.shared.utils.CrypterException;
import de.bravania.shared.utils.Sequencer;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine, die die Verbindung zur Datenbank aufbaut.
 */
public class DatabaseEngine extends AbstractEngine implements ServerConnectionListener, Database {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseEngine.class);
    /**
     * Source of the server engine, used for listener registration and server properties, and of
     * the UUID used in the pool and application names.
     */
    private Client client;
    /**
     * Connection settings taken from the server properties in serverConnected, or partly
     * overwritten by tryPostgresUser; configureConnectionPool reads them and refuses to build a
     * pool if host, user, password or port is null.
     */
    private String dbHost, dbPassword, dbUser, dbName, dbPort;
    private HikariConfig config;
    /**
     * Current pool, volatile so getConnection and isConnected see a replacement, or the null set
     * by shutdownEngine, without locking; readers copy it into a local so the null check and the
     * use see the same instance.
     */
    private volatile HikariDataSource ds;
    private DatabaseFileContext databaseFileContext;
    /**
     * Schema version read from server_property when the pool is first set up; stays -1 if no
     * db_version row exists or the query never ran.
     */
    private int currentTableVersion = -1;

    /**
     * Konstruktor.
     *
     * @param client Referenz auf das Client-Objekt
     */
    public DatabaseEngine(Client client) {
        this.client = client;
        // The file context is given this engine as its database and backs both getFileServer
        // methods.
        this.databaseFileContext = new DatabaseFileContext(this);
    }

    @Override
    public void startEngine() throws EngineException {
        setEngineState(Engine.EngineState.STARTING);
        // No pool is built here; that happens on the first serverConnected callback, which ignores
        // calls unless the state is STARTED.
        client.getServerEngine().addServerConnectionListener(this);
        setEngineState(Engine.EngineState.STARTED);
    }

    @Override
    public void shutdownEngine(boolean wait) throws EngineException {
        // The state leaves STARTED first, so a serverConnected arriving during shutdown returns
        // early instead of building a new pool.
        setEngineState(Engine.EngineState.STOPPING);
        client.getServerEngine().removeServerConnectionListener(this);
        // Buffered log entries are flushed while the pool still exists, then the appender is
        // detached so it stops writing through this engine.
        SQLAppenderManager.GetInstance().flush();
        SQLAppenderManager.GetInstance().setDatabase(null);

        HikariDataSource dataSource;
        // The pool is taken and cleared under the same lock that configureConnectionPool holds,
        // then closed outside it; afterwards getConnection fails with an SQLException.
        synchronized (this) {
            dataSource = ds;
            ds = null;
            config = null;
        }
        if (dataSource != null) {
            dataSource.close();
        }
        setEngineState(Engine.EngineState.STOPPED);
    }

    @Override
    public void serverConnected(String remoteHost) {
        // Ignores connections before startEngine has finished or after shutdown has begun.
        if (getEngineState() != Engine.EngineState.STARTED) {
            return;
        }
        try {
            Properties serverProperties = client.getServerEngine().getServerProperties();
            String dbHost = serverProperties.getProperty("db.host");
            // Strips leading slashes, so "//db01" becomes "db01".
            dbHost = dbHost.replaceAll("^\\/+", "");
            if ("localhost".equalsIgnoreCase(dbHost) || "127.0.0.1".equals(dbHost)) {
                dbHost = remoteHost;
            }
            String dbName = serverProperties.getProperty("db.database");
            String dbPort = serverProperties.getProperty("db.port");
            String dbUser = serverProperties.getProperty("db.user");
            String dbPassCrypted = serverProperties.getProperty("db.pass");
            String dbPassword = Crypter.decrypt(dbPassCrypted, Charset.forName("UTF-8"));
            // The pool is built only once; on later reconnects the existing pool and stored
            // settings are kept and the values read above are discarded.
            if (ds == null) {
                this.dbHost = dbHost;
                this.dbName = dbName;
                this.dbPort = dbPort;
                this.dbUser = dbUser;
                this.dbPassword = dbPassword;
                configureConnectionPool();
                // The version query goes through getConnection, so it also exercises the new pool;
                // an SQLException is logged by the catch below and leaves currentTableVersion
                // unchanged.
                try (
                        Connection c = getConnection();
                        Statement stmt = c.createStatement();
                        ResultSet rs = stmt.executeQuery("SELECT property_value FROM server_property WHERE property_key = 'db_version' AND plugin = ''\n");) {
                    if (rs.next()) {
                        // A non-numeric value raises NumberFormatException, which the catch below
                        // does not handle.
                        currentTableVersion = Integer.parseInt(rs.getString(1));
                    }
                }
            }
        } catch (SQLException | CrypterException e) {
            LOG.error("Fehler bei der Initialisierung des ConnectionPools", e);
        }
    }

    /**
     * Rebuilds the pool with the postgres user and a fixed password, keeping host, port and
     * database from the last serverConnected and throwing if those were never set;
     * configureConnectionPool closes the previous pool.
     */
    public void tryPostgresUser() throws SQLException {
        if (this.dbHost == null || this.dbName == null || this.dbPort == null) {
            throw new SQLException("Host-Angaben nicht gesetzt");
        }
        dbUser = "postgres";
        dbPassword = "<POSTGRES_PASSWORD>";
        configureConnectionPool();
    }

    public int getCurrentTableVersion() {
        return currentTableVersion;
    }

    @Override
    public void serverDisconnected(String remoteHost) {
    }

    /**
     * True only while a pool exists and is not closed; the local copy keeps both checks on one
     * instance.
     */
    public boolean isConnected() {
        HikariDataSource dataSource = ds;
        return dataSource != null && !dataSource.isClosed();
    }

    @Override
    public Connection getConnection() throws SQLException {
        HikariDataSource dataSource = ds;
        if (dataSource == null || dataSource.isClosed()) {
            LOG.error("Abfrage einer Connection, der Connection-Pool ist jedoch nicht verfügbar");
            throw new SQLException("Datenbankverbindung konnte nicht hergestellt werden");
        }
        Connection c = dataSource.getConnection();
        // Auto-commit is switched off for every connection handed out, so work is only kept once
        // the caller commits, for example through commitAndCloseResources.
        c.setAutoCommit(false);
        return c;
    }

    @Override
    public DatabaseFileServer getFileServer() {
        // The default file server is the one registered under the empty service name.
        return getFileServer("");
    }

    @Override
    public DatabaseFileServer getFileServer(String serviceName) {
        // Null is treated the same as the default, empty service name.
        if (serviceName == null) {
            serviceName = "";
        }
        return databaseFileContext.getFileServer(serviceName);
    }

    @Override
    public void closeResources(Object... resources) {
        closeResources(0, resources);
    }

    @Override
    public void commitAndCloseResources(Object... resources) throws SQLException {
        // Every resource has been handled before the first commit failure is thrown.
        SQLException commitFailure = closeResources(1, resources);
        if (commitFailure != null) {
            throw commitFailure;
        }
    }

    @Override
    public void rollbackAndCloseResources(Object... resources) {
        // A failed rollback is not passed on: the caller already reports its own failure, and
        // closing the connection discards the open transaction as well.
        closeResources(2, resources);
    }

    /**
     * Flag 0 only closes, 1 commits and then closes, 2 rolls back and then closes. Resources are
     * handled in the given order. A connection is closed even if its commit or rollback fails;
     * that first failure is returned (null if none), other SQLExceptions are swallowed, so the
     * remaining resources still get closed. Types other than Connection, PreparedStatement and
     * ResultSet, including a plain Statement, are ignored.
     */
    public static SQLException closeResources(int commitRollbackFlag, Object... resources) {
        if (commitRollbackFlag < 0 || commitRollbackFlag > 2) {
            throw new IllegalArgumentException("commitRollbackFlag darf nur 0, 1 oder 2 sein. Es ist jedoch " + commitRollbackFlag);
        }
        SQLException failure = null;
        // Null entries are skipped, so callers may pass resources that were never opened.
        for (Object object : resources) {
            if (object == null) {
                continue;
            }
            if (object instanceof Connection con) {
                try {
                    // An already closed connection is neither committed nor rolled back.
                    if (!con.isClosed()) {
                        try {
                            switch (commitRollbackFlag) {
                                case 1:
                                    con.commit();
                                    break;
                                case 2:
                                    con.rollback();
                                    break;
                            }
                        } catch (SQLException sqle) {
                            // Only the first commit or rollback failure is kept; later ones are
                            // dropped.
                            failure = failure == null ? sqle : failure;
                        } finally {
                            // An SQLException from close itself lands in the outer catch and is
                            // not returned.
                            con.close();
                        }
                    }
                } catch (SQLException sqle) {
                }
            } else if (object instanceof PreparedStatement ps) {
                try {
                    if (!ps.isClosed()) {
                        ps.close();
                    }
                } catch (SQLException sqle) {
                }
            } else if (object instanceof ResultSet rs) {
                try {
                    if (!rs.isClosed()) {
                        rs.close();
                    }
                } catch (SQLException sqle) {
                }
            }
        }
        return failure;
    }

    @Override
    public String getProperty(String module, String key) throws DatabaseException {
        // Every property, sequencer and config operation of Database throws on each call in this
        // client.
        throw new DatabaseException("Im Client nicht implementiert");
    }

    @Override
    public String getProperty(String plugin, String key, String defaultValue) throws DatabaseException {
        throw new DatabaseException("Im Client nicht implementiert");
    }

    @Override
    public synchronized void setProperty(String module, String key, String value) throws DatabaseException {
        throw new DatabaseException("Im Client nicht implementiert");
    }

    @Override
    public void deleteProperty(String module, String key) throws DatabaseException {
        throw new DatabaseException("Im Client nicht implementiert");
    }

    @Override
    public Sequencer getSequencer(String name) {
        throw new RuntimeException("Im Client nicht implementiert");
    }

    @Override
    public Sequencer getSequencer(String name, int startValue) {
        throw new RuntimeException("Im Client nicht implementiert");
    }

    @Override
    public int getNextSerial(String name) throws DatabaseException {
        throw new DatabaseException("Im Client nicht implementiert");
    }

    @Override
    public DatabaseConfig getDatabaseConfig() {
        throw new RuntimeException("Im Client nicht implementiert");
    }

    @Override
    public DatabaseConfig getDatabaseConfig(String moduleName) {
        throw new RuntimeException("Im Client nicht implementiert");
    }

    @Override
    public Config getDatabaseConfig(String module, Interface iface, Short companyCode) {
        throw new RuntimeException("Im Client nicht implementiert");
    }

    /**
     * Builds a new provider on each call, bound to this engine and the given employee, company,
     * host and interface.
     */
    public DatabaseUserStringConfigPropertyProvider getDatabaseUserStringPropertyProvider(int employeeId, short company, String hostname, Interface iface) {
        return new DatabaseUserStringConfigPropertyProvider(this, company, employeeId, hostname, iface);
    }

    /**
     * Synchronized with the pool swap in shutdownEngine; a complete new pool is built before ds is
     * replaced, so readers see either the old or the new pool, and the old one is closed
     * afterwards.
     */
    private synchronized void configureConnectionPool() throws SQLException {
        LoggerUtils.debug(LOG, "Konfiguiere Connection-Pool. dbHost={0}, dbPort={1}, dbUser={2}, dbName={3} ", dbHost, dbPort, dbUser, dbName);
        String driverUrl = "jdbc:postgresql";
        // Throwing before any pool is created leaves an existing pool in use.
        if (dbHost == null || dbUser == null || dbPassword == null || dbPort == null) {
            throw new SQLException("Fehlende Angaben für den Verbindungsaufbau");
        }
        StringBuilder jdbcDriverUrl = new StringBuilder(driverUrl);
        jdbcDriverUrl.append("://").append(dbHost);
        jdbcDriverUrl.append(':').append(dbPort);
        jdbcDriverUrl.append('/').append(dbName);

        HikariConfig newConfig = new HikariConfig();
        newConfig.setJdbcUrl(jdbcDriverUrl.toString());
        newConfig.setUsername(dbUser);
        newConfig.setPassword(dbPassword);
        // The client UUID in the pool name and ApplicationName tells this client's pool and its
        // server sessions apart from those of other clients.
        newConfig.setPoolName("DMSClient-Database-" + this.client.getUuid());
        newConfig.addDataSourceProperty("ApplicationName", "DMSClient-" + this.client.getUuid());
        newConfig.addDataSourceProperty("cachePrepStmts", "true");
        newConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        newConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        newConfig.addDataSourceProperty("tcpKeepAlive", "true");
        // Runs on each new physical connection and sets the session's TCP keepalive: first probe
        // after 60 idle seconds, then every 15 seconds.
        newConfig.setConnectionInitSql("SELECT set_config('tcp_keepalives_idle', '60', false), "
                + "set_config('tcp_keepalives_interval', '15', false)");
        // At most two connections; with a minimum idle of 0, idle connections are retired after 5
        // minutes, so an unused client holds none, and a connection held longer than 5 minutes is
        // logged as a possible leak.
        newConfig.setMaximumPoolSize(2);
        newConfig.setMinimumIdle(0);
        newConfig.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
        newConfig.setKeepaliveTime(TimeUnit.MINUTES.toMillis(1));
        newConfig.setLeakDetectionThreshold(TimeUnit.MINUTES.toMillis(5));

        // Constructing the data source starts the pool; if that throws, ds and config keep their
        // old values.
        HikariDataSource newDataSource = new HikariDataSource(newConfig);
        HikariDataSource previousDataSource = ds;
        config = newConfig;
        ds = newDataSource;
        if (previousDataSource != null) {
            previousDataSource.close();
        }
        LOG.info("Connection-Pool auf Host " + dbHost + " konfiguriert");
        // The SQL log appender is pointed at this engine only once a pool exists; shutdownEngine
        // detaches it again.
        SQLAppenderManager.GetInstance().setDatabase(this);
    }
}
