/*
 * Reads invoice dispatch records and their logs for one company from the database. load returns
 * dispatches in a creation-time range, newest first, and readEntry turns each row into an Entry
 * with decoded header data and file ids. loadLog merges the print job and mail spool log steps of
 * one dispatch in time order. findFile picks a file id for a requested FileKind, which download
 * then fetches through the database file server. Each query filters by the company code given to
 * the constructor, opens and closes its own connection, and has a 30-second timeout. load and
 * findFile share the DISPATCH_WITH_FILES clause.
 */
package de.bravania.client.tools.logs;

import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchDocumentData;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchDocumentDataCodec;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchOrderingParty;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchVehicle;
import de.lanvotix.globals.invoice.dispatch.InvoiceType;
import de.lanvotix.globals.invoice.dispatch.RentalDocumentData;
import de.lanvotix.globals.invoice.dispatch.VehicleSalesDocumentData;
import de.lanvotix.globals.invoice.dispatch.WorkshopDocumentData;
import de.bravania.shared.db.Database;
import de.bravania.shared.db.file.DatabaseFileException;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class InvoiceDispatchStore {
    private static final Logger LOG = LoggerFactory.getLogger(InvoiceDispatchStore.class);
    /**
     * Both joins are LEFT JOINs, so dispatches without an archive or PDF still match, with
     * archive_file_id as null. The archive row is matched on invoice id, company and invoice type,
     * and the PDF row on pdf_type equal to the dispatch's receiver type.
     */
    private static final String DISPATCH_WITH_FILES = """
            FROM invoice_dispatch_log log
            LEFT JOIN invoice_archive archive ON archive.invoice_id = log.invoice_id
                AND archive.company_code = log.company_code AND archive.invoice_type = log.invoice_type
            LEFT JOIN invoice_archive_pdf pdf ON pdf.invoice_id = archive.invoice_id AND pdf.pdf_type = log.receiver_type
            """;

    private final Database database;
    private final int companyCode;

    InvoiceDispatchStore(Database database, int companyCode) {
        this.database = database;
        this.companyCode = companyCode;
    }

    int companyCode() {
        return companyCode;
    }

    /**
     * The dispatch CTE fetches the print job and mail spool ids, and both log tables are joined on
     * them and merged with UNION ALL. Steps are sorted by logged_at, with id breaking ties. A null
     * id, or a dispatch id that is unknown for this company, contributes no rows, so the result
     * can be an empty list. Reading exception through to_jsonb(step)->>'exception' yields null
     * instead of an error when a log table lacks that column.
     */
    List<LogEntry> loadLog(long dispatchId) throws SQLException {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("""
                     WITH dispatch AS (
                         SELECT print_job_id, mail_spool_id FROM invoice_dispatch_log WHERE company_code=? AND id=?
                     ), details AS (
                         SELECT step.id, 'PRINT_JOB' AS source, step.print_job_id AS source_id,
                                step.log_type, step.log, step.logged_at, to_jsonb(step)->>'exception' AS exception
                         FROM print_job_log step JOIN dispatch ON dispatch.print_job_id=step.print_job_id
                         UNION ALL
                         SELECT step.id, 'MAIL_SPOOL' AS source, step.mail_spool_id AS source_id,
                                step.log_type, step.log, step.logged_at, to_jsonb(step)->>'exception' AS exception
                         FROM mail_spool_log step JOIN dispatch ON dispatch.mail_spool_id=step.mail_spool_id
                     )
                     SELECT source, source_id, log_type, log, logged_at, exception FROM details ORDER BY logged_at, id
                     """)) {
            statement.setQueryTimeout(30);
            statement.setInt(1, companyCode);
            // The parameter order follows the query: company code first, then dispatch id.
            statement.setLong(2, dispatchId);
            try (ResultSet rows = statement.executeQuery()) {
                List<LogEntry> entries = new ArrayList<>();
                while (rows.next()) {
                    entries.add(new LogEntry(rows.getString("source"), rows.getInt("source_id"),
                            rows.getString("log_type"), rows.getString("log"),
                            rows.getObject("logged_at", OffsetDateTime.class), rows.getString("exception")));
                }
                return entries;
            }
        }
    }

    /**
     * The range is half-open, from inclusive and until exclusive. Passing one midnight and the
     * next therefore covers exactly one day, with no overlap between adjacent ranges.
     */
    List<Entry> load(OffsetDateTime from, OffsetDateTime until) throws SQLException {
        // DISPATCH_WITH_FILES ends in a newline, so the concatenated employee join starts on its
        // own line. full_name is null when no employee row matches.
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("""
                     SELECT log.id, log.invoice_id, log.invoice_type, log.invoice_number, log.invoice_date,
                            log.document_data, log.invoice_format, log.file_id, pdf.file_id AS archive_file_id,
                            log.receiver_type, log.status, log.delivery_channel, log.recipient, log.workstation,
                            log.employee_id, employee.full_name, log.created_at, log.generated_at, log.completed_at,
                            log.last_attempt_at, log.protocol_code, log.provider_reference, log.error_message,
                            log.provider_response
                     """ + DISPATCH_WITH_FILES + """
                     LEFT JOIN mitarbeiter employee ON employee.id = log.employee_id AND employee.company_code = log.company_code
                     WHERE log.company_code = ? AND log.created_at >= ? AND log.created_at < ?
                     ORDER BY log.created_at DESC, log.id DESC
                     """)) {
            statement.setQueryTimeout(30);
            statement.setInt(1, companyCode);
            statement.setObject(2, from);
            statement.setObject(3, until);
            try (ResultSet rows = statement.executeQuery()) {
                List<Entry> entries = new ArrayList<>();
                while (rows.next()) {
                    entries.add(readEntry(rows));
                }
                return entries;
            }
        }
    }

    /**
     * The result is null when no dispatch with this id exists for the company, or when the
     * dispatch has no file of the requested kind.
     */
    Integer findFile(long dispatchId, FileKind kind) throws SQLException {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("""
                     SELECT log.invoice_format, log.file_id, pdf.file_id AS archive_file_id
                     """ + DISPATCH_WITH_FILES + """
                     WHERE log.company_code = ? AND log.id = ?
                     """)) {
            statement.setQueryTimeout(30);
            statement.setInt(1, companyCode);
            statement.setLong(2, dispatchId);
            try (ResultSet row = statement.executeQuery()) {
                return row.next() ? readFiles(row).fileId(kind) : null;
            }
        }
    }

    void download(int fileId, Path target) throws DatabaseFileException {
        database.getFileServer().loadFile(fileId).downloadToFile(target);
    }

    /**
     * document_data is decoded according to invoice_type. A null JSON leaves the header null with
     * headerUnreadable false. Bad JSON, or a type name that is not an InvoiceType, sets
     * headerUnreadable and logs only the exception class name.
     */
    private static Entry readEntry(ResultSet row) throws SQLException {
        long id = row.getLong("id");
        String type = row.getString("invoice_type");
        String json = row.getString("document_data");
        InvoiceDispatchDocumentData data = null;
        boolean unreadable = false;
        if (json != null) {
            try {
                data = InvoiceDispatchDocumentDataCodec.read(json, InvoiceType.valueOf(type));
            } catch (IOException | IllegalArgumentException e) {
                unreadable = true;
                LOG.warn("Rechnungskopfdaten für Versandvorgang {} konnten nicht gelesen werden ({})",
                        id, e.getClass().getSimpleName());
            }
        }
        return new Entry(id, row.getLong("invoice_id"), type, row.getString("invoice_number"),
                row.getObject("invoice_date", LocalDate.class), Header.from(data), unreadable, readFiles(row),
                row.getString("receiver_type"), row.getString("status"), row.getString("delivery_channel"),
                row.getString("recipient"), row.getString("workstation"), row.getObject("employee_id", Integer.class),
                row.getString("full_name"), row.getObject("created_at", OffsetDateTime.class),
                row.getObject("generated_at", OffsetDateTime.class), row.getObject("completed_at", OffsetDateTime.class),
                row.getObject("last_attempt_at", OffsetDateTime.class), row.getString("protocol_code"),
                row.getString("provider_reference"), row.getString("error_message"), row.getString("provider_response"));
    }

    /**
     * Each query that calls this must select invoice_format, file_id and archive_file_id, as load
     * and findFile both do.
     */
    private static FileIds readFiles(ResultSet row) throws SQLException {
        return new FileIds(row.getString("invoice_format"), row.getObject("file_id", Integer.class),
                row.getObject("archive_file_id", Integer.class));
    }

    enum FileKind {PDF, ZUGFERD, XRECHNUNG}

    record LogEntry(String source, int sourceId, String type, String message, OffsetDateTime loggedAt,
                    String exception) {}

    /**
     * dispatch is the file stored with the dispatch in its own format, and archive is the archived
     * PDF. For example, format "ZUGFERD" with dispatch 12 and archive 7 gives PDF→7, ZUGFERD→12
     * and XRECHNUNG→null.
     */
    record FileIds(String format, Integer dispatch, Integer archive) {
        Integer fileId(FileKind kind) {
            return switch (kind) {
                // A PDF prefers the dispatch file only when the dispatch format is PDF and its id
                // is set, and otherwise falls back to the archive PDF, which may be null.
                case PDF -> "PDF".equals(format) && dispatch != null ? dispatch : archive;
                case ZUGFERD -> "ZUGFERD".equals(format) ? dispatch : null;
                case XRECHNUNG -> "XRECHNUNG".equals(format) ? dispatch : null;
            };
        }
    }

    record Entry(long id, long invoiceId, String invoiceType, String invoiceNumber, LocalDate invoiceDate,
                 Header header, boolean headerUnreadable, FileIds files, String receiverType, String status,
                 String channel, String recipient, String workstation, Integer employeeId, String employee,
                 OffsetDateTime createdAt, OffsetDateTime generatedAt, OffsetDateTime completedAt,
                 OffsetDateTime lastAttemptAt, String protocolCode, String providerReference, String error,
                 String providerResponse) {
        /**
         * The send time is set only for status "SENT", and prefers lastAttemptAt over completedAt.
         * A SENT entry with both null yields null, as does any other status.
         */
        OffsetDateTime sentAt() {
            return "SENT".equals(status) ? lastAttemptAt != null ? lastAttemptAt : completedAt : null;
        }
    }

    /**
     * Holds the header fields shared by all document kinds for display. rental is set only for
     * rental documents.
     */
    record Header(String orderNumber, LocalDate orderDate, BigDecimal orderValue, String currency, String currencyCode,
                  InvoiceDispatchOrderingParty party, InvoiceDispatchVehicle vehicle,
                  RentalDocumentData.Rental rental, List<String> warnings) {
        /**
         * A null input, or any subtype other than workshop, vehicle sales or rental, yields null.
         * A missing order or rental record leaves its number, date, amount and currency fields
         * null, while party, vehicle and warnings are still copied.
         */
        static Header from(InvoiceDispatchDocumentData data) {
            if (data instanceof WorkshopDocumentData workshop) {
                var order = workshop.order();
                return new Header(order == null ? null : order.number(), order == null ? null : order.date(),
                        order == null ? null : order.totalAmount(), order == null ? null : order.currency(),
                        order == null ? null : order.currencyCode(), workshop.orderingParty(), workshop.vehicle(),
                        null, workshop.readWarnings());
            }
            if (data instanceof VehicleSalesDocumentData sale) {
                var order = sale.order();
                return new Header(order == null ? null : order.number(), order == null ? null : order.date(),
                        order == null ? null : order.totalAmount(), order == null ? null : order.currency(),
                        order == null ? null : order.currencyCode(), sale.orderingParty(), sale.vehicle(),
                        null, sale.readWarnings());
            }
            if (data instanceof RentalDocumentData rentalData) {
                var rental = rentalData.rental();
                String number = rental == null ? null : rental.number();
                // The year is prefixed only when both number and year are present, so year Y with
                // number N becomes "Y/N", and a missing year leaves "N".
                if (number != null && rental.year() != null) {
                    number = rental.year() + "/" + number;
                }
                return new Header(number, rental == null ? null : rental.date(),
                        rental == null ? null : rental.totalAmount(), rental == null ? null : rental.currency(),
                        rental == null ? null : rental.currencyCode(), rentalData.orderingParty(), rentalData.vehicle(),
                        rental, rentalData.readWarnings());
            }
            return null;
        }
    }
}
