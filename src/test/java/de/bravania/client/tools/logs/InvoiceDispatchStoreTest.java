package de.bravania.client.tools.logs;

import static org.junit.jupiter.api.Assertions.*;

import de.bravania.client.tools.logs.InvoiceDispatchStore.FileKind;
import de.bravania.testsupport.JdbcDatabase;
import de.bravania.testsupport.TestDatabase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
    void loadsOneCompanysPeriodWithReadableAndUnreadableHeaders() throws Exception {
        OffsetDateTime U = T.plusDays(10);
        fix.dispatch(1, "WERKSTATT", "R-1", U, DispatchFixture.workshop(), "PDF", null, "K", null, null);
        fix.dispatch(1, "NGW", "R-2", U.plusHours(1), DispatchFixture.sale(), "PDF", null, "K", null, null);
        fix.dispatch(1, "MIETWAGEN", "R-3", U.plusHours(2), DispatchFixture.rental(), "PDF", null, "K", null, null);
        fix.dispatch(1, "NGW", "R-4", U.plusHours(3), DispatchFixture.workshop(), "PDF", null, "K", null, null);
        fix.dispatch(1, "WERKSTATT", "R-5", U.plusHours(4), "{kaputt", "PDF", null, "K", null, null);
        fix.dispatch(1, "WERKSTATT", "R-6", U.plusHours(5), null, "PDF", null, "K", null, null);
        fix.dispatch(2, "WERKSTATT", "X-1", U.plusHours(1), DispatchFixture.workshop(), "PDF", null, "K", null, null);
        fix.dispatch(1, "WERKSTATT", "R-0", U.minusDays(1), DispatchFixture.workshop(), "PDF", null, "K", null, null);

        List<InvoiceDispatchStore.Entry> rows = store.load(U.minusHours(1), U.plusHours(23));
        assertEquals(List.of("R-6", "R-5", "R-4", "R-3", "R-2", "R-1"),
                rows.stream().map(InvoiceDispatchStore.Entry::invoiceNumber).toList());
        var workshop = rows.get(5).header();
        assertEquals("WA-100", workshop.orderNumber());
        assertEquals(new BigDecimal("1234.5"), workshop.orderValue());
        assertEquals("Mustermann", workshop.party().name2());
        assertEquals("B-EM 42", workshop.vehicle().licensePlate());
        assertEquals("VK-200", rows.get(4).header().orderNumber());
        assertEquals("7/12", rows.get(3).header().orderNumber());
        assertEquals(List.of("Ohne Kaution"), rows.get(3).header().warnings());
        // header of another invoice type, malformed JSON: unreadable; no JSON: no header, readable
        assertTrue(rows.get(2).headerUnreadable());
        assertTrue(rows.get(1).headerUnreadable());
        assertNull(rows.get(0).header());
        assertFalse(rows.get(0).headerUnreadable());
    }

    @Test
    void filesFollowFormatAndArchiveAndStayWithinTheCompany(@TempDir Path dir) throws Exception {
        int xml = fix.file("r.xml", "<Invoice/>".getBytes(StandardCharsets.UTF_8));
        int archived = fix.file("r.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
        long xrechnung = fix.dispatch(1, "WERKSTATT", "F-1", T, null, "XRECHNUNG", xml, "K", null, null);
        fix.archivePdf(xrechnung, "K", archived);
        long pdf = fix.dispatch(1, "WERKSTATT", "F-2", T, null, "PDF", xml, "G", null, null);
        fix.archivePdf(pdf, "G", archived);
        long other = fix.dispatch(2, "WERKSTATT", "F-3", T, null, "XRECHNUNG", xml, "K", null, null);

        assertEquals(archived, store.findFile(xrechnung, FileKind.PDF));
        assertEquals(xml, store.findFile(xrechnung, FileKind.XRECHNUNG));
        assertNull(store.findFile(xrechnung, FileKind.ZUGFERD));
        assertEquals(xml, store.findFile(pdf, FileKind.PDF));
        assertNull(store.findFile(pdf, FileKind.XRECHNUNG));
        assertNull(store.findFile(other, FileKind.XRECHNUNG));

        Path target = dir.resolve("x.xml");
        store.download(store.findFile(xrechnung, FileKind.XRECHNUNG), target);
        assertEquals("<Invoice/>", Files.readString(target));
    }

    @Test
    void logMergesBothSourcesInTimeOrder() throws Exception {
        long id = fix.dispatch(1, "WERKSTATT", "L-1", T, null, "PDF", null, "K", 7, 9);
        db.execute("INSERT INTO print_job_log (print_job_id, log_type, log, logged_at, exception) VALUES"
                + " (7, 'INFO', 'gedruckt', '2026-03-02 12:00:02+00', null), (8, 'INFO', 'fremd', '2026-03-02 12:00:01+00', null);"
                + " INSERT INTO mail_spool_log (mail_spool_id, log_type, log, logged_at, exception) VALUES"
                + " (9, 'ERROR', 'abgelehnt', '2026-03-02 12:00:03+00', 'java.io.IOException: 550'),"
                + " (9, 'INFO', 'eingereiht', '2026-03-02 12:00:01+00', null)");
        List<InvoiceDispatchStore.LogEntry> log = store.loadLog(id);
        assertEquals(List.of("eingereiht", "gedruckt", "abgelehnt"), log.stream().map(InvoiceDispatchStore.LogEntry::message).toList());
        assertEquals("PRINT_JOB", log.get(1).source());
        assertEquals("java.io.IOException: 550", log.get(2).exception());
        assertEquals(List.of(), new InvoiceDispatchStore(new JdbcDatabase(db), 2).loadLog(id));
    }

    @Test
    void databaseWithoutTablesReportsUndefinedTable() throws Exception {
        try (TestDatabase empty = new TestDatabase()) {
            var old = new InvoiceDispatchStore(new JdbcDatabase(empty), 1);
            assertEquals("42P01", assertThrows(SQLException.class, () -> old.load(T, T.plusDays(1))).getSQLState());
        }
    }
}
