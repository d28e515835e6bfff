/*
 * Checks store behaviour against one database shared by both tests. It covers which stored headers
 * are flagged, how load bounds and orders its rows, and that file and log lookups stay within the
 * store's company. Rows are written with DispatchFixture at fixed instants counted from T.
 */
package de.bravania.client.tools.logs;

import static org.junit.jupiter.api.Assertions.*;

import de.bravania.client.tools.logs.InvoiceDispatchStore.FileKind;
import de.bravania.testsupport.JdbcDatabase;
import de.bravania.testsupport.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the store the overview does not show directly: header errors, file lookup and company bounds. */
class InvoiceDispatchStoreTest {

    static final OffsetDateTime T = OffsetDateTime.of(2026, 3, 2, 12, 0, 0, 0, ZoneOffset.UTC);
    static TestDatabase db;
    static DispatchFixture fix;
    static InvoiceDispatchStore store;

    @BeforeAll
    static void setUp() throws Exception {
        db = TestDatabase.withSchema();
        fix = new DispatchFixture(db);
        store = new InvoiceDispatchStore(new JdbcDatabase(db), 1);
    }

    @AfterAll
    static void tearDown() throws Exception {
        db.close();
    }

    @Test
    void headerOfAnotherTypeOrBrokenIsUnreadableAndMissingIsNot() throws Exception {
        // R-1 carries a workshop header on a sales dispatch, R-2 an unsupported schema version and
        // R-3 an unknown invoice type, and all three must be flagged.
        fix.dispatch(1, "NGW", "R-1", T, DispatchFixture.workshop(), "PDF", null, "K", null, null);
        fix.dispatch(1, "WERKSTATT", "R-2", T.plusHours(1), "{\"invoiceType\":\"WERKSTATT\",\"schemaVersion\":2}", "PDF", null, "K", null, null);
        fix.dispatch(1, "UNBEKANNT", "R-3", T.plusHours(2), DispatchFixture.workshop(), "PDF", null, "K", null, null);
        // A missing header is not an error: R-4 is not flagged and simply has no header.
        fix.dispatch(1, "WERKSTATT", "R-4", T.plusHours(3), null, "PDF", null, "K", null, null);
        // the range is half-open: a row at its end is not loaded
        fix.dispatch(1, "WERKSTATT", "R-5", T.plusHours(4), null, "PDF", null, "K", null, null);
        List<InvoiceDispatchStore.Entry> rows = store.load(T, T.plusHours(4));
        // Rows come newest first.
        assertEquals(List.of("R-4", "R-3", "R-2", "R-1"), rows.stream().map(InvoiceDispatchStore.Entry::invoiceNumber).toList());
        assertEquals(List.of(false, true, true, true), rows.stream().map(InvoiceDispatchStore.Entry::headerUnreadable).toList());
        assertTrue(rows.stream().allMatch(row -> row.header() == null));
    }

    @Test
    void filesAreLookedUpWithinTheCompanyAndDownloaded(@TempDir Path dir) throws Exception {
        int xml = fix.file("r.xml", "<Invoice/>".getBytes());
        int archived = fix.file("r.pdf", "%PDF".getBytes());
        // Both dispatches share the XML file and print job 7, so only the company check tells them
        // apart.
        long own = fix.dispatch(1, "WERKSTATT", "F-1", T, null, "PDF", xml, "G", 7, null);
        fix.archivePdf(own, "G", archived);
        long other = fix.dispatch(2, "WERKSTATT", "F-2", T, null, "XRECHNUNG", xml, "K", 7, null);
        db.execute("INSERT INTO print_job_log (print_job_id, log_type, log) VALUES (7, 'INFO', 'gedruckt')");

        // For a PDF-format dispatch the store returns the dispatch's own file id, not the archived
        // PDF.
        assertEquals(xml, store.findFile(own, FileKind.PDF));
        assertNull(store.findFile(other, FileKind.XRECHNUNG));
        // The other company's dispatch gets neither its file nor the print job log it would share.
        assertEquals(List.of(), store.loadLog(other));
        assertEquals(1, store.loadLog(own).size());
        Path target = dir.resolve("x.xml");
        store.download(xml, target);
        assertEquals("<Invoice/>", Files.readString(target));
    }
}
