/*
 * Shows, in a JavaFX window, the print and mail log of one invoice dispatch, read through
 * InvoiceDispatchStore. The constructor builds a read-only monospaced text area with a checkbox
 * that shows or hides stored exceptions. load() runs the store query as a Task on the given
 * executor, and its handlers render the result through format, which prefixes header. loadTask
 * marks the newest request, so handlers of a replaced or cancelled task do nothing. Hiding the
 * window cancels the pending task. loadedEntries caches the last result, so toggling the checkbox
 * re-renders without another query. load() only works once the window is showing and the session
 * is open.
 */
package de.bravania.client.tools.logs;

import de.bravania.client.ui.JavaFxUIUtils;
import de.bravania.client.ui.dialog.StandardScene;

import java.sql.SQLException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class InvoiceDispatchLogWindow extends Stage {
    private static final Logger LOG = LoggerFactory.getLogger(InvoiceDispatchLogWindow.class);
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSS");

    private final InvoiceDispatchStore store;
    private final InvoiceDispatchStore.Entry entry;
    private final ExecutorService worker;
    private final BooleanSupplier sessionOpen;
    private final TextArea text = new TextArea();
    private final CheckBox technicalDetails = new CheckBox("Exceptions anzeigen");
    /**
     * This list stays empty until a load succeeds, and it is the source for re-rendering when the
     * checkbox is toggled.
     */
    private List<InvoiceDispatchStore.LogEntry> loadedEntries = List.of();
    /**
     * Holds the task whose result may still be shown, or null when no load is pending. The
     * handlers compare against this field to discard stale results.
     */
    private Task<List<InvoiceDispatchStore.LogEntry>> loadTask;

    InvoiceDispatchLogWindow(Window owner, InvoiceDispatchStore store, InvoiceDispatchStore.Entry entry,
                             ExecutorService worker, BooleanSupplier sessionOpen) {
        this.store = store;
        this.entry = entry;
        this.worker = worker;
        this.sessionOpen = sessionOpen;
        initOwner(owner);
        setTitle("Versandprotokoll - Rechnung " + entry.invoiceNumber() + " - Firma " + store.companyCode());
        text.setEditable(false);
        text.setWrapText(false);
        text.setFont(Font.font("Monospaced", 12));
        JavaFxUIUtils.installStandardRightClickMenu(text);
        // The checkbox stays disabled until a loaded list contains at least one non-blank
        // exception.
        technicalDetails.setDisable(true);
        technicalDetails.setTooltip(new Tooltip("Blendet gespeicherte Exceptions mit vollständigem Stacktrace unter den zugehörigen Logeinträgen ein."));
        // Re-renders from the cached entries with no database access and moves the caret back to
        // the top.
        technicalDetails.setOnAction(event -> {
            text.setText(format(loadedEntries));
            text.positionCaret(0);
        });
        HBox controls = new HBox(technicalDetails);
        controls.setPadding(new Insets(8));
        var content = new BorderPane(text);
        content.setTop(controls);
        var scene = new StandardScene(content, 1100, 650);
        scene.setHeaderTitle("Druck- und Mailprotokoll zur Rechnung " + entry.invoiceNumber());
        setScene(scene);
        setMinWidth(700);
        setMinHeight(400);
        // Cancelling stops a pending load when the window closes. Clearing the field also makes
        // any late success or failure handler of that task return early.
        setOnHidden(event -> {
            if (loadTask != null) {
                loadTask.cancel();
                loadTask = null;
            }
        });
    }

    long dispatchId() {
        return entry.id();
    }

    void load() {
        // Calling load before the window is shown, or after the session ends, does nothing.
        if (!sessionOpen.getAsBoolean() || !isShowing()) {
            return;
        }
        // This placeholder is replaced by either the success handler or the failure handler.
        text.setText(header() + "Protokoll wird geladen …");
        // call() runs on the worker thread and does only the database read. All UI updates happen
        // in the handlers, which JavaFX runs on its application thread.
        Task<List<InvoiceDispatchStore.LogEntry>> task = new Task<>() {
            @Override
            protected List<InvoiceDispatchStore.LogEntry> call() throws SQLException {
                return store.loadLog(entry.id());
            }
        };
        // The field is set before execute, so the identity check in the handlers already sees this
        // task. If load() is called twice, the first task's late result fails the check and is
        // dropped.
        loadTask = task;
        task.setOnSucceeded(event -> {
            // The result is shown only if this is still the newest task, the session is still open
            // and the window is still visible.
            if (loadTask != task || !sessionOpen.getAsBoolean() || !isShowing()) {
                return;
            }
            loadTask = null;
            loadedEntries = task.getValue();
            // If every entry has a null or blank exception, the checkbox is disabled, although its
            // selected state is kept.
            technicalDetails.setDisable(loadedEntries.stream().noneMatch(step ->
                    step.exception() != null && !step.exception().isBlank()));
            text.setText(format(loadedEntries));
            text.positionCaret(0);
            text.requestFocus();
        });
        task.setOnFailed(event -> {
            if (loadTask != task || !sessionOpen.getAsBoolean() || !isShowing()) {
                return;
            }
            loadTask = null;
            var throwable = task.getException();
            // The throwable is passed after the placeholder arguments, so SLF4J logs it with its
            // stack trace.
            LOG.warn("Versandprotokoll für Firma {} und Versandvorgang {} konnte nicht gelesen werden",
                    store.companyCode(), entry.id(), throwable);
            // 42P01 = undefined table, 42703 = undefined column: the database schema is too old
            String message = throwable instanceof SQLException sql
                    && ("42P01".equals(sql.getSQLState()) || "42703".equals(sql.getSQLState()))
                    ? "Die Versandprotokolle benötigen mindestens Datenbankschema 76."
                    : "Das Protokoll konnte nicht geladen werden. Details stehen im Client-Log.";
            text.setText(header() + message);
            text.positionCaret(0);
        });
        worker.execute(task);
    }

    private String header() {
        return "Rechnungsversand - Druck- und Mailprotokoll\n"
                + "Firma: " + store.companyCode() + '\n'
                + "Rechnung: " + entry.invoiceNumber() + '\n'
                + "Programm: " + entry.invoiceType() + '\n'
                + "Versand-ID: " + entry.id() + " | Rechnungs-ID: " + entry.invoiceId() + "\n\n";
    }

    /**
     * The output is the header, then one line per step in the form "dd.MM.yyyy HH:mm:ss.SSS [type]
     * [Druckjob 17] message", with the time converted to the system default zone. An empty list
     * yields the header plus a note that no history exists.
     */
    private String format(List<InvoiceDispatchStore.LogEntry> entries) {
        var result = new StringBuilder(header());
        if (entries.isEmpty()) {
            return result.append("Keine Protokolleinträge vorhanden.\n")
                    .append("Für ältere oder bereits bereinigte Vorgänge ist möglicherweise keine Historie verfügbar.")
                    .toString();
        }
        for (var step : entries) {
            // Only "PRINT_JOB" maps to "Druckjob", and any other source value is labelled
            // "Mailspool".
            String source = "PRINT_JOB".equals(step.source()) ? "Druckjob" : "Mailspool";
            result.append(TIMESTAMP.format(step.loggedAt().atZoneSameInstant(ZoneId.systemDefault())))
                    .append(" [").append(step.type()).append("] [")
                    .append(source).append(' ').append(step.sourceId()).append("] ")
                    .append(step.message()).append('\n');
            // Exceptions are appended, below their step, only while the checkbox is selected and
            // the text is not blank.
            if (technicalDetails.isSelected() && step.exception() != null && !step.exception().isBlank()) {
                result.append("    Exception:\n").append(step.exception()).append('\n');
            }
        }
        return result.toString();
    }
}
