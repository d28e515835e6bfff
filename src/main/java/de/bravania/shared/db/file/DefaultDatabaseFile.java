/*
 * Represents one dms_file row. The constructor copies the metadata columns from a row the caller
 * has already positioned; the content bytes are fetched only by getInputStream. Every change opens
 * its own pooled connection and runs its statements in one transaction, then commits or rolls back
 * through Database. Only after a successful commit does it update the cached fields. The object
 * therefore mirrors the row as of its load or its own last change, and writes by others are not
 * seen. Stored content is gzip data whenever compression_enabled is set, and reads inflate it
 * according to that column.
 */
package de.bravania.shared.db.file;

import de.bravania.shared.db.Database;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eine Zeile der Tabelle dms_file. Die Eigenschaften werden beim Laden gelesen, der Inhalt erst
 * beim Herunterladen; Änderungen gehen sofort in die Datenbank.
 */
class DefaultDatabaseFile implements DatabaseFile {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultDatabaseFile.class);

    /** Die Spalten, die der Konstruktor liest. */
    static final String COLUMNS = "id, plugin, company_code, name, media_type, size, db_size, create_by, change_by,"
            + " file_creation_time, file_modification_time, create_time, change_time, last_access_time,"
            + " compression_enabled, version_control_enabled, auto_delete_time";

    private final Database database;
    private final int id;
    private final String plugin;
    private final int createBy;
    private final int changeBy;
    private final Date createTime;
    private final boolean versionControlEnabled;
    /**
     * The non-final fields below are rewritten after successful updates; the final ones above keep
     * their loaded values for the object's lifetime.
     */
    private int companyCode;
    private String name;
    private String mediaType;
    /**
     * Original length of the content in bytes, as passed to updateFile.
     */
    private long size;
    /**
     * Bytes actually kept in the content column: 10,000 bytes of text that gzip to 2,400 give size
     * 10,000 and dbSize 2,400; without compression both are equal.
     */
    private long dbSize;
    private Date fileCreationTime;
    private Date fileModificationTime;
    private Date changeTime;
    private Date lastAccessTime;
    private boolean compressionEnabled;
    private Date autoDeleteTime;

    /**
     * Reads the caller's current row without calling next(), so the caller must have positioned it
     * and kept the result set open. Missing timestamps come back as null, while JDBC returns 0 or
     * false for SQL NULL in the int and boolean columns.
     */
    DefaultDatabaseFile(Database database, ResultSet row) throws SQLException {
        this.database = database;
        id = row.getInt("id");
        plugin = row.getString("plugin");
        companyCode = row.getInt("company_code");
        name = row.getString("name");
        mediaType = row.getString("media_type");
        size = row.getLong("size");
        dbSize = row.getLong("db_size");
        createBy = row.getInt("create_by");
        changeBy = row.getInt("change_by");
        fileCreationTime = row.getTimestamp("file_creation_time");
        fileModificationTime = row.getTimestamp("file_modification_time");
        createTime = row.getTimestamp("create_time");
        changeTime = row.getTimestamp("change_time");
        lastAccessTime = row.getTimestamp("last_access_time");
        compressionEnabled = row.getBoolean("compression_enabled");
        versionControlEnabled = row.getBoolean("version_control_enabled");
        autoDeleteTime = row.getTimestamp("auto_delete_time");
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getPlugin() {
        return plugin;
    }

    @Override
    public int getCompanyCode() {
        return companyCode;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getDBSize() {
        return dbSize;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMediaType() {
        return mediaType;
    }

    @Override
    public int getCreateBy() {
        return createBy;
    }

    @Override
    public Date getFileCreationTime() {
        return fileCreationTime;
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    @Override
    public Date getChangeTime() {
        return changeTime;
    }

    @Override
    public Date getLastAccessTime() {
        return lastAccessTime;
    }

    @Override
    public int getChangeBy() {
        return changeBy;
    }

    @Override
    public Date getFileModificationTime() {
        return fileModificationTime;
    }

    @Override
    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    @Override
    public boolean isVersionControlEnabled() {
        return versionControlEnabled;
    }

    @Override
    public Date getAutoDeleteTime() {
        return autoDeleteTime;
    }

    @Override
    public Metadata getMetadata() {
        return null;
    }

    /**
     * Die Methoden ohne DatabaseFileException melden einen Datenbankfehler als
     * IllegalStateException.
     */
    @Override
    public void updateAutoDeleteTime(final Date autoDeleteTime) {
        try {
            // A null date becomes SQL NULL through timestamp(), which clears the deletion time;
            // change_time comes from the database clock, not from this JVM.
            update("UPDATE dms_file SET auto_delete_time = ?, change_time = now() WHERE id = ?", timestamp(autoDeleteTime), id);
            // Assigned only after update returned, so a failed write leaves the cached value
            // untouched.
            this.autoDeleteTime = autoDeleteTime;
        } catch (DatabaseFileException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void updateAutoDeleteIn(final long duration, final TimeUnit unit) {
        // The deadline counts from this JVM's clock: a duration of 2 with TimeUnit.HOURS gives now
        // plus 7,200,000 ms. A negative duration yields a time in the past.
        updateAutoDeleteTime(new Date(System.currentTimeMillis() + unit.toMillis(duration)));
    }

    @Override
    public void updateAutoDeleteIn(final Duration duration) {
        // Duration.ofDays(30) gives now plus 2,592,000,000 ms; toMillis throws ArithmeticException
        // for a duration too large for a long.
        updateAutoDeleteTime(new Date(System.currentTimeMillis() + duration.toMillis()));
    }

    /** Setzt die Löschzeit auf jetzt, so dass die nächste Bereinigung die Datei entfernt. */
    @Override
    public void markForCleanup() {
        updateAutoDeleteTime(new Date());
    }

    @Override
    public void setArchiveFlag() throws DatabaseFileException {
        // archive is not among the columns this class reads, so no cached field changes and the
        // flag shows only in the database.
        update("UPDATE dms_file SET archive = true, change_time = now() WHERE id = ?", id);
    }

    @Override
    public void updateFile(final File file, final String filename, final String mediaType, final int companyCode,
            final Date fileCreationTime, final boolean allowCompression, final Date autoDeleteTime) throws DatabaseFileException {
        // file.length() is taken as the exact size. If the file has become shorter by the time it
        // is read, the stream overload rejects it; bytes beyond that length are not stored.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            updateFile(in, file.length(), filename, mediaType, companyCode, fileCreationTime, allowCompression, autoDeleteTime);
        } catch (IOException e) {
            // Only opening or closing the file raises IOException here; read failures arrive
            // already wrapped by the stream overload.
            throw new DatabaseFileException("Die Datei " + file + " konnte nicht gelesen werden", e);
        }
    }

    /**
     * Liest genau inputSize Bytes aus dem Stream. Bei Versionskontrolle wird der bisherige Inhalt
     * in dms_file_version aufbewahrt.
     */
    @Override
    public void updateFile(final InputStream inputStream, long inputSize, final String filename, final String mediaType,
            final int companyCode, final Date fileCreationTime, final boolean allowCompression, final Date autoDeleteTime)
            throws DatabaseFileException {
        byte[] content;
        try {
            // The whole content is buffered in memory. Math.toIntExact rejects sizes above
            // Integer.MAX_VALUE with ArithmeticException, which the catch below wraps.
            content = inputStream.readNBytes(Math.toIntExact(inputSize));
            // readNBytes stops early at end of stream: asked for 500 bytes with only 480
            // available, it returns 480, which fails here. This exception is not caught below and
            // reaches the caller unchanged.
            if (content.length != inputSize) {
                throw new DatabaseFileException("Der Inhalt für " + filename + " ist kürzer als " + inputSize + " Bytes");
            }
            // Compression runs before a connection is taken, so no pooled connection is held while
            // gzip works.
            if (allowCompression) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                try (OutputStream gzip = new GZIPOutputStream(compressed)) {
                    gzip.write(content);
                }
                // The gzip trailer is written when the stream closes, so the bytes are taken only
                // after the try block has closed it.
                content = compressed.toByteArray();
            }
        } catch (IOException | ArithmeticException e) {
            throw new DatabaseFileException("Der Inhalt für " + filename + " konnte nicht gelesen werden", e);
        }
        Connection connection = null;
        PreparedStatement version = null;
        PreparedStatement statement = null;
        try {
            connection = database.getConnection();
            // The old content is copied into dms_file_version in the same transaction as the
            // overwrite, so a failed update rolls the copy back too. A row whose content is still
            // null produces no version, so a first upload leaves no history entry.
            if (versionControlEnabled) {
                version = connection.prepareStatement("INSERT INTO dms_file_version (file_id, name, media_type, size, compression_enabled, content)"
                        + " SELECT id, name, media_type, size, compression_enabled, content FROM dms_file WHERE id = ? AND content IS NOT NULL");
                version.setInt(1, id);
                version.executeUpdate();
            }
            statement = connection.prepareStatement("UPDATE dms_file SET name = ?, media_type = ?, company_code = ?,"
                    + " file_creation_time = ?, compression_enabled = ?, auto_delete_time = ?, size = ?, db_size = ?, content = ?,"
                    + " file_modification_time = now(), change_time = now() WHERE id = ?");
            statement.setString(1, filename);
            statement.setString(2, mediaType);
            statement.setInt(3, companyCode);
            statement.setTimestamp(4, timestamp(fileCreationTime));
            // This flag tells getInputStream whether the stored bytes must be inflated, so it must
            // match what goes into content.
            statement.setBoolean(5, allowCompression);
            statement.setTimestamp(6, timestamp(autoDeleteTime));
            // size stores the original length and db_size the stored one; they differ only when
            // compression was applied.
            statement.setLong(7, inputSize);
            statement.setLong(8, content.length);
            statement.setBytes(9, content);
            statement.setInt(10, id);
            // Zero rows means the row was deleted in the meantime; raising SQLException routes
            // this to the rollback, so the version copy is undone as well.
            if (statement.executeUpdate() == 0) {
                throw new SQLException("Die Datei mit der ID " + id + " existiert nicht mehr");
            }
            // version is still null when version control is off.
            database.commitAndCloseResources(version, statement, connection);
        } catch (SQLException e) {
            database.rollbackAndCloseResources(version, statement, connection);
            throw new DatabaseFileException("Die Datei " + id + " konnte nicht gespeichert werden", e);
        }
        // The cache is updated only after the commit succeeded. fileModificationTime uses this
        // JVM's clock, so it can differ slightly from the value now() stored.
        this.name = filename;
        this.mediaType = mediaType;
        this.companyCode = companyCode;
        this.fileCreationTime = fileCreationTime;
        this.compressionEnabled = allowCompression;
        this.autoDeleteTime = autoDeleteTime;
        this.size = inputSize;
        this.dbSize = content.length;
        this.fileModificationTime = new Date();
        this.changeTime = fileModificationTime;
    }

    @Override
    public void downloadToFile(final File destinationFile) throws DatabaseFileException {
        downloadToFile(destinationFile.toPath());
    }

    @Override
    public void downloadToFile(final Path destinationPath) throws DatabaseFileException {
        // Any existing file at the destination is overwritten. A DatabaseFileException from
        // getInputStream is not an IOException and passes through unchanged.
        try (InputStream in = getInputStream()) {
            Files.copy(in, destinationPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DatabaseFileException("Die Datei " + id + " konnte nicht nach " + destinationPath + " geschrieben werden", e);
        }
    }

    /** Liest den gespeicherten Inhalt (entpackt) und vermerkt den Zugriff. */
    @Override
    public InputStream getInputStream() throws DatabaseFileException {
        Connection connection = null;
        PreparedStatement statement = null;
        PreparedStatement access = null;
        ResultSet row = null;
        byte[] content;
        boolean compressed;
        try {
            connection = database.getConnection();
            // Content and compression flag come from the same query, so the flag always belongs to
            // these bytes.
            statement = connection.prepareStatement("SELECT content, compression_enabled FROM dms_file WHERE id = ?");
            statement.setInt(1, id);
            row = statement.executeQuery();
            // A missing row is raised as SQLException so the shared catch rolls back and wraps it.
            if (!row.next()) {
                throw new SQLException("Die Datei mit der ID " + id + " existiert nicht mehr");
            }
            content = row.getBytes("content");
            compressed = row.getBoolean("compression_enabled");
            // Reading also writes: the access time is updated in the same transaction and takes
            // effect with the commit.
            access = connection.prepareStatement("UPDATE dms_file SET last_access_time = now() WHERE id = ?");
            access.setInt(1, id);
            access.executeUpdate();
            database.commitAndCloseResources(row, statement, access, connection);
        } catch (SQLException e) {
            database.rollbackAndCloseResources(row, statement, access, connection);
            throw new DatabaseFileException("Die Datei " + id + " konnte nicht gelesen werden", e);
        }
        // Set from this JVM's clock, and only after the commit succeeded.
        lastAccessTime = new Date();
        // A null content column, for a row never filled, yields an empty stream.
        InputStream in = new ByteArrayInputStream(content == null ? new byte[0] : content);
        // Null content is returned unwrapped even when the flag is set, because GZIPInputStream
        // reads the header in its constructor and would fail on zero bytes.
        if (!compressed || content == null) {
            return in;
        }
        try {
            // Only the header is checked here; damage further in surfaces later as IOException
            // while the caller reads the returned stream.
            return new GZIPInputStream(in);
        } catch (IOException e) {
            throw new DatabaseFileException("Der gepackte Inhalt der Datei " + id + " ist beschädigt", e);
        }
    }

    @Override
    public void delete() throws DatabaseFileException {
        // Goes through update, so deleting a row that is already gone throws. This object keeps
        // its cached fields, and later database calls on it report the file as missing.
        update("DELETE FROM dms_file WHERE id = ?", id);
        LOG.info("Datei {} ({}) gelöscht", id, name);
    }

    /** Führt eine Änderung an genau dieser Datei aus; fehlt die Zeile, ist das ein Fehler. */
    private void update(String sql, Object... parameters) throws DatabaseFileException {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = database.getConnection();
            statement = connection.prepareStatement(sql);
            // Parameters are bound in order with setObject: update(sql, timestamp, id) puts the
            // timestamp at index 1 and the id at index 2.
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            if (statement.executeUpdate() == 0) {
                throw new SQLException("Die Datei mit der ID " + id + " existiert nicht mehr");
            }
            database.commitAndCloseResources(statement, connection);
        } catch (SQLException e) {
            database.rollbackAndCloseResources(statement, connection);
            throw new DatabaseFileException("Die Datei " + id + " konnte nicht geändert werden", e);
        }
    }

    private static Timestamp timestamp(Date date) {
        // Converts by epoch milliseconds and passes null through, so optional dates become SQL
        // NULL.
        return date == null ? null : new Timestamp(date.getTime());
    }
}
