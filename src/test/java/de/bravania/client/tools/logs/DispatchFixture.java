/*
 * Writes rows into the invoice dispatch tables of a test database. Tests create files first with
 * file, pass the returned ids to dispatch, and may then link an archived PDF to a dispatch with
 * archivePdf, which copies company, invoice id and type from the dispatch row. The static header
 * builders return codec JSON for a workshop, a sale and a rental, all sharing one party and
 * vehicle.
 */
package de.bravania.client.tools.logs;

import de.bravania.testsupport.TestDatabase;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchDocumentDataCodec;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchOrder;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchOrderingParty;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchVehicle;
import de.lanvotix.globals.invoice.dispatch.RentalDocumentData;
import de.lanvotix.globals.invoice.dispatch.VehicleSalesDocumentData;
import de.lanvotix.globals.invoice.dispatch.WorkshopDocumentData;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;

/** Rows of the invoice dispatch tables for tests. */
final class DispatchFixture {

    /**
     * Invoice date of every row and header. Because this day is fixed, the pane test's period
     * expectations rest on created_at instead.
     */
    static final LocalDate DAY = LocalDate.of(2026, 3, 2);
    static final InvoiceDispatchOrderingParty PARTY = new InvoiceDispatchOrderingParty("K-4711", "Erika", "Mustermann", "10115", "Berlin", "DE");
    static final InvoiceDispatchVehicle VEHICLE = new InvoiceDispatchVehicle("B-EM 42", "Ford", "Focus", "WF0XXXGCDX1234567");
    /**
     * Shared by every fixture in the JVM. dispatch pre-increments it, so the first row gets
     * invoice id 1001 and later rows get distinct ids.
     */
    private static long invoiceIds = 1000;

    private final TestDatabase db;

    DispatchFixture(TestDatabase db) {
        this.db = db;
    }

    static String workshop() throws Exception {
        return InvoiceDispatchDocumentDataCodec.write(new WorkshopDocumentData(1,
                new InvoiceDispatchOrder("WA-100", DAY, new BigDecimal("1234.5"), "EUR", "978"), PARTY, VEHICLE, List.of()));
    }

    /**
     * Passes null for the fourth order value and for the last list, so this header holds absent
     * values where the workshop header has them filled.
     */
    static String sale() throws Exception {
        return InvoiceDispatchDocumentDataCodec.write(new VehicleSalesDocumentData(1,
                new InvoiceDispatchOrder("VK-200", DAY, new BigDecimal("23990"), null, "EUR"), PARTY, VEHICLE, null));
    }

    static String rental() throws Exception {
        return InvoiceDispatchDocumentDataCodec.write(new RentalDocumentData(1, new RentalDocumentData.Rental("12", 7, DAY,
                new BigDecimal("89.9"), "EUR", "978", DAY.minusDays(3), DAY, "W3"), PARTY, VEHICLE, List.of("Ohne Kaution")));
    }

    /** Inserts one dispatch and returns its id. */
    long dispatch(int company, String type, String number, OffsetDateTime created, String json, String format,
                  Integer fileId, String receiver, Integer printJob, Integer mailSpool) throws Exception {
        // Status, channel and recipient are literals, so twelve placeholders remain, and RETURNING
        // id yields the new key as a one-row result.
        try (Connection c = db.connect(); PreparedStatement ps = c.prepareStatement("""
                INSERT INTO invoice_dispatch_log (company_code, invoice_id, invoice_type, invoice_number, invoice_date,
                    document_data, invoice_format, file_id, receiver_type, status, delivery_channel, recipient, created_at,
                    print_job_id, mail_spool_id)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'SENT', 'MAIL', 'rechnung@example.org', ?, ?, ?) RETURNING id""")) {
            // The order must follow the placeholders: created comes after receiver because the
            // three literals sit between them. Null file, print job or mail spool ids are bound as
            // null.
            Object[] values = {company, ++invoiceIds, type, number, DAY, json, format, fileId, receiver, created, printJob, mailSpool};
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** Archives the PDF of the dispatch's invoice for the given receiver type. */
    void archivePdf(long dispatchId, String pdfType, int fileId) throws Exception {
        // Both inserts select by dispatch id, so an unknown id inserts nothing. The PDF row reuses
        // the dispatch's invoice id, which ties it to the archive row.
        db.execute("INSERT INTO invoice_archive (company_code, invoice_id, invoice_type) SELECT company_code, invoice_id, invoice_type"
                + " FROM invoice_dispatch_log WHERE id = " + dispatchId + ";"
                + " INSERT INTO invoice_archive_pdf (invoice_id, pdf_type, file_id) SELECT invoice_id, '" + pdfType + "', " + fileId
                + " FROM invoice_dispatch_log WHERE id = " + dispatchId);
    }

    /**
     * size and db_size both take the byte count, e.g. 10 for "<Invoice/>".
     */
    int file(String name, byte[] content) throws Exception {
        try (Connection c = db.connect(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO dms_file (name, size, db_size, content) VALUES (?, ?, ?, ?) RETURNING id")) {
            ps.setString(1, name);
            ps.setLong(2, content.length);
            ps.setLong(3, content.length);
            ps.setBytes(4, content);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
