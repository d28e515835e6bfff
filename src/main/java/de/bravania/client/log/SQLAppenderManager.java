/*
 * Collects qualifying log events as plain entries in a shared list and drains that list into the
 * database as one batch insert per write. add queues a write task on the single writer thread
 * whenever a database is set, setDatabase drains whatever accumulated before it, and flush runs
 * the same drain on the calling thread. Two locks split the work: the buffer monitor guards the
 * list, and writeLock lets only one drain talk to the database at a time.
 */
package de.bravania.client.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import de.bravania.shared.db.Database;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puffert die Meldungen des {@link SQLAppender} und schreibt sie in die Tabelle client_log,
 * solange eine Datenbank gesetzt ist. Geschrieben wird in einem eigenen Thread;
 * {@link #flush()} schreibt den Puffer sofort. Meldungen, die beim Schreiben selbst entstehen,
 * werden nicht gepuffert.
 */
public final class SQLAppenderManager {

    private static final Logger LOG = LoggerFactory.getLogger(SQLAppenderManager.class);
    private static final SQLAppenderManager INSTANCE = new SQLAppenderManager();

    /**
     * Events are reduced to plain values when added, so a buffered row no longer depends on the
     * logback event, and the stack trace is kept as text.
     */
    private record Entry(long time, String level, String logger, String message, String exception) {
    }

    private final List<Entry> buffer = new ArrayList<>();
    /**
     * Per-thread flag that is set while this thread is writing. add drops any event raised
     * meanwhile, such as the warning logged on a failed write, which could otherwise feed back
     * into the buffer.
     */
    private final ThreadLocal<Boolean> writing = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * One daemon thread runs all queued writes in order and does not keep the JVM alive. Entries
     * still buffered at exit are written only if flush runs first.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SQLAppender-Writer");
        thread.setDaemon(true);
        return thread;
    });
    private final Object writeLock = new Object();
    private volatile Database database;
    private volatile String clientUuid;
    private final String clientHost;

    private SQLAppenderManager() {
        String host;
        try {
            // If the host name cannot be resolved, client_host is written as null on every row.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = null;
        }
        clientHost = host;
    }

    public static SQLAppenderManager GetInstance() {
        return INSTANCE;
    }

    /**
     * Die UUID des Clients, die zu jeder Zeile geschrieben wird.
     */
    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    /**
     * Setzt die Datenbank, in die geschrieben wird; {@code null} hält die Meldungen im Puffer.
     */
    public void setDatabase(Database database) {
        this.database = database;
        if (database != null) {
            writer.execute(this::writeBuffer);
        }
    }

    void add(ILoggingEvent event) {
        if (writing.get()) {
            return;
        }
        IThrowableProxy throwable = event.getThrowableProxy();
        Entry entry = new Entry(event.getTimeStamp(), event.getLevel().toString(), event.getLoggerName(), event.getFormattedMessage(),
                throwable == null ? null : ThrowableProxyUtil.asString(throwable));
        synchronized (buffer) {
            buffer.add(entry);
        }
        // Every add made while a database is set queues a task. A task that finds the buffer
        // already drained returns at once, so a burst of events usually ends up in a few batches.
        if (database != null) {
            writer.execute(this::writeBuffer);
        }
    }

    /**
     * Schreibt alle gepufferten Meldungen sofort, sofern eine Datenbank gesetzt ist.
     */
    public void flush() {
        writeBuffer();
    }

    private void writeBuffer() {
        // The previous flag value is restored rather than reset to false, so suppression stays in
        // place if this call runs inside an outer write on the same thread.
        boolean wasWriting = writing.get();
        writing.set(Boolean.TRUE);
        try {
            synchronized (writeLock) {
                // database is read once, so the null check and the write use the same instance
                // even if setDatabase changes it at the same moment.
                Database db = database;
                List<Entry> entries;
                synchronized (buffer) {
                    if (db == null || buffer.isEmpty()) {
                        return;
                    }
                    // Copying and clearing under the buffer lock lets add keep appending while the
                    // slow database write runs outside that lock.
                    entries = new ArrayList<>(buffer);
                    buffer.clear();
                }
                try {
                    write(db, entries);
                } catch (SQLException | RuntimeException e) {
                    synchronized (buffer) {
                        // Failed entries go back to the front, ahead of anything added during the
                        // attempt, so the original order is kept for the next try. A later add,
                        // setDatabase or flush retries them.
                        buffer.addAll(0, entries);
                    }
                    LOG.warn("Protokollzeilen konnten nicht in client_log geschrieben werden: {}", e.getLocalizedMessage());
                }
            }
        } finally {
            writing.set(wasWriting);
        }
    }

    /**
     * Sends all entries as one batched insert and commits. On any failure it rolls back, closes
     * the resources and rethrows, so writeBuffer can put the entries back. clientUuid is read at
     * write time, so rows buffered before setClientUuid get the UUID that is current when they are
     * written.
     */
    private void write(Database db, List<Entry> entries) throws SQLException {
        Connection connection = db.getConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(
                    "INSERT INTO client_log (logged_at, level, logger, message, exception, client_uuid, client_host) VALUES (?, ?, ?, ?, ?, ?, ?)");
            for (Entry entry : entries) {
                // The event time in epoch milliseconds becomes the logged_at timestamp.
                statement.setTimestamp(1, new Timestamp(entry.time()));
                statement.setString(2, entry.level());
                statement.setString(3, entry.logger());
                statement.setString(4, entry.message());
                statement.setString(5, entry.exception());
                statement.setString(6, clientUuid);
                statement.setString(7, clientHost);
                statement.addBatch();
            }
            statement.executeBatch();
            db.commitAndCloseResources(statement, connection);
        } catch (SQLException | RuntimeException e) {
            db.rollbackAndCloseResources(statement, connection);
            throw e;
        }
    }
}
