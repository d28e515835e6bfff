/*
 * Opens the admin tools the way their menu items do and works them through their buttons, tables
 * and dialogs. The tools are server settings, file transfer, file explorer, printer configuration,
 * connected users, opened files, contact list, changelog and mail logs. A DMSServerStandIn on a
 * free port and a private TestDatabase serve one Client that connects by explicit address, with AA
 * and SS logged in once for all tests. Each tool is started with later, so a modal dialog cannot
 * block the test thread; frame, message and choose then poll the window list until the expected
 * window appears. Every window is disposed after each test.
 */
package de.bravania.client.tools;

import static org.junit.jupiter.api.Assertions.*;

import de.bravania.client.Client;
import de.bravania.client.StartParams;
import de.bravania.client.beans.user.Firma;
import de.bravania.client.dms.session.ConnectedUserInfosPane;
import de.bravania.client.dms.session.OpenedFilesInfosPane;
import de.bravania.client.print.PrinterOptionPanel;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.SettingsPane;
import de.bravania.client.server.settings.ui.I105CompanyPanel;
import de.bravania.client.server.settings.ui.M006CompanyPanel;
import de.bravania.client.tools.fileexplorer.FileExplorerPane;
import de.bravania.client.tools.filetransfer.FileTransferPane;
import de.bravania.client.tools.logs.MailLogPane;
import de.bravania.client.tools.printerConfigManager.DruckManager;
import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.bravania.testsupport.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DMSServerStandIn;

/**
 * The admin tools of the main frame's menus, each opened as its menu item does, against the DMS
 * server stand-in (in-process) and its private database.
 */
class AdminToolsTest {

    @TempDir
    static Path dir;
    private static TestDatabase database;
    private static DMSServerStandIn server;
    private static Client client;
    /**
     * Both sessions stay logged in for the whole class, which is why the connected-user and
     * contact lists show AA and SS.
     */
    private static LoginSession admin;
    private static LoginSession superadmin;

    @BeforeAll
    static void start() throws Exception {
        database = new TestDatabase();
        server = new DMSServerStandIn(database.standInSettings(0, dir.resolve("transfer")));
        server.start();
        // Connects by explicit address and port instead of by discovery.
        client = new Client(StartParams.parse(new String[] {"--server", "127.0.0.1:" + server.getPort(), "--dmsPath", dir.toString()}));
        client.getServerEngine().startEngine();
        client.getDatabaseEngine().startEngine();
        client.getServerEngine().connect();
        admin = client.getServerEngine().login("AA", "geheim", new Firma(1, "")).loginSession();
        superadmin = client.getServerEngine().login("SS", "geheim", new Firma(1, "")).loginSession();
    }

    @AfterAll
    static void stop() throws Exception {
        client.getDatabaseEngine().shutdownEngine(true);
        client.getServerEngine().shutdownEngine(true);
        server.close();
        database.close();
    }

    @AfterEach
    void closeWindows() throws Exception {
        edt(() -> {
            // Disposes every window, dialogs included, so a leftover frame with a matching title
            // cannot be picked up by the next test.
            Stream.of(Window.getWindows()).forEach(Window::dispose);
            return null;
        });
    }

    @Test
    void serverSettingsComeBackAndDriveDdcHistoryAndExport() throws Exception {
        Path send = Files.createDirectories(dir.resolve("citroen-send"));
        Frame frame = openSettings(admin);
        // An admin gets one company tab; the superadmin at the end of this test gets two.
        assertEquals(1, find(frame, JTabbedPane.class).get(0).getTabCount(), "an admin edits his own company");
        M006CompanyPanel m006 = find(frame, M006CompanyPanel.class).get(0);
        I105CompanyPanel i105 = find(frame, I105CompanyPanel.class).get(0);
        edt(() -> {
            m006.getCitroenDealerNumber().setText("C-123");
            m006.getCitroenBoxSoftSendPath().setText(send.toString());
            m006.getCitroenDDC().setSelectedIndex(1);
            m006.getPeugeotBoxSoftSendPath().setText("/irgendwo");
            // The revert button drops the typed /irgendwo, so after saving and reopening that send
            // path field is empty.
            m006.getPeugeotBoxSoftSendPathRevertButton().doClick();
            i105.getExportEnabled().setSelectedIndex(1);
            i105.getExportTime().setTime(LocalTime.of(5, 30));
            return null;
        });
        // Saving reports success in a message dialog, which message waits for, reads and closes.
        click(frame, "Speichern");
        assertTrue(message().contains("gespeichert"));
        // Disposed before reopening, so frame finds the new settings frame and not this one.
        edt(() -> { frame.dispose(); return null; });

        Frame again = openSettings(admin);
        M006CompanyPanel loaded = find(again, M006CompanyPanel.class).get(0);
        I105CompanyPanel loadedI105 = find(again, I105CompanyPanel.class).get(0);
        assertEquals("C-123", loaded.getCitroenDealerNumber().getText());
        assertEquals(send.toString(), loaded.getCitroenBoxSoftSendPath().getText());
        assertEquals("", loaded.getPeugeotBoxSoftSendPath().getText());
        // After reloading, the history button and the export button are enabled, matching the DDC
        // and export choices saved above.
        assertTrue(loaded.getCitroenDDCHistory().isEnabled());
        assertEquals(LocalTime.of(5, 30), loadedI105.getExportTime().getTime());
        assertTrue(loadedI105.getExportButton().isEnabled());

        // Runs through later because the click ends in a message dialog; the history file lands in
        // the saved send folder with the brand in its name.
        later(() -> loaded.getCitroenDDCHistory().doClick());
        assertTrue(message().contains("Historienmeldung"));
        try (Stream<Path> files = Files.list(send)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("ddc_history_citroen_")));
        }
        // This brand now has DDC switched on but no saved send folder, so its history click yields
        // a message instead of a file.
        edt(() -> { loaded.getPeugeotDDC().setSelectedIndex(1); return null; });
        later(() -> loaded.getPeugeotDDCHistory().doClick());
        assertTrue(message().contains("kein Sendeordner"), "a brand without a saved send folder gets a message");

        // The export writes its JSON file into the server's transfer folder, and the message names
        // that file.
        later(() -> loadedI105.getExportButton().doClick());
        assertTrue(message().contains("ecs_export_"));
        try (Stream<Path> files = Files.list(dir.resolve("transfer"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("ecs_export_\\d{14}\\.json")));
        }

        assertEquals(2, find(openSettings(superadmin), JTabbedPane.class).get(0).getTabCount(), "a superadmin edits all companies");
    }

    private static Frame openSettings(LoginSession session) throws Exception {
        // editSettings runs via later so the test thread stays free to poll for the frame; checked
        // exceptions are wrapped because a Runnable cannot throw them.
        later(() -> {
            try {
                SettingsPane.editSettings(client, session);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return frame("Servereinstellungen");
    }

    @Test
    void fileTransferUploadsTheChosenFiles() throws Exception {
        Path report = Files.writeString(dir.resolve("bericht.txt"), "Inhalt des Berichts");
        later(() -> FileTransferPane.showFileTransferPane(client));
        Frame frame = frame("Daten senden");
        // Sending without any chosen file gives a message asking for at least one file.
        click(frame, "Senden");
        assertTrue(message().contains("mindestens eine Datei"));

        click(frame, "Hinzufügen...");
        // The add button opens a file chooser; choose selects the report and approves it.
        choose(report.toFile());
        edt(() -> { find(frame, JTextArea.class).get(0).setText("Fehler beim Drucken"); return null; });
        click(frame, "Senden");
        // The message counts the uploaded files, one here. The upload folder in the transfer
        // directory starts with upload- and holds the file plus beschreibung.txt with the text
        // typed above.
        assertTrue(message().contains("1 Datei(en)"));
        try (Stream<Path> uploads = Files.list(dir.resolve("transfer"))) {
            Path upload = uploads.filter(p -> p.getFileName().toString().startsWith("upload-")).findFirst().orElseThrow();
            assertEquals("Inhalt des Berichts", Files.readString(upload.resolve("bericht.txt")));
            assertTrue(Files.readString(upload.resolve("beschreibung.txt")).contains("Fehler beim Drucken"));
        }
    }

    @Test
    void fileExplorerListsTheCompanyFilesAndSavesOneAsStored() throws Exception {
        // Adds one file for company 1 and one for company 2; admin is logged in to company 1, so
        // fremd.txt must not be listed.
        database.execute("INSERT INTO dms_file (plugin, company_code, name, size, db_size, content) VALUES "
                + "('I105', 1, 'vorlage.txt', 5, 5, convert_to('Hallo', 'UTF8')), ('M006', 2, 'fremd.txt', 3, 3, convert_to('abc', 'UTF8'))");
        later(() -> {
            try {
                FileExplorerPane.showFilesExplorerPane(client, admin);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Frame frame = frame("Dateiexplorer");
        JTable table = find(frame, JTable.class).get(0);
        assertEquals(List.of("VK-2026-0102.xml", "vorlage.txt"), column(table, 1), "only files of the login's company, the seed's XRechnung first");
        click(frame, "Speichern unter...");
        // Save-as with no row selected only shows a message.
        assertTrue(message().contains("Datei aus"), "nothing selected gives a message");

        File target = dir.resolve("gespeichert.txt").toFile();
        // Row 1 is vorlage.txt, which follows the seed's file in row 0.
        edt(() -> { table.setRowSelectionInterval(1, 1); return null; });
        click(frame, "Speichern unter...");
        choose(target);
        // The save happens after the chooser closes, so the test polls until the file exists.
        waitFor(target::isFile);
        assertEquals("Hallo", Files.readString(target.toPath()));
    }

    @Test
    void printerConfigurationIsWrittenAndReadBack() throws Exception {
        // Points at a file that does not exist yet; the first, failing save must not create it.
        Path xml = dir.resolve("config-neu/clientprinterconfig.xml");
        later(() -> DruckManager.launch(xml));
        Frame frame = frame("Drucker Config Manager");
        click(frame, "Hinzufügen");
        click(frame, "Speichern");
        // An added entry without a logical name blocks saving with a message that mentions the
        // name.
        assertTrue(message().contains("Namen"));
        assertFalse(Files.exists(xml), "nothing is written while a name is missing");

        edt(() -> {
            PrinterOptionPanel panel = find(frame, PrinterOptionPanel.class).get(0);
            panel.setLogicalName("Rechnung");
            panel.setPrintServiceName("Büro Laser");
            panel.setCopies(2);
            return null;
        });
        click(frame, "Hinzufügen");
        // A second entry with the same logical name makes saving fail with a duplicate message.
        edt(() -> { find(frame, PrinterOptionPanel.class).get(1).setLogicalName("Rechnung"); return null; });
        click(frame, "Speichern");
        assertTrue(message().contains("mehrfach"));
        // Removes the second entry through its Entfernen button, which is index 1 in tree order;
        // the click goes through later like every click that may open a dialog.
        later(() -> find(frame, AbstractButton.class).stream().filter(b -> "Entfernen".equals(b.getText())).toList().get(1).doClick());
        click(frame, "Speichern");
        assertTrue(message().contains("gespeichert"));
        edt(() -> { frame.dispose(); return null; });

        later(() -> DruckManager.launch(xml));
        // Reopening reads the file back: one entry with the name, print service and copies set
        // above.
        List<PrinterOptionPanel> panels = find(frame("Drucker Config Manager"), PrinterOptionPanel.class);
        assertEquals(1, panels.size());
        assertEquals("Rechnung", panels.get(0).getLogicalName());
        assertEquals("Büro Laser", panels.get(0).getPrintServiceName());
        assertEquals(2, panels.get(0).getCopies());
    }

    @Test
    void connectedUsersAndOpenedFilesListWhatTheServerHoldsNow() throws Exception {
        JSONObject open = new JSONObject().put("operation", "open").put("file", "/dms/programs/KFZ3000");
        // Opens a file on the server as AA, so the opened-files list has one entry.
        client.getServerEngine().callDMSService(DMSServiceStatics.Method_FileHandleOperations, admin, open);
        later(() -> showPane(() -> { ConnectedUserInfosPane.showConnectedUsers(client, admin, null); return null; }));
        JTable users = find(frame("Angemeldete Benutzer"), JTable.class).get(0);
        // Column 2 holds the kuerzel and is sorted because row order is not asserted; column 4
        // shows the company code followed by its name.
        assertEquals(List.of("AA", "SS"), column(users, 2).stream().sorted().toList());
        assertEquals("1 - Autohaus Nordstadt GmbH", users.getValueAt(0, 4));

        later(() -> showPane(() -> { OpenedFilesInfosPane.showOpenedFiles(client); return null; }));
        JTable files = find(frame("Geöffnete Dateien"), JTable.class).get(0);
        assertEquals(List.of("/dms/programs/KFZ3000"), column(files, 0));
        assertEquals("AA", files.getValueAt(0, 1));
        // Closes the panes before the list is shown again, so frame finds the fresh one.
        closeWindows();

        // put replaces the operation in the same object, so the same file is now closed and the
        // fresh list is empty.
        client.getServerEngine().callDMSService(DMSServiceStatics.Method_FileHandleOperations, admin, open.put("operation", "close"));
        later(() -> showPane(() -> { OpenedFilesInfosPane.showOpenedFiles(client); return null; }));
        assertEquals(0, find(frame("Geöffnete Dateien"), JTable.class).get(0).getRowCount());
    }

    @Test
    void contactListMarksWhoIsLoggedInAndComesBack() throws Exception {
        // Calling restoreContactList again after the frame is hidden must make the same frame
        // visible.
        later(() -> client.getMessageEngine().restoreContactList());
        Frame frame = frame("Kontaktliste");
        JTable table = find(frame, JTable.class).get(0);
        // All four seeded users are listed; only AA and SS, the sessions logged in for this class,
        // are marked angemeldet in column 2, and the others get an empty string.
        assertEquals(List.of("AA", "IA", "MM", "SS"), column(table, 0).stream().sorted().toList());
        for (int row = 0; row < table.getRowCount(); row++) {
            boolean loggedIn = List.of("AA", "SS").contains(table.getValueAt(row, 0));
            assertEquals(loggedIn ? "angemeldet" : "", table.getValueAt(row, 2), "row " + table.getValueAt(row, 0));
        }
        edt(() -> { frame.setVisible(false); return null; });
        later(() -> client.getMessageEngine().restoreContactList());
        waitFor(frame::isVisible);
    }

    @Test
    void changelogShowsItsEntriesAndAMissingFileGivesAMessage() throws Exception {
        // Reads a changelog file relative to the working directory; the editor pane's text is read
        // on the event thread.
        later(() -> showPane(() -> { client.displayChangelogs(new File("stubs/dms/changelog.dat")); return null; }));
        JEditorPane pane = find(frame("Letzte Änderungen"), JEditorPane.class).get(0);
        String text = edt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
        assertTrue(text.contains("Version 3.41.0 vom 24.11.2026") && text.contains("Sendeordner für die DDC-Historie"), text);
        // A missing file yields a not-found message instead of a pane.
        later(() -> showPane(() -> { client.displayChangelogs(dir.resolve("fehlt.dat").toFile()); return null; }));
        assertTrue(message().contains("nicht gefunden"));
    }

    @Test
    void mailLogsShowNewestMailFirstAndTheLogOfTheSelectedMail() throws Exception {
        // Inserts two mails one day apart, 901 older than 902 and in different companies; the log
        // rows for 901 are inserted in reverse time order.
        database.execute("INSERT INTO mail_spool (id, company_code, recipient, subject, status, created_at) VALUES "
                + "(901, 1, 'a@example.org', 'Alt', 'SENT', '2026-11-01 10:00+01'), (902, 2, 'b@example.org', 'Neu', 'ERROR', '2026-11-02 10:00+01')");
        database.execute("INSERT INTO mail_spool_log (mail_spool_id, log_type, log, logged_at) VALUES "
                + "(901, 'INFO', 'zugestellt', '2026-11-01 10:01+01'), (901, 'INFO', 'eingereiht', '2026-11-01 10:00+01'), (902, 'ERROR', 'abgelehnt', now())");
        later(() -> MailLogPane.showLogs(client, null));
        Frame frame = frame("Email Logs");
        JTable mails = find(frame, JTable.class).stream().filter(t -> "mails".equals(t.getName())).findFirst().orElseThrow();
        JTable log = find(frame, JTable.class).stream().filter(t -> "log".equals(t.getName())).findFirst().orElseThrow();
        // Newest first: the seed's mail with id 1, then 902, then 901; mails of both companies
        // appear.
        assertEquals(List.of(1, 902, 901), column(mails, 0), "the seed's mail is the newest");
        edt(() -> { mails.setRowSelectionInterval(2, 2); return null; });
        // Selecting 901 in row 2 fills the log table in time order, the earlier entry first, even
        // though the rows were inserted the other way round.
        assertEquals(List.of("eingereiht", "zugestellt"), column(log, 2));
    }

    // ---------------------------------------------------------------- Swing helpers

    private static void showPane(Callable<?> pane) {
        // Runs a pane opener and wraps its checked exception in an unchecked one, so it can be
        // used inside Runnable lambdas.
        try {
            pane.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the callable on the event thread and waits for it; the one-element list carries the
     * result out of the lambda, and an exception from the callable surfaces from invokeAndWait as
     * an InvocationTargetException.
     */
    private static <T> T edt(Callable<T> action) throws Exception {
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> result.add(showAndReturn(action)));
        return result.get(0);
    }

    /**
     * Wraps checked exceptions so the callable fits the Runnable that invokeAndWait takes.
     */
    private static <T> T showAndReturn(Callable<T> action) {
        try {
            return action.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** For actions that may open a modal dialog. */
    private static void later(Runnable action) {
        // Returns at once; the test thread then polls for whatever the action opens.
        SwingUtilities.invokeLater(action);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 150 times with 100 ms pauses, about 15 s in all, and evaluates the condition
        // on the event thread each time.
        for (int i = 0; i < 150; i++) {
            if (edt(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /** Waits until the query finds something on the event thread and returns what it found. */
    private static <T> List<T> await(Callable<List<T>> query) throws Exception {
        // Uses the same time budget as waitFor; an empty list counts as not found yet.
        for (int i = 0; i < 150; i++) {
            List<T> found = edt(query);
            if (!found.isEmpty()) {
                return found;
            }
            Thread.sleep(100);
        }
        // fail always throws, so this line never returns a value; returning its generic result
        // lets the method type-check.
        return fail("timed out");
    }

    private static Frame frame(String titleStart) throws Exception {
        // Only frames that are showing and whose title starts with the prefix match, so disposed
        // or hidden frames are left out.
        List<Frame> found = await(() -> Stream.of(Frame.getFrames())
                .filter(f -> f.isShowing() && f.getTitle().startsWith(titleStart)).toList());
        // When several frames match, the last one in Frame.getFrames order is taken.
        return found.get(found.size() - 1);
    }

    /** Waits for a message dialog, closes it and returns its text. */
    private static String message() throws Exception {
        // A message is a showing dialog with at least one label and no file chooser, so file
        // dialogs are never taken for messages.
        List<Window> found = await(() -> Stream.of(Window.getWindows()).filter(w -> w instanceof Dialog && w.isShowing()
                && !find(w, JLabel.class).isEmpty() && find(w, JFileChooser.class).isEmpty()).toList());
        return edt(() -> {
            // Joins all label texts with spaces, then disposes the dialog so the action waiting on
            // it can go on.
            String text = String.join(" ", find(found.get(0), JLabel.class).stream().map(JLabel::getText).toList());
            found.get(0).dispose();
            return text;
        });
    }

    /** Waits for the file chooser, selects the file and approves. */
    private static void choose(File file) throws Exception {
        List<JFileChooser> found = await(() -> Stream.of(Window.getWindows()).filter(Window::isShowing)
                .flatMap(w -> find(w, JFileChooser.class).stream()).toList());
        edt(() -> {
            JFileChooser chooser = found.get(0);
            // A multi-select chooser needs setSelectedFiles; approveSelection then acts like the
            // approve button.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(new File[] {file});
            } else {
                chooser.setSelectedFile(file);
            }
            chooser.approveSelection();
            return null;
        });
    }

    private static void click(Container root, String text) throws Exception {
        // Looks up the button on the event thread and clicks it via later, so a modal dialog
        // opened by the click does not block the test; no match raises an AssertionError naming
        // the text.
        AbstractButton button = edt(() -> find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + text)));
        later(button::doClick);
    }

    private static List<Object> column(JTable table, int column) throws Exception {
        return edt(() -> {
            List<Object> values = new ArrayList<>();
            // Reads view rows and view columns, so values come back in displayed order.
            for (int row = 0; row < table.getRowCount(); row++) {
                values.add(table.getValueAt(row, column));
            }
            return values;
        });
    }

    /**
     * Collects every descendant of the type depth-first in tree order, including matching
     * containers along with their children, so a caller's get(0) is the first in that order.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container container) {
                found.addAll(find(container, type));
            }
        }
        return found;
    }
}
