/*
 * Builds a JavaFX pane that lists invoice dispatch records for a chosen time period, shows the
 * selected record's business and dispatch details, and lets the user open the stored PDF or
 * ZUGFeRD file or save the XRechnung file. All database and file work runs as JavaFX Tasks on one
 * shared single-thread daemon executor, so list loads, file downloads and the log window's queries
 * run one after another off the UI thread. The fields loadTask and fileTask hold the newest task
 * of each kind, and completion handlers ignore a task that is no longer current or that finishes
 * after the session closed. Selecting a table row rebuilds the detail panel and the file buttons,
 * and stop() cancels pending work, closes the log window and shuts the executor down.
 */
package de.bravania.client.tools.logs;

import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchOrderingParty;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchVehicle;
import de.lanvotix.globals.invoice.dispatch.RentalDocumentData;
import de.bravania.client.ui.JavaFxUIUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.converter.LocalDateStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Overview of invoice dispatch orders. */
final class InvoiceDispatchPane extends VBox {

    private static final Logger LOG = LoggerFactory.getLogger(InvoiceDispatchPane.class);
    /**
     * Strict resolving with the "uuuu" year makes impossible input such as 31.02. fail instead of
     * being moved to a valid day; the same formatter parses and formats the pickers' text and
     * formats every displayed date.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.uuuu")
            .withResolverStyle(ResolverStyle.STRICT);
    /**
     * Used only for display, after timestamp() has converted the value into the pane's zone.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /**
     * Shared by the empty-selection hint and the two-column detail grid, so the detail area keeps
     * its height whether or not a row is selected and the table above does not jump.
     */
    private static final double DETAIL_GROUP_MIN_HEIGHT = 270;

    private final Window window;
    private final InvoiceDispatchStore store;
    /**
     * Checked before work starts and again in completion handlers and inside tasks; once it
     * returns false, results are discarded and the UI is left as it is.
     */
    private final BooleanSupplier sessionOpen;
    /**
     * Read once at construction; both the query boundaries in reload() and the displayed
     * timestamps use this zone.
     */
    private final ZoneId zone = ZoneId.systemDefault();
    /**
     * One thread runs all tasks in order, including those the log window submits, so a new list
     * load waits until a running download finishes; the daemon flag keeps this thread from holding
     * the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(action -> {
        Thread thread = new Thread(action, "DMSClient Rechnungsversand");
        thread.setDaemon(true);
        return thread;
    });
    private final TableView<InvoiceDispatchStore.Entry> table = new TableView<>();
    private final Label tablePlaceholder = new Label();
    private final ComboBox<Period> period = new ComboBox<>();
    private final DatePicker fromDate = new DatePicker();
    private final DatePicker untilDate = new DatePicker();
    /**
     * Shown only for the CUSTOM period; createFilters binds its managed property to its
     * visibility, so hiding it also frees its layout space.
     */
    private final HBox customDates = new HBox(8, new Label("Von"), fromDate, new Label("Bis"), untilDate);
    private final VBox details = new VBox();
    private final Label listMessage = new Label();
    private final Label fileMessage = new Label();
    private final Button pdf = new Button("Ansicht (Einfache PDF)");
    private final Button zugferd = new Button("Ansicht (ZUGFeRD)");
    private final Button xrechnung = new Button("XRechnung speichern");
    private final Button logDetails = new Button("Details");
    /**
     * At most one log window is kept; showLog reuses it for the same dispatch record and replaces
     * it for another.
     */
    private InvoiceDispatchLogWindow logWindow;

    /**
     * The most recently started list load, or null when none is pending; handlers compare against
     * it so a superseded or cancelled load cannot overwrite newer results.
     */
    private Task<List<InvoiceDispatchStore.Entry>> loadTask;
    /**
     * Non-null while a file download runs; during that time updateFileButtons disables all three
     * file buttons and requestFile refuses new requests, so only one file operation runs at a
     * time.
     */
    private Task<Void> fileTask;

    InvoiceDispatchPane(Window window, InvoiceDispatchStore store, BooleanSupplier sessionOpen) {
        super(10);
        this.window = window;
        this.store = store;
        this.sessionOpen = sessionOpen;

        // The columns and placeholder must exist before the selection listener and the initial
        // showDetails(null) below use the table.
        configureTable();
        table.setMinHeight(140);
        VBox.setVgrow(table, Priority.ALWAYS);

        // Pinning minimum and maximum to the preferred height makes the detail box exactly as tall
        // as its content, while the table, with Vgrow ALWAYS, takes all remaining vertical space.
        details.setMinHeight(Region.USE_PREF_SIZE);
        details.setMaxHeight(Region.USE_PREF_SIZE);
        details.setPadding(new Insets(10));
        details.setStyle("-fx-background-color: -fx-control-inner-background; -fx-border-color: -fx-box-border;");
        fileMessage.setWrapText(true);

        pdf.setGraphic(JavaFxUIUtils.loadIcon("/icons/16x16/mimetypes/application-pdf.png"));
        zugferd.setGraphic(JavaFxUIUtils.loadIcon("/icons/16x16/mimetypes/application-pdf.png"));
        xrechnung.setGraphic(JavaFxUIUtils.loadIcon("/icons/Development/16x16/file_xml.png"));
        logDetails.setGraphic(JavaFxUIUtils.loadIcon("/icons/Development/16x16/application-logs.png"));
        Region buttonSpace = new Region();
        HBox.setHgrow(buttonSpace, Priority.ALWAYS);
        HBox fileButtons = new HBox(8, pdf, zugferd, xrechnung, buttonSpace, logDetails);
        pdf.setOnAction(event -> requestFile(InvoiceDispatchStore.FileKind.PDF));
        zugferd.setOnAction(event -> requestFile(InvoiceDispatchStore.FileKind.ZUGFERD));
        xrechnung.setOnAction(event -> requestFile(InvoiceDispatchStore.FileKind.XRECHNUNG));
        logDetails.setOnAction(event -> showLog());

        // Every selection change, including the selection becoming null, rebuilds the details and
        // re-evaluates the file buttons.
        table.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldEntry, entry) -> showDetails(entry));
        // Puts the selection hint in place and disables the buttons before any row exists.
        showDetails(null);

        // Child order sets the layout from top to bottom: filters, list message, table, detail
        // heading, detail box, file buttons, file message.
        getChildren().addAll(createFilters(), listMessage, table,
                heading("Details zum Versandvorgang"), details, fileButtons, fileMessage);
    }

    /**
     * The period defaults to TODAY before its action handler is attached, so building the filters
     * starts no load by itself. Picker changes go through reloadCustom, so editing dates while a
     * fixed period is selected issues no query.
     */
    private HBox createFilters() {
        period.getItems().setAll(Period.values());
        period.setValue(Period.TODAY);
        fromDate.setConverter(new LocalDateStringConverter(DATE, DATE));
        untilDate.setConverter(new LocalDateStringConverter(DATE, DATE));
        JavaFxUIUtils.installStandardRightClickMenu(fromDate.getEditor());
        JavaFxUIUtils.installStandardRightClickMenu(untilDate.getEditor());
        fromDate.setPromptText("Von");
        untilDate.setPromptText("Bis");
        fromDate.setPrefWidth(135);
        untilDate.setPrefWidth(135);
        customDates.setAlignment(Pos.CENTER_LEFT);
        customDates.managedProperty().bind(customDates.visibleProperty());
        customDates.setVisible(false);

        // Visibility is set before reloading, so choosing CUSTOM with empty pickers shows the date
        // fields together with the invalid-period message from reload().
        period.setOnAction(event -> {
            customDates.setVisible(period.getValue() == Period.CUSTOM);
            reload();
        });
        fromDate.valueProperty().addListener((observable, oldDate, newDate) -> reloadCustom());
        untilDate.valueProperty().addListener((observable, oldDate, newDate) -> reloadCustom());

        Button refresh = new Button("Aktualisieren");
        refresh.setOnAction(event -> reload());
        HBox filters = new HBox(10, new Label("Faktura-Zeit"), period, customDates, refresh);
        filters.setAlignment(Pos.CENTER_LEFT);
        return filters;
    }

    /**
     * Lets the pickers trigger a reload only while their values are actually used by the CUSTOM
     * period.
     */
    private void reloadCustom() {
        if (period.getValue() == Period.CUSTOM) {
            reload();
        }
    }

    /**
     * Does nothing while the session is closed; otherwise empties the table and starts a
     * background load for the selected period.
     */
    void reload() {
        if (!sessionOpen.getAsBoolean()) {
            return;
        }
        // Replacing loadTask makes the old task's handlers see loadTask != task and skip; even if
        // cancel comes too late to stop the query, its result is dropped.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        table.getItems().clear();

        // Fixed periods ignore the picker values; CUSTOM passes them through, possibly null.
        DateRange range = period.getValue()
                .range(LocalDate.now(zone), fromDate.getValue(), untilDate.getValue());
        // Rejects a missing date or an until date before the from date; equal dates are allowed
        // and mean a single day.
        if (range.from() == null || range.until() == null || range.until().isBefore(range.from())) {
            listMessage.setText("Bitte einen gültigen Zeitraum mit Von- und Bis-Datum angeben.");
            tablePlaceholder.setText("Kein gültiger Zeitraum gewählt");
            return;
        }
        listMessage.setText("Versandaufträge werden geladen …");
        tablePlaceholder.setText("");
        // The query range is half-open: from is midnight starting the first day, until is midnight
        // after the last day. For TODAY on a Wednesday both dates are that Wednesday, so the query
        // covers Wednesday 00:00 up to Thursday 00:00 in the system zone.
        OffsetDateTime from = range.from().atStartOfDay(zone).toOffsetDateTime();
        OffsetDateTime until = range.until().plusDays(1).atStartOfDay(zone).toOffsetDateTime();
        Task<List<InvoiceDispatchStore.Entry>> task = new Task<>() {
            @Override
            protected List<InvoiceDispatchStore.Entry> call() throws SQLException {
                return store.load(from, until);
            }
        };
        loadTask = task;
        // Runs on the JavaFX thread; only the current task may fill the table, and sort()
        // reapplies the user's chosen column sort to the new items.
        task.setOnSucceeded(event -> {
            if (loadTask != task || !sessionOpen.getAsBoolean()) {
                return;
            }
            loadTask = null;
            table.getItems().setAll(task.getValue());
            table.sort();
            tablePlaceholder.setText("Keine Versandaufträge im ausgewählten Zeitraum");
            listMessage.setText(task.getValue().size() + " Versandaufträge");
        });
        // Every failure is logged with its stack trace; only the text shown to the user depends on
        // the kind of failure.
        task.setOnFailed(event -> {
            if (loadTask != task || !sessionOpen.getAsBoolean()) {
                return;
            }
            loadTask = null;
            tablePlaceholder.setText("Keine Daten verfügbar");
            Throwable failure = task.getException();
            LOG.error("Rechnungsversand konnte nicht geladen werden", failure);
            // Two specific SQL states produce the hint about the required database schema; any
            // other failure, including non-SQL exceptions, gets the generic message pointing to
            // the client log.
            if (failure instanceof SQLException sql
                    && ("42P01".equals(sql.getSQLState()) || "42703".equals(sql.getSQLState()))) {
                listMessage.setText("Die Versandübersicht benötigt mindestens Datenbankschema 75.");
            } else {
                listMessage.setText("Versandaufträge konnten nicht geladen werden. "
                        + "Details stehen im Client-Log.");
            }
        });
        // Queued behind any running download or log query on the single worker thread.
        worker.execute(task);
    }

    /**
     * Columns appear in the order added. Columns derived from the header return null when the
     * entry has no header, so such rows still show with those cells empty.
     */
    private void configureTable() {
        table.setPlaceholder(tablePlaceholder);
        addColumn("Re-Nummer", 96, InvoiceDispatchStore.Entry::invoiceNumber, InvoiceDispatchPane::text);
        addColumn("Re-Datum", 94, InvoiceDispatchStore.Entry::invoiceDate, InvoiceDispatchPane::date);
        addColumn("Programm", 92, entry -> programText(entry.invoiceType()), InvoiceDispatchPane::text);
        addColumn("Auftrag", 88, entry -> entry.header() == null ? null : entry.header().orderNumber(),
                InvoiceDispatchPane::text);
        addColumn("Datum", 94, entry -> entry.header() == null ? null : entry.header().orderDate(),
                InvoiceDispatchPane::date);
        // This column carries the whole header so its cell can show amount and currency; the
        // comparator orders by orderValue, with a missing header or value placed after all values
        // in ascending order.
        TableColumn<InvoiceDispatchStore.Entry, InvoiceDispatchStore.Header> amount =
                addColumn("Auftragswert", 110, InvoiceDispatchStore.Entry::header, InvoiceDispatchPane::amount);
        amount.setComparator(Comparator.nullsLast(Comparator.comparing(
                InvoiceDispatchStore.Header::orderValue, Comparator.nullsLast(Comparator.naturalOrder()))));
        addColumn("Kennzeichen", 100,
                entry -> entry.header() == null || entry.header().vehicle() == null
                        ? null
                        : entry.header().vehicle().licensePlate(),
                InvoiceDispatchPane::text);
        addColumn("Kundenname", 180, entry -> customer(entry.header()), InvoiceDispatchPane::text);
        addColumn("Empfänger", 160, entry -> receiverText(entry.receiverType()), InvoiceDispatchPane::text);
        // Instance method reference because timestamp() converts into this pane's zone.
        addColumn("Faktura-Zeit", 142, InvoiceDispatchStore.Entry::createdAt, this::timestamp);
        TableColumn<InvoiceDispatchStore.Entry, String> status =
                addColumn("Status", 184, InvoiceDispatchStore.Entry::status, InvoiceDispatchPane::statusText);
        // Replaces the plain text cell from addColumn with a styled badge: one style for SENT, a
        // shared one for the failure and unclear states, one for DEFERRED and a neutral default.
        // The cell value stays the raw status code, so sorting this column orders by code, not by
        // label.
        status.setCellFactory(column -> new TableCell<>() {
            // One label per cell, reused as the table recycles cells for other rows.
            private final Label badge = new Label();

            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Empty or recycled cells must drop the badge, otherwise a reused cell would keep
                // showing another row's status.
                if (empty || value == null) {
                    setGraphic(null);
                    return;
                }
                badge.setText(statusText(value));
                String colour = switch (value) {
                    case "SENT" -> "-fx-text-fill: #166534; -fx-background-color: #dcfce7;";
                    case "SEND_FAILED", "CREATION_FAILED", "NOT_SENT", "UNKNOWN" ->
                            "-fx-text-fill: #991b1b; -fx-background-color: #fee2e2;";
                    case "DEFERRED" -> "-fx-text-fill: #9a3412; -fx-background-color: #ffedd5;";
                    default -> "-fx-text-fill: #171717; -fx-background-color: #f1f5f9;";
                };
                badge.setStyle("-fx-font-weight: bold; -fx-padding: 2 6; "
                        + "-fx-background-radius: 4; " + colour);
                setGraphic(badge);
            }
        });
        TableColumn<InvoiceDispatchStore.Entry, OffsetDateTime> sent =
                addColumn("Versendet", 142, InvoiceDispatchStore.Entry::sentAt, this::timestamp);
        // The last column absorbs the remaining table width, keeping 142px as its minimum.
        table.widthProperty().addListener((observable, oldWidth, width) -> {
            // Sums the current widths of all other columns and subtracts a further 20 px. With the
            // initial widths the others sum to 1340, so a 1600 px table gives the last column 1600
            // − 1340 − 20 = 240, while a 1400 px table leaves it at the 142 minimum. Only table
            // width changes trigger this, not the user resizing a column.
            double used = table.getColumns().stream()
                    .filter(column -> column != sent)
                    .mapToDouble(TableColumnBase::getWidth)
                    .sum();
            sent.setPrefWidth(Math.max(142, width.doubleValue() - used - 20));
        });
    }

    /**
     * value extracts what the column holds and sorts on, display turns it into cell text; dates
     * therefore sort chronologically and strings lexically. The column is returned so callers can
     * set their own comparator or cell factory.
     */
    private <T> TableColumn<InvoiceDispatchStore.Entry, T> addColumn(String title, int width,
            Function<InvoiceDispatchStore.Entry, T> value, Function<T, String> display) {
        TableColumn<InvoiceDispatchStore.Entry, T> column = new TableColumn<>(title);
        column.setReorderable(false);
        column.setPrefWidth(width);
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
        column.setCellFactory(ignored -> new TableCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // display also receives null for rows without a value; every display function
                // passed here handles null through text() or its own check.
                setText(empty ? null : display.apply(item));
            }
        });
        table.getColumns().add(column);
        return column;
    }

    /**
     * Runs on every selection change. The file message is cleared only when no download is
     * pending, so the loading notice survives switching rows.
     */
    private void showDetails(InvoiceDispatchStore.Entry entry) {
        updateFileButtons();
        if (fileTask == null) {
            fileMessage.setText("");
        }
        if (entry == null) {
            Label hint = new Label("Bitte einen Versandauftrag in der Tabelle auswählen.");
            hint.setMinHeight(DETAIL_GROUP_MIN_HEIGHT);
            details.getChildren().setAll(hint);
            return;
        }

        // field() skips blank values and join() drops blank parts, so only lines backed by data
        // appear.
        VBox business = new VBox(5, heading("Rechnung und Auftrag"));
        field(business, "Rechnung", join(" · ", programText(entry.invoiceType()),
                entry.invoiceNumber(), date(entry.invoiceDate())));
        InvoiceDispatchStore.Header header = entry.header();
        if (header == null) {
            field(business, "Kopfdaten", entry.headerUnreadable()
                    ? "Die gespeicherten Kopfdaten konnten nicht gelesen werden."
                    : "Für diesen Vorgang sind keine Kopfdaten gespeichert.");
        } else {
            // The caption switches to the rental contract label when rental data exists.
            field(business, header.rental() == null ? "Auftrag" : "Mietvertrag",
                    join(" · ", header.orderNumber(), date(header.orderDate())));
            field(business, "Auftragswert", amount(header));
            if (header.party() != null) {
                InvoiceDispatchOrderingParty party = header.party();
                field(business, "Auftraggeber", join(" · ", customer(header), party.number(),
                        join(" ", party.postalCode(), party.city(), party.country())));
            }
            if (header.vehicle() != null) {
                InvoiceDispatchVehicle vehicle = header.vehicle();
                field(business, "Fahrzeug", join(" · ", vehicle.licensePlate(),
                        join(" ", vehicle.brand(), vehicle.model()), vehicle.vin()));
            }
            if (header.rental() != null) {
                RentalDocumentData.Rental rental = header.rental();
                // With both rental dates and vehicle number 12 this yields "<from> bis <until> ·
                // Wagen 12"; without a vehicle number only the date part remains.
                field(business, "Mietzeitraum", join(" · ",
                        join(" bis ", date(rental.from()), date(rental.until())),
                        text(rental.vehicleNumber()).isEmpty() ? "" : "Wagen " + rental.vehicleNumber()));
            }
            field(business, "Hinweise", join(" · ", header.warnings().toArray(String[]::new)));
        }

        VBox technical = new VBox(5, heading("Versand"));
        field(technical, "Versandweg", join(" · ", entry.channel(), entry.files().format(),
                statusText(entry.status())));
        field(technical, "Empfänger", join(" · ", receiverText(entry.receiverType()), entry.recipient()));
        field(technical, "Zeitpunkte", join(" · ", "Faktura-Zeit: " + timestamp(entry.createdAt()),
                entry.completedAt() == null ? "" : "Abschluss: " + timestamp(entry.completedAt())));
        // The employee name is used when present, otherwise the employee id.
        field(technical, "Bearbeitet von", join(" · ", entry.employee() != null
                ? entry.employee() : text(entry.employeeId()), entry.workstation()));
        field(technical, "Fehler", entry.error());
        if ("SENT".equals(entry.status())) {
            field(technical, "Nachweis", "Vom Versanddienst angenommen.");
        }

        // Two equal 50 % columns place business data on the left and dispatch data on the right.
        GridPane groups = new GridPane();
        groups.setMinHeight(DETAIL_GROUP_MIN_HEIGHT);
        groups.setHgap(24);
        ColumnConstraints half = new ColumnConstraints();
        half.setPercentWidth(50);
        groups.getColumnConstraints().setAll(half, half);
        groups.add(business, 0, 0);
        groups.add(technical, 1, 0);
        details.getChildren().setAll(groups);
    }

    /**
     * Reads the selection from the table. A running file task or no selection disables all three
     * file buttons; otherwise each is enabled only if the entry has a file id of its kind, and the
     * short-circuit keeps entry.files() from being reached with a null entry. The log button
     * ignores file tasks and depends only on selection and session.
     */
    private void updateFileButtons() {
        InvoiceDispatchStore.Entry entry = table.getSelectionModel().getSelectedItem();
        boolean unavailable = fileTask != null || entry == null;
        pdf.setDisable(unavailable || entry.files().fileId(InvoiceDispatchStore.FileKind.PDF) == null);
        zugferd.setDisable(unavailable || entry.files().fileId(InvoiceDispatchStore.FileKind.ZUGFERD) == null);
        xrechnung.setDisable(unavailable || entry.files().fileId(InvoiceDispatchStore.FileKind.XRECHNUNG) == null);
        logDetails.setDisable(entry == null || !sessionOpen.getAsBoolean());
    }

    /**
     * Restores and focuses the existing window when it is still showing the same dispatch record;
     * otherwise closes it and opens a new one, which receives the shared worker and so queues its
     * queries behind this pane's tasks.
     */
    private void showLog() {
        InvoiceDispatchStore.Entry entry = table.getSelectionModel().getSelectedItem();
        if (entry == null || !sessionOpen.getAsBoolean()) {
            return;
        }
        if (logWindow != null) {
            if (!logWindow.isShowing() || logWindow.dispatchId() != entry.id()) {
                logWindow.close();
            } else {
                logWindow.setIconified(false);
                logWindow.toFront();
                logWindow.requestFocus();
                return;
            }
        }
        logWindow = new InvoiceDispatchLogWindow(window, store, entry, worker, sessionOpen);
        logWindow.show();
        logWindow.load();
    }

    /**
     * PDF and ZUGFeRD files are downloaded to a temp file and opened with the desktop's default
     * application; XRechnung first asks for a save location and is then moved there. The guard
     * repeats the conditions used by updateFileButtons.
     */
    private void requestFile(InvoiceDispatchStore.FileKind kind) {
        InvoiceDispatchStore.Entry entry = table.getSelectionModel().getSelectedItem();
        if (fileTask != null || entry == null || entry.files().fileId(kind) == null
                || !sessionOpen.getAsBoolean()) {
            return;
        }
        File target = null;
        if (kind == InvoiceDispatchStore.FileKind.XRECHNUNG) {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("XRechnung speichern");
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, so invoice number "RE 17/A" suggests "XRechnung-RE_17_A.xml".
            chooser.setInitialFileName("XRechnung-"
                    + text(entry.invoiceNumber()).replaceAll("[^a-zA-Z0-9._-]", "_") + ".xml");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML-Dateien", "*.xml"));
            target = chooser.showSaveDialog(window);
            if (target == null || !sessionOpen.getAsBoolean()) {
                return;
            }
        }
        // A null destination selects the open-in-viewer path inside the task and in the success
        // message.
        Path destination = target == null ? null : target.toPath().toAbsolutePath();
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The file id is looked up again in the background rather than taken from the
                // loaded entry, so a file removed since the list loaded ends in the IOException
                // and the failure message.
                Integer fileId = store.findFile(entry.id(), kind);
                if (fileId == null) {
                    throw new IOException("Die Datei ist nicht mehr verfügbar.");
                }
                if (isCancelled() || !sessionOpen.getAsBoolean()) {
                    return null;
                }
                // For saving, the temp file is created in the target's directory, keeping it on
                // the same file system so the final move does not copy between file systems and
                // overwrites an existing file.
                Path temp = destination == null
                        ? Files.createTempFile("DMS-Rechnung-", ".pdf")
                        : Files.createTempFile(destination.getParent(), ".dms-rechnung-", ".tmp");
                // opened marks the one case where the temp file must stay: the viewer still needs
                // it, so it is only scheduled for deletion at JVM exit. All other exits, including
                // cancellation and errors, delete it in the finally block.
                boolean opened = false;
                try {
                    store.download(fileId, temp);
                    if (isCancelled() || !sessionOpen.getAsBoolean()) {
                        return null;
                    }
                    if (destination == null) {
                        Desktop.getDesktop().open(temp.toFile());
                        temp.toFile().deleteOnExit();
                        opened = true;
                    } else {
                        Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                    return null;
                } finally {
                    if (!opened) {
                        Files.deleteIfExists(temp);
                    }
                }
            }
        };
        // Set before the buttons are updated, so they are disabled for the whole download.
        fileTask = task;
        updateFileButtons();
        fileMessage.setText("Datei wird geladen …");
        // Opening a file ends with an empty message, saving ends with a confirmation.
        task.setOnSucceeded(event -> finishFile(task, destination == null ? "" : "XRechnung gespeichert."));
        task.setOnFailed(event -> {
            LOG.warn("Dateiart {} für Versandvorgang {} konnte nicht bereitgestellt werden",
                    kind, entry.id(), task.getException());
            finishFile(task, "Die Datei konnte nicht bereitgestellt werden. "
                    + "Sie ist möglicherweise nicht mehr verfügbar.");
        });
        worker.execute(task);
    }

    /**
     * Shared completion step; stale tasks and a closed session change nothing. fileTask is cleared
     * before updateFileButtons so the buttons become usable again.
     */
    private void finishFile(Task<Void> task, String message) {
        if (fileTask != task || !sessionOpen.getAsBoolean()) {
            return;
        }
        fileTask = null;
        updateFileButtons();
        fileMessage.setText(message);
    }

    /**
     * Closes the log window, cancels both task kinds and interrupts the worker thread through
     * shutdownNow; afterwards the executor accepts no new tasks.
     */
    void stop() {
        if (logWindow != null) {
            logWindow.close();
            logWindow = null;
        }
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        if (fileTask != null) {
            fileTask.cancel();
            fileTask = null;
        }
        worker.shutdownNow();
    }

    private static Label heading(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }

    /**
     * Adds a caption and value row unless the value is null or blank; captions are fixed at 110 px
     * so values line up, and the value label wraps and takes the remaining width.
     */
    private static void field(VBox group, String name, String value) {
        if (text(value).isEmpty()) {
            return;
        }
        Label content = new Label(value);
        content.setWrapText(true);
        content.setMinWidth(0);
        content.setMaxWidth(Double.MAX_VALUE);
        Label caption = heading(name);
        caption.setMinWidth(110);
        caption.setPrefWidth(110);
        caption.setMaxWidth(110);
        caption.setWrapText(true);
        HBox row = new HBox(8, caption, content);
        HBox.setHgrow(content, Priority.ALWAYS);
        group.getChildren().add(row);
    }

    /**
     * Joins both name lines with a space, dropping blank ones; no header or no party gives "".
     */
    private static String customer(InvoiceDispatchStore.Header header) {
        return header == null || header.party() == null
                ? ""
                : join(" ", header.party().name1(), header.party().name2());
    }

    /**
     * German grouping with exactly two decimals; currency is preferred over currencyCode. An order
     * value of 1234.5 with code "EUR" becomes "1.234,50 EUR".
     */
    private static String amount(InvoiceDispatchStore.Header header) {
        if (header == null || header.orderValue() == null) {
            return "";
        }
        NumberFormat number = NumberFormat.getNumberInstance(Locale.GERMANY);
        number.setMinimumFractionDigits(2);
        number.setMaximumFractionDigits(2);
        String currency = header.currency() == null ? header.currencyCode() : header.currency();
        return join(" ", number.format(header.orderValue()), currency);
    }

    /**
     * Missing or unrecognised codes show as "Unbekannt".
     */
    private static String receiverText(String value) {
        return switch (text(value)) {
            case "K" -> "Kunde";
            case "G" -> "Garantieempfänger";
            case "I" -> "Intern";
            case "W" -> "Weiterer Kunde";
            default -> "Unbekannt";
        };
    }

    private static String programText(String value) {
        return switch (text(value)) {
            case "WERKSTATT" -> "Werkstatt";
            case "MIETWAGEN" -> "Mietwagen";
            case "NGW" -> "NGW";
            default -> "Unbekannt";
        };
    }

    /**
     * Unrecognised codes are shown as the stripped raw value.
     */
    private static String statusText(String value) {
        return switch (text(value)) {
            case "CREATING" -> "Wird erzeugt";
            case "READY" -> "Versandbereit";
            case "QUEUED" -> "In Warteschlange";
            case "DEFERRED" -> "Fehler · Wiederholung";
            case "SENT" -> "Versendet";
            case "CREATION_FAILED" -> "Erstellungsfehler";
            case "SEND_FAILED" -> "Versandfehler";
            case "NOT_SENT" -> "Nicht versendet";
            case "UNKNOWN" -> "Versandstatus unklar";
            default -> text(value);
        };
    }

    private static String date(LocalDate value) {
        return value == null ? "" : DATE.format(value);
    }

    private String timestamp(OffsetDateTime value) {
        return value == null ? "" : DATE_TIME.format(value.atZoneSameInstant(zone));
    }

    /**
     * Each part is stripped and empty parts dropped, so separators never double or dangle: join("
     * · ", "A", null, " ", "B") gives "A · B", and all-empty parts give "".
     */
    private static String join(String separator, String... parts) {
        return Arrays.stream(parts)
                .map(InvoiceDispatchPane::text)
                .filter(part -> !part.isEmpty())
                .collect(Collectors.joining(separator));
    }

    /**
     * null becomes "", anything else its toString() without leading and trailing whitespace.
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString().strip();
    }

    /**
     * The combo box shows each option through toString(), which returns its label.
     */
    private enum Period {
        TODAY("Heute"),
        YESTERDAY("Gestern"),
        THIS_WEEK("Diese Woche"),
        LAST_WEEK("Vergangene Woche"),
        CUSTOM("Zeitraum");

        private final String label;

        Period(String label) {
            this.label = label;
        }

        /**
         * Returns inclusive dates relative to today, with weeks running Monday to Sunday. On a
         * Wednesday, monday is two days earlier; THIS_WEEK spans that Monday to the coming Sunday,
         * LAST_WEEK the Monday a week earlier to the Sunday just before. On a Monday,
         * previousOrSame returns today itself. Only CUSTOM uses the picker values.
         */
        DateRange range(LocalDate today, LocalDate from, LocalDate until) {
            LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            return switch (this) {
                case TODAY -> new DateRange(today, today);
                case YESTERDAY -> new DateRange(today.minusDays(1), today.minusDays(1));
                case THIS_WEEK -> new DateRange(monday, monday.plusDays(6));
                case LAST_WEEK -> new DateRange(monday.minusWeeks(1), monday.minusDays(1));
                case CUSTOM -> new DateRange(from, until);
            };
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Both dates are inclusive; for CUSTOM either may be null, which reload() rejects.
     */
    private record DateRange(LocalDate from, LocalDate until) {
    }
}
