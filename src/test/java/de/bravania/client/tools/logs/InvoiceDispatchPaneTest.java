/*
 * Drives the dispatch overview and the log window through their JavaFX controls against a seeded
 * test database. setUp starts the toolkit once, inserts dispatches for two companies on chosen
 * days plus print and mail log rows, and shows one pane bound to company 1. Every control access
 * goes through fx, which runs on the FX thread and waits for the result. show and select read the
 * pane only after it has finished loading. Helpers find controls by style class or child position,
 * so they depend on the pane's layout.
 */
package de.bravania.client.tools.logs;

import static org.junit.jupiter.api.Assertions.*;

import de.bravania.client.ui.dialog.StandardScene;
import de.bravania.testsupport.JdbcDatabase;
import de.bravania.testsupport.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The overview and the log window as a user drives them, on the JavaFX thread under Xvfb. */
class InvoiceDispatchPaneTest {

    static final LocalDate TODAY = LocalDate.now();
    /**
     * Maps the invoice number of every company 1 dispatch to its creation day. expected() filters
     * this map, so a new company 1 row must be added here as well.
     */
    static final Map<String, LocalDate> COMPANY_1 = new LinkedHashMap<>();
    static TestDatabase db;
    static InvoiceDispatchStore store;
    static InvoiceDispatchPane pane;
    static Stage stage;

    @BeforeAll
    static void setUp() throws Exception {
        try {
            // Implicit exit is off, so closing the stage in tearDown leaves the toolkit running
            // for other classes. A second startup throws IllegalStateException.
            Platform.startup(() -> Platform.setImplicitExit(false));
        } catch (IllegalStateException alreadyRunning) {
            // another test class of this JVM started the toolkit
        }
        db = TestDatabase.withSchema();
        DispatchFixture fix = new DispatchFixture(db);
        int xml = fix.file("r.xml", "<Invoice/>".getBytes());
        int pdf = fix.file("r.pdf", "%PDF".getBytes());
        // Monday of the current week. W-1 lies three days before it, on the previous Friday, so it
        // falls only into last week.
        LocalDate monday = TODAY.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        COMPANY_1.put("H-1", TODAY);
        COMPANY_1.put("H-2", TODAY);
        COMPANY_1.put("H-3", TODAY);
        COMPANY_1.put("G-1", TODAY.minusDays(1));
        COMPANY_1.put("W-1", monday.minusDays(3));
        COMPANY_1.put("C-1", TODAY.minusDays(30));
        // H-1 has an XRechnung file, an archived customer PDF, print job 7 and mail spool 9, which
        // tie it to the log rows inserted below.
        long h1 = fix.dispatch(1, "WERKSTATT", "H-1", noon(TODAY), DispatchFixture.workshop(), "XRECHNUNG", xml, "K", 7, 9);
        fix.archivePdf(h1, "K", pdf);
        fix.dispatch(1, "MIETWAGEN", "H-2", noon(TODAY), DispatchFixture.rental(), "PDF", pdf, "K", null, null);
        // The header "{" cannot be parsed, which gives the unreadable-header case.
        fix.dispatch(1, "NGW", "H-3", noon(TODAY), "{", "ZUGFERD", pdf, "K", null, null);
        fix.dispatch(1, "NGW", "G-1", noon(TODAY.minusDays(1)), DispatchFixture.sale(), "PDF", null, "K", null, null);
        fix.dispatch(1, "WERKSTATT", "W-1", noon(monday.minusDays(3)), null, "PDF", null, "K", null, null);
        fix.dispatch(1, "WERKSTATT", "C-1", noon(TODAY.minusDays(30)), null, "PDF", null, "K", null, null);
        // Company 2 rows on the same days must never show up, since the store is bound to company
        // 1.
        fix.dispatch(2, "WERKSTATT", "FREMD", noon(TODAY), DispatchFixture.workshop(), "PDF", pdf, "K", null, null);
        fix.dispatch(2, "WERKSTATT", "FREMD-2", noon(TODAY.minusDays(30)), null, "PDF", pdf, "K", null, null);
        // The logged_at offsets fix the order across both log tables: queued at -3 s, printed at
        // -2 s, rejected at -1 s, which is the order the log test expects.
        db.execute("INSERT INTO print_job_log (print_job_id, log_type, log, logged_at) VALUES (7, 'INFO', 'gedruckt', now() - interval '2 s');"
                + " INSERT INTO mail_spool_log (mail_spool_id, log_type, log, logged_at, exception) VALUES"
                + " (9, 'INFO', 'eingereiht', now() - interval '3 s', null), (9, 'ERROR', 'abgelehnt', now() - interval '1 s', 'java.io.IOException: 550 Postfach voll')");
        store = new InvoiceDispatchStore(new JdbcDatabase(db), 1);
        // The stage must be built on the FX thread, hence the round trip through fx.
        fx(() -> {
            stage = new Stage();
            pane = new InvoiceDispatchPane(stage, store, () -> true);
            stage.setScene(new StandardScene(pane, 1400, 820));
            stage.show();
            return null;
        });
    }

    @AfterAll
    static void tearDown() throws Exception {
        fx(() -> {
            stage.close();
            return null;
        });
        db.close();
    }

    static OffsetDateTime noon(LocalDate day) {
        return day.atTime(12, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }

    /**
     * Queues the action on the FX thread and blocks up to 20 seconds for its result. An exception
     * thrown there, including a failed assertion, comes back wrapped by get. Calling it from the
     * FX thread itself would only time out, since that thread is then blocked.
     */
    static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls the condition on the FX thread every 50 ms and fails with "timeout" once 20
        // seconds pass while it is still false.
        for (long end = System.currentTimeMillis() + 20_000; !fx(condition); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timeout");
        }
    }

    @SuppressWarnings("unchecked")
    static TableView<InvoiceDispatchStore.Entry> table() {
        return (TableView<InvoiceDispatchStore.Entry>) pane.lookup(".table-view");
    }

    static String listMessage() {
        // Reads the status label at child index 1. Changing the pane's child order breaks this
        // helper and details.
        return ((Label) pane.getChildren().get(1)).getText();
    }

    static Button button(String text) {
        return (Button) pane.lookupAll(".button").stream().filter(b -> ((Button) b).getText().equals(text)).findFirst().orElseThrow();
    }

    static String details() {
        return pane.getChildren().get(4).lookupAll(".label").stream().map(l -> ((Label) l).getText()).collect(Collectors.joining("\n"));
    }

    /** Chooses the period at position index of the list and returns the invoice numbers shown. */
    static List<String> show(int index, LocalDate from, LocalDate until) throws Exception {
        fx(() -> {
            ComboBox<?> period = (ComboBox<?>) pane.lookup(".combo-box");
            ((ComboBox<Object>) period).setValue(period.getItems().get(index));
            // Assumes the first picker found holds the start date and the second the end date.
            List<Node> pickers = List.copyOf(pane.lookupAll(".date-picker"));
            ((DatePicker) pickers.get(0)).setValue(from);
            ((DatePicker) pickers.get(1)).setValue(until);
            pane.reload();
            return null;
        });
        // The list message contains the loading text until the background load ends. Only after
        // that are the table items final.
        await(() -> !listMessage().contains("geladen"));
        return fx(() -> table().getItems().stream().map(InvoiceDispatchStore.Entry::invoiceNumber).sorted().toList());
    }

    static List<String> expected(LocalDate from, LocalDate until) {
        // Both ends are inclusive, so a row dated on from or on until counts.
        return COMPANY_1.entrySet().stream().filter(e -> !e.getValue().isBefore(from) && !e.getValue().isAfter(until))
                .map(Map.Entry::getKey).sorted().toList();
    }

    @Test
    void periodsShowOnlyTheCompanysDispatches() throws Exception {
        LocalDate monday = TODAY.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        assertEquals(List.of("H-1", "H-2", "H-3"), show(0, null, null));
        assertEquals(List.of("G-1"), show(1, null, null));
        // Period 2 is expected to cover the whole current week, Monday to Sunday, and period 3 the
        // week before. Which rows match depends on the weekday the test runs.
        assertEquals(expected(monday, monday.plusDays(6)), show(2, null, null));
        assertEquals(expected(monday.minusWeeks(1), monday.minusDays(1)), show(3, null, null));
        // A custom range of three days around C-1 finds it, and the status label reports the
        // count.
        assertEquals(List.of("C-1"), show(4, TODAY.minusDays(31), TODAY.minusDays(29)));
        assertEquals("1 Versandaufträge", fx(InvoiceDispatchPaneTest::listMessage));
        // A start after the end loads nothing and shows the validation message instead.
        assertEquals(List.of(), show(4, TODAY, TODAY.minusDays(1)));
        assertEquals("Bitte einen gültigen Zeitraum mit Von- und Bis-Datum angeben.", fx(InvoiceDispatchPaneTest::listMessage));
    }

    /** Selects the row and returns its detail text and which of PDF, ZUGFeRD, XRechnung are enabled. */
    static String select(String number) throws Exception {
        return fx(() -> {
            table().getItems().stream().filter(e -> e.invoiceNumber().equals(number)).findFirst().ifPresent(table().getSelectionModel()::select);
            // The suffix encodes the three view buttons as P, Z and X when enabled and a dash when
            // disabled. For example, "P-X" means PDF and XRechnung but no ZUGFeRD.
            return details() + "\nButtons:" + (button("Ansicht (Einfache PDF)").isDisable() ? "-" : "P")
                    + (button("Ansicht (ZUGFeRD)").isDisable() ? "-" : "Z") + (button("XRechnung speichern").isDisable() ? "-" : "X");
        });
    }

    @Test
    void detailsShowHeadersAndButtonsFollowTheFiles() throws Exception {
        show(0, null, null);
        String workshop = select("H-1");
        // H-1's own file is the XML and its PDF sits in the archive, and both P and X are expected
        // enabled. The amount 1234.5 must appear with German separators.
        for (String part : List.of("WA-100", "1.234,50 EUR", "Erika Mustermann", "B-EM 42", "Ford Focus", "Buttons:P-X")) {
            assertTrue(workshop.contains(part), part + " in " + workshop);
        }
        String rental = select("H-2");
        assertTrue(rental.contains("Mietvertrag") && rental.contains("7/12") && rental.contains("89,90 EUR")
                && rental.contains("Erika Mustermann") && rental.contains("B-EM 42") && rental.endsWith("P--"), rental);
        // A ZUGFeRD dispatch with an unparsable header still enables its ZUGFeRD view, while its
        // details show the read error.
        String unreadable = select("H-3");
        assertTrue(unreadable.contains("Die gespeicherten Kopfdaten konnten nicht gelesen werden.") && unreadable.endsWith("-Z-"), unreadable);
        show(1, null, null);
        String sale = select("G-1");
        // G-1 has no file, so every button stays disabled.
        assertTrue(sale.contains("VK-200") && sale.contains("23.990,00 EUR") && sale.contains("Erika Mustermann")
                && sale.contains("B-EM 42") && sale.endsWith("---"), sale);
    }

    @Test
    void seedDispatchesShowTheCustomerAsReceiverAndTheStoredXRechnung() throws Exception {
        // The helpers read the static pane, so it is swapped for one over the seeded database and
        // restored in finally.
        InvoiceDispatchPane shown = pane;
        Stage seedStage = fx(Stage::new);
        try (TestDatabase seeded = TestDatabase.withSchema()) {
            // The seed script path is relative to the working directory of the test run.
            seeded.execute(Files.readString(Path.of("stubs/seed.sql")));
            pane = fx(() -> {
                InvoiceDispatchPane seedPane = new InvoiceDispatchPane(seedStage, new InvoiceDispatchStore(new JdbcDatabase(seeded), 1), () -> true);
                seedStage.setScene(new StandardScene(seedPane, 1400, 820));
                seedStage.show();
                return seedPane;
            });
            assertEquals(List.of("VK-2026-0101", "VK-2026-0102", "WR-2026-3307"), show(4, LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 30)));
            String details = select("VK-2026-0102");
            assertTrue(details.contains("\nKunde · buchhaltung@") && details.endsWith("--X"), details);
        } finally {
            pane = shown;
            fx(() -> { seedStage.close(); return null; });
        }
    }

    @Test
    void logWindowMergesStepsAndShowsExceptionsOnlyWhenChecked() throws Exception {
        // A two-hour window around noon today is enough to fetch H-1 directly from the store.
        InvoiceDispatchStore.Entry entry = store.load(noon(TODAY).minusHours(1), noon(TODAY).plusHours(1)).stream()
                .filter(e -> e.invoiceNumber().equals("H-1")).findFirst().orElseThrow();
        String log = logText(store, entry, true);
        // Print and mail steps are merged in time order, each tagged with its source. The
        // exception text stays hidden while the box is unticked.
        assertTrue(log.matches("(?s).*eingereiht.*\\[Druckjob 7\\] gedruckt.*\\[Mailspool 9\\] abgelehnt\n"), log);
        assertFalse(log.contains("Postfach voll"));
        String withExceptions = logText(store, entry, false);
        assertTrue(withExceptions.contains("    Exception:\njava.io.IOException: 550 Postfach voll"), withExceptions);
        // A database without the schema makes the window end with the schema-version message
        // instead of log lines.
        try (TestDatabase empty = new TestDatabase()) {
            String old = logText(new InvoiceDispatchStore(new JdbcDatabase(empty), 1), entry, true);
            assertTrue(old.endsWith("Die Versandprotokolle benötigen mindestens Datenbankschema 76."), old);
        }
    }

    /** Opens a log window for the entry, waits for the load, optionally ticks "Exceptions anzeigen" and returns the text. */
    static String logText(InvoiceDispatchStore source, InvoiceDispatchStore.Entry entry, boolean plain) throws Exception {
        // Each window gets a worker of its own, shut down at the end so that no thread outlives
        // the call.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        BooleanSupplier open = () -> true;
        InvoiceDispatchLogWindow window = fx(() -> {
            InvoiceDispatchLogWindow w = new InvoiceDispatchLogWindow(stage, source, entry, worker, open);
            w.show();
            w.load();
            return w;
        });
        TextArea text = (TextArea) window.getScene().getRoot().lookup(".text-area");
        await(() -> !text.getText().contains("wird geladen"));
        String result = fx(() -> {
            CheckBox box = (CheckBox) window.getScene().getRoot().lookup(".check-box");
            // plain true leaves the exceptions box unticked. Otherwise the box must be enabled,
            // and it is fired before the text is read, within the same FX call.
            if (!plain) {
                assertFalse(box.isDisable());
                box.fire();
            }
            String shown = text.getText();
            window.close();
            return shown;
        });
        worker.shutdownNow();
        return result;
    }
}
