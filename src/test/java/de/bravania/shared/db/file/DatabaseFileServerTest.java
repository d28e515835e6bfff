/*
 * Exercises the database file server against a fresh schema. Rows are written straight into
 * dms_file with plain JDBC and read back through JdbcDatabase's file servers. The TestDatabase and
 * the 70,000 random bytes are set up once for the class, so each test inserts its own rows and
 * compares against the same content. The tests cover plain and gzip-stored downloads, and lookups
 * by an unknown id or through another plugin's server. They also cover an update with version
 * control on, which must leave gzip bytes in dms_file and the previous content in
 * dms_file_version.
 */
package de.bravania.shared.db.file;

import static org.junit.jupiter.api.Assertions.*;

import de.bravania.testsupport.JdbcDatabase;
import de.bravania.testsupport.TestDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseFileServerTest {

    static TestDatabase db;
    static JdbcDatabase database;
    static byte[] content = new byte[70_000];

    @BeforeAll
    static void setUp() throws Exception {
        db = TestDatabase.withSchema();
        database = new JdbcDatabase(db);
        // The fixed seed gives the same bytes on every run, so a failure can be reproduced.
        new Random(4).nextBytes(content);
    }

    @AfterAll
    static void tearDown() throws Exception {
        db.close();
    }

    /**
     * Inserts one row and returns its generated id. size is always the length of the original
     * content, while db_size is the length of the bytes actually stored, so the two differ for a
     * gzip row.
     */
    static int insert(String plugin, byte[] stored, boolean compressed) throws Exception {
        try (Connection c = db.connect(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO dms_file (plugin, name, size, db_size, compression_enabled, content) VALUES (?, 'a.bin', ?, ?, ?, ?) RETURNING id")) {
            ps.setString(1, plugin);
            ps.setLong(2, content.length);
            ps.setLong(3, stored.length);
            ps.setBoolean(4, compressed);
            ps.setBytes(5, stored);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void storedFilesAreDownloadedByteForByte(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(content);
        }
        // The empty plugin name is the one the parameterless getFileServer() asks for.
        int plain = insert("", content, false);
        int packed = insert("", gz.toByteArray(), true);
        for (int id : new int[] {plain, packed}) {
            Path target = dir.resolve("f" + id);
            database.getFileServer().loadFile(id).downloadToFile(target);
            // The gzip row only equals the original bytes if the download unpacks it, so both rows
            // must give byte-identical files.
            assertArrayEquals(content, Files.readAllBytes(target));
        }
    }

    @Test
    void unknownIdAndOtherPluginRaise() throws Exception {
        int id = insert("I105", content, false);
        // 987654 is taken to be an id the fresh database does not hold.
        assertThrows(DatabaseFileException.class, () -> database.getFileServer().loadFile(987654));
        // A server for another plugin must not hand out the I105 row, even by its exact id.
        assertThrows(DatabaseFileException.class, () -> database.getFileServer("M006").loadFile(id));
        assertEquals("I105", database.getFileServer("I105").loadFile(id).getPlugin());
        // assertSame requires one server instance per plugin name across calls, not a new one per
        // call.
        assertSame(database.getFileServer("I105"), database.getFileServer("I105"));
    }

    @Test
    void updateStoresGzipAndKeepsTheOldVersion() throws Exception {
        int id = insert("", "alt".getBytes(), false);
        // insert does not set version_control_enabled, so it is switched on directly in SQL before
        // loading.
        db.execute("UPDATE dms_file SET version_control_enabled = true WHERE id = " + id);
        DatabaseFile file = database.getFileServer().loadFile(id);
        file.updateFile(new ByteArrayInputStream(content), content.length, "neu.bin", null, 2, null, true, null);
        assertArrayEquals(content, database.getFileServer().loadFile(id).getInputStream().readAllBytes());
        // The bytes 1f 8b are the gzip magic number, so the stored content must be compressed
        // while the earlier read returned the plain bytes. The joined version row must hold the
        // content from before the update.
        try (Connection c = db.connect(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT substring(d.content from 1 for 2) = '\\x1f8b'::bytea, v.content FROM dms_file d JOIN dms_file_version v ON v.file_id = d.id WHERE d.id = " + id)) {
            assertTrue(rs.next() && rs.getBoolean(1), "gzip stored");
            assertArrayEquals("alt".getBytes(), rs.getBytes(2));
        }
    }
}
