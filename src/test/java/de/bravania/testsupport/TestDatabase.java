package de.bravania.testsupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import standin.DMSServerStandIn;

/**
 * A private PostgreSQL database for one test class on the cluster that scripts/test starts
 * (PGHOST, PGPORT, PGUSER). Each instance gets its own database, so test runs never share tables.
 */
public final class TestDatabase implements AutoCloseable {

    public final String host = env("PGHOST", "127.0.0.1");
    public final String port = env("PGPORT", "55432");
    public final String user = env("PGUSER", "postgres");
    /**
     * A UUID without hyphens keeps the name a plain identifier, so it can go into CREATE and DROP
     * unquoted; the t_ prefix stops it from starting with a digit.
     */
    public final String name = "t_" + UUID.randomUUID().toString().replace("-", "");

    public TestDatabase() throws SQLException {
        try (Connection c = DriverManager.getConnection(url("postgres"), user, "");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE " + name);
        }
    }

    /** Creates the database and applies src/main/resources/db/schema.sql to it. */
    public static TestDatabase withSchema() throws SQLException, IOException {
        TestDatabase db = new TestDatabase();
        // The whole script is sent in one execute call on a fresh connection.
        try (InputStream in = TestDatabase.class.getResourceAsStream("/db/schema.sql")) {
            db.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return db;
    }

    /**
     * Settings for a DMS server stand-in that keeps its data in this database: TCP on the given port
     * (0 = a free one), uploads and exports in transferDir.
     */
    public Properties standInSettings(int port, Path transferDir) {
        Properties settings = new Properties();
        settings.setProperty("communication.socket.port", Integer.toString(port));
        settings.setProperty("db.host", host);
        settings.setProperty("db.port", this.port);
        settings.setProperty("db.database", name);
        settings.setProperty("db.user", user);
        settings.setProperty(DMSServerStandIn.TRANSFER_DIR, transferDir.toString());
        return settings;
    }

    public String url() {
        return url(name);
    }

    /**
     * The public url() always targets this test database; this overload is also called with
     * postgres for creating and dropping.
     */
    private String url(String database) {
        return "jdbc:postgresql://" + host + ":" + port + "/" + database;
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url(), user, "");
    }

    public void execute(String sql) throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    @Override
    public void close() throws SQLException {
        try (Connection c = DriverManager.getConnection(url("postgres"), user, "");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        }
    }

    private static String env(String key, String fallback) {
        String value = System.getenv(key);
        // An empty variable counts as unset, so PGPORT="" still gives 55432.
        return value == null || value.isEmpty() ? fallback : value;
    }
}
