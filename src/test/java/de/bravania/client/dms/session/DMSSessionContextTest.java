/*
 * Drives a real Client against a test server that is started once per class over a shared test
 * database. The tests cover login, session management, night-routine and lock-file handling, menu
 * rights, tracked DMS programs and the message socket. Each test gets a fresh client, connected in
 * connect and torn down in disconnect. disconnect also removes the lock file and disposes every
 * window, so later searches see only new windows. Modal dialogs are answered from background
 * threads by answerLater, which lets a test call a method that waits on a dialog.
 */
package de.bravania.client.dms.session;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import de.bravania.client.Client;
import de.bravania.client.StartParams;
import de.bravania.client.beans.user.Firma;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSProgram;
import de.bravania.client.dms.NachtroutineLockException;
import de.bravania.client.dms.session.DMSSessionContext.PreLoginCheckResult;
import de.bravania.client.server.LoginResult;
import de.bravania.starter.StreamReaderThread;
import de.bravania.testsupport.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.DMSServerStandIn;

/**
 * The client's login, DMS sessions, main frame and messages against the DMS server stand-in (seed:
 * company 1 with MM user, AA admin, SS superadmin, IA internal superadmin; company 2 with EB user;
 * password "geheim"). DMS programs run as "sleep".
 */
class DMSSessionContextTest {

    static TestDatabase db;
    static DMSServerStandIn server;
    @TempDir
    static Path dmsPath;
    Client client;
    DMSSessionContext context;

    @BeforeAll
    static void startServer() throws Exception {
        db = new TestDatabase();
        server = startServer(0);
    }

    /**
     * clockOffsetMs shifts the server's clock. The clock-difference test starts a second server
     * with an offset of ten minutes.
     */
    static DMSServerStandIn startServer(long clockOffsetMs) throws Exception {
        Properties p = db.standInSettings(0, dmsPath.resolve("transfer"));
        p.setProperty(DMSServerStandIn.CLOCK_OFFSET, Long.toString(clockOffsetMs));
        // A program that still writes a line when it is ended
        p.setProperty("dms.runtime", "sh -c \"trap 'echo Ende; kill $!; exit' TERM; sleep 60 & wait\"");
        p.setProperty("dms.program-path", "stubs/dms/programs");
        p.setProperty("dms.data-path", "stubs/dms/data");
        DMSServerStandIn s = new DMSServerStandIn(p);
        s.start();
        return s;
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
        db.close();
    }

    @BeforeEach
    void connect() throws Exception {
        connect(server);
    }

    void connect(DMSServerStandIn to) throws Exception {
        // The port is read from the server passed in, so a test can connect a fresh client to a
        // second server instance.
        client = new Client(StartParams.parse(new String[] { "--server", "127.0.0.1:" + to.getPort(), "--dmsPath", dmsPath.toString() }));
        // An extra reference keeps the client (and so the test JVM) from exiting when sessions end.
        client.getLifecycleService().incrementLifecycleReference();
        client.getServerEngine().startEngine();
        client.getServerEngine().connect();
        client.getMessageServer().start();
        // context is taken from the client only after the engine is connected and the message
        // server is running.
        context = client.getDMSSessionContext();
    }

    @AfterEach
    void disconnect() throws Exception {
        // Sessions are shut down before the message server and engine stop. Because dmsPath is
        // shared by the class, the lock file is deleted so its state does not carry over into the
        // next test.
        context.shutdown(AbstractDMSSession.STOP_REASON_SHUTDOWN);
        client.getMessageServer().stop();
        client.getServerEngine().shutdownEngine(true);
        Files.deleteIfExists(dmsPath.resolve(".lock"));
        // invokeAndWait disposes the windows on the event thread and blocks until that is done, so
        // none is still showing when the next test searches.
        SwingUtilities.invokeAndWait(() -> Stream.of(Window.getWindows()).forEach(Window::dispose));
    }

    LoginResult login(String kuerzel, int company) throws Exception {
        // Every seeded user has the same password; Firma is built from the company number with an
        // empty name.
        return client.getServerEngine().login(kuerzel, "geheim", new Firma(company, ""));
    }

    @Test
    void loginListsCompaniesRefusesAWrongPasswordAndStartsTheMainSession() throws Exception {
        // startApplication runs on its own thread because the test must drive the login dialog
        // while it runs. join then waits up to 20 s for it to finish.
        Thread start = new Thread(() -> {
            try {
                client.getDMSEnvironment().startApplication();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        start.start();
        Window dialog = waitFor(w -> "KFZ3000 - Anmeldung".equals(title(w)));
        // Two entries, one for each seeded company.
        assertEquals(2, find(dialog, JComboBox.class).get(0).getItemCount());
        enter(dialog, "MM", "falsch");
        // A wrong password shows an error dialog titled Anmeldung; after OK is pressed, the login
        // dialog appears again for a second try.
        click(waitFor(w -> "Anmeldung".equals(title(w)) && text(w).contains("Kürzel oder Passwort ist falsch")), "OK");
        enter(waitFor(w -> "KFZ3000 - Anmeldung".equals(title(w))), "MM", "geheim");
        start.join(20000);
        assertEquals(1, context.getRunningMainDMSSessions().size());
    }

    @Test
    void preLoginCheckPausesAndResumesAndSortsTabsByCompany() throws Exception {
        DMSProgram kfz = new DMSProgram(DMSEnvironment.MAIN_PROGRAM);
        MainDMSSession mm = context.startNewMainSession(login("MM", 1));
        // With MM running, a second login by MM gives AlreadyLoggedIn, another user of company 1
        // gives FirmaInTempUse, and a user of company 2 gives Permit. Once AA also runs in company
        // 1, a third user there gets FirmaInUse, and MM is paused.
        assertEquals(PreLoginCheckResult.AlreadyLoggedIn, context.preLoginCheck(kfz, "MM", 1));
        assertEquals(PreLoginCheckResult.FirmaInTempUse, context.preLoginCheck(kfz, "AA", 1));
        assertEquals(PreLoginCheckResult.Permit, context.preLoginCheck(kfz, "EB", 2));
        MainDMSSession eb = context.startNewMainSession(login("EB", 2));
        MainDMSSession aa = context.startNewMainSession(login("AA", 1));
        assertEquals(PreLoginCheckResult.FirmaInUse, context.preLoginCheck(kfz, "SS", 1));
        assertTrue(mm.isPaused());
        JTabbedPane tabs = find(mainFrame(), JTabbedPane.class).get(0);
        waitUntil(() -> tabs.getTabRunCount() == 1); // the third tab gets room beneath the others
        // Tabs are sorted by company, so EB, from company 2, sits after both company-1 sessions at
        // index 2, and the paused MM tab is disabled.
        assertSame(eb.getMenuPanel(), tabs.getComponentAt(2));
        assertFalse(tabs.isEnabledAt(tabs.indexOfComponent(mm.getMenuPanel())));
        // Closing AA resumes MM and enables its tab again.
        assertTrue(aa.requestClose());
        assertFalse(mm.isPaused());
        assertTrue(tabs.isEnabledAt(tabs.indexOfComponent(mm.getMenuPanel())));
    }

    @Test
    void nightRoutineDialogsFollowTheRights() throws Exception {
        // Each answerLater is started before the call that shows its dialog, so the answer is
        // already waiting for the window. A plain user on Error gets only Schließen, and the check
        // fails. An admin confirms a Warning after ticking the check box, and a superadmin unlocks
        // an Error; both leave the state at OK.
        setNachtroutine("Error");
        answerLater("Schließen", false);
        assertThrows(NachtroutineLockException.class, () -> context.postLoginCheck(login("MM", 1)));
        answerLater("Bestätigen und fortfahren", true);
        setNachtroutine("Warning");
        context.postLoginCheck(login("AA", 1));
        assertEquals("OK", nachtroutine());
        setNachtroutine("Error");
        answerLater("Nachtroutine entsperren", false);
        context.postLoginCheck(login("SS", 1));
        assertEquals("OK", nachtroutine());
    }

    @Test
    void lockFileRefusesUpdateAndUnknownAndAsksForTheNightRoutine() throws Exception {
        Path lock = dmsPath.resolve(".lock");
        assertEquals(DMSEnvironment.LockStatus.NO_LOCK, client.getDMSEnvironment().getLockStatus());
        // An UPDATE lock refuses the start with a fixed message; the trailing newline in the file
        // still counts as UPDATE.
        Files.writeString(lock, "UPDATE\n");
        assertEquals("Es findet gerade eine Updateinstallation statt",
                assertThrows(DMSSessionException.class, () -> context.startNewMainSession(login("MM", 1))).getMessage());
        // An unrecognised word reads as UNKNOWN and also refuses the start.
        Files.writeString(lock, "BACKUP");
        assertEquals(DMSEnvironment.LockStatus.UNKNOWN, client.getDMSEnvironment().getLockStatus());
        assertThrows(DMSSessionException.class, () -> context.startNewMainSession(login("MM", 1)));
        // A NACHTROUTINE lock asks first: Nein refuses the start, and Ja lets the session start.
        Files.writeString(lock, "NACHTROUTINE");
        answerLater("Nein", false);
        assertThrows(DMSSessionException.class, () -> context.startNewMainSession(login("MM", 1)));
        answerLater("Ja", false);
        context.startNewMainSession(login("MM", 1));
        assertEquals(1, context.size());
    }

    @Test
    void menusFollowTheRightsOfTheRunningSessions() throws Exception {
        // Menu visibility follows the combined rights of all running sessions. A user sees neither
        // admin item, and an admin adds Servereinstellungen and Logs. The internal superadmin adds
        // Testprogramme and Dateiexplorer, which disappear again once that session closes.
        context.startNewMainSession(login("EB", 2));
        assertFalse(menuItem("Servereinstellungen").isVisible());
        assertFalse(menuItem("Logs").isVisible());
        context.startNewMainSession(login("AA", 1));
        assertTrue(menuItem("Servereinstellungen").isVisible());
        assertTrue(menuItem("Logs").isVisible());
        assertTrue(menuItem("Rechnungsversand").isEnabled());
        assertFalse(menuItem("Testprogramme").isVisible());
        MainDMSSession ia = context.startNewMainSession(login("IA", 1));
        assertTrue(menuItem("Testprogramme").isVisible());
        assertTrue(menuItem("Dateiexplorer").isVisible());
        ia.requestClose();
        assertFalse(menuItem("Testprogramme").isVisible());
        assertFalse(menuItem("Dateiexplorer").isVisible());
    }

    @Test
    void firstLoginReportsADirtyShutdownOnceAndAClockDifference() throws Exception {
        // The flag marks an unclean end of the last run. The first session start clears it and
        // shows the notice once, and no clock warning appears while both clocks agree.
        client.getConfig().setBoolean("main.dirty-shutdown-flag", true);
        context.startNewMainSession(login("MM", 1));
        assertFalse(client.getConfig().getBoolean("main.dirty-shutdown-flag"));
        waitFor(w -> text(w).contains("Letzte Sitzung wurde abgebrochen"));
        assertTrue(Stream.of(Window.getWindows()).noneMatch(w -> w.isShowing() && text(w).contains("Abweichung der Zeit")));
        // The teardown is called by hand here so that a second client can connect to a server
        // whose clock is offset by ten minutes. The AfterEach later tears down that second client.
        disconnect();
        DMSServerStandIn offset = startServer(10 * 60 * 1000);
        try {
            connect(offset);
            context.startNewMainSession(login("MM", 1));
            waitFor(w -> text(w).contains("Abweichung der Zeit zum Server"));
        } finally {
            // Only the offset server is closed; the class-wide server keeps running for the other
            // tests.
            offset.close();
        }
    }

    @Test
    void programsRunTrackedAndAskBeforeTheSessionCloses() throws Exception {
        MainDMSSession mm = context.startNewMainSession(login("MM", 1));
        // The menu panel shows one button per program, here AUFTRAG, FAHRZEUG and KUNDEN, in that
        // order.
        assertEquals(List.of("AUFTRAG", "FAHRZEUG", "KUNDEN"), find(mm.getMenuPanel(), javax.swing.JButton.class).stream().map(AbstractButton::getText).toList());
        assertTrue(mm.isLeerFormularAvailable());
        // doClick runs on the event thread and starts AUFTRAG, which the session then tracks as
        // running.
        SwingUtilities.invokeAndWait(() -> find(mm.getMenuPanel(), javax.swing.JButton.class).get(0).doClick());
        assertEquals(List.of(new DMSProgram("AUFTRAG")), new ArrayList<>(mm.getRunningApplications()));
        // While a program is running, closing asks first, and Nein keeps the session open.
        answerLater("Nein", false);
        assertFalse(mm.requestClose());
        DMSProgram running = mm.getRunningApplications().iterator().next();
        // A list appender on the StreamReaderThread logger, raised to TRACE, records how the
        // program's two output readers finish.
        ListAppender<ILoggingEvent> readers = new ListAppender<>();
        readers.start();
        Logger readerLog = (Logger) LoggerFactory.getLogger(StreamReaderThread.class);
        readerLog.setLevel(Level.TRACE);
        readerLog.addAppender(readers);
        // AppenderBase appends while holding the appender's monitor, so copying under the same
        // monitor gives a consistent snapshot while reader threads are still logging.
        Supplier<List<ILoggingEvent>> events = () -> { synchronized (readers) { return List.copyOf(readers.list); } };
        // stop ends the runtime shell, whose TERM trap still prints a line. The test then expects
        // both readers, for stdout and stderr, to log the end of their read loop, and neither to
        // log an error.
        running.stop();
        waitUntil(() -> mm.getRunningApplications().isEmpty());
        waitUntil(() -> events.get().stream().filter(e -> e.getMessage().endsWith("Lesezyklus des Streams beendet")).count() == 2);
        assertEquals(List.of(), events.get().stream().filter(e -> e.getLevel() == Level.ERROR).toList(), "the program's output ends normally");
        readerLog.detachAppender(readers);
        readerLog.setLevel(null);

        // The company-2 session has no empty form available. A legacy session started for one
        // program is tracked until that program stops.
        assertFalse(context.startNewMainSession(login("EB", 2)).isLeerFormularAvailable());
        LegacyDMSSession kunden = context.startNewLegacySession(login("BV", 2), new DMSProgram("KUNDEN"));
        kunden.getRunningApplications().iterator().next().stop();
        waitUntil(() -> context.getRunningLegacyDMSSessions().isEmpty());
    }

    @Test
    void messagesReachTheirModulesAndUnknownModulesAnswerAnError() throws Exception {
        MainDMSSession mm = context.startNewMainSession(login("MM", 1));
        String id = mm.getSessionID().toString();
        // A message line is the session id, then the module, the method and the arguments. The
        // first module takes --name value arguments and answers in plain text; the second takes a
        // JSON object and answers in JSON. An unknown module answers with a line starting with
        // ERROR, and so does an unknown session id.
        assertEquals("21S45;22B07", send(id + " FORD::OWS checkClaimsForVin --vin WF0XXXGC90LK12345 --auftrag 4711 --displayControl 0 --sendResult false"));
        assertEquals("{}", send(id + " Ford::WebGOASIS checkClaimsForVin {\"vin\":\"WF0XXXGC90LK12345\",\"auftrag\":1,\"displayControl\":0,\"sendResult\":false}"));
        assertEquals("ERROR Unbekanntes Modul: KASSE", send(id + " KASSE buchen --betrag 5"));
        assertTrue(send("unbekannt FORD::OWS checkClaimsForVin --vin X").startsWith("ERROR "));
    }

    // ------------------------------------------------------------------ helpers

    String send(String line) throws Exception {
        // Each send opens a new connection to the client's message server, writes one line with
        // autoflush on and returns the first line of the reply.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), client.getMessageServer().getPort())) {
            new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(line);
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    void setNachtroutine(String state) throws Exception {
        // Changes the night-routine state directly in the server_property row that nachtroutine
        // reads back.
        db.execute("UPDATE server_property SET property_value = '" + state + "' WHERE plugin = 'dms' AND property_key = 'nachtroutine.state'");
    }

    String nachtroutine() throws Exception {
        try (var c = db.connect(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT property_value FROM server_property WHERE plugin = 'dms' AND property_key = 'nachtroutine.state'")) {
            rs.next();
            return rs.getString(1);
        }
    }

    JFrame mainFrame() {
        // The main frame is the showing window titled KFZ3000; orElseThrow fails the test when no
        // such window is open.
        return (JFrame) Stream.of(Window.getWindows()).filter(w -> w.isShowing() && "KFZ3000".equals(title(w))).findFirst().orElseThrow();
    }

    JMenuItem menuItem(String text) {
        List<JMenuItem> items = new ArrayList<>();
        collect(mainFrame().getJMenuBar(), items);
        return items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    /**
     * Walks the menu tree depth-first and collects every JMenuItem, including those in nested
     * menus, since JMenu is itself a JMenuItem.
     */
    static void collect(MenuElement element, List<JMenuItem> items) {
        if (element instanceof JMenuItem item) {
            items.add(item);
        }
        for (MenuElement sub : element.getSubElements()) {
            collect(sub, items);
        }
    }

    /** Presses the button once a dialog offering it shows, ticking its check box first if asked. */
    static void answerLater(String button, boolean tick) {
        new Thread(() -> {
            // Matches only a dialog with a showing button of that text, so another dialog still on
            // screen with different buttons is ignored.
            Window dialog = waitFor(w -> w instanceof java.awt.Dialog && !find(w, AbstractButton.class).stream()
                    .filter(b -> button.equals(b.getText()) && b.isShowing()).toList().isEmpty());
            if (tick) {
                // doClick toggles every check box in the dialog once.
                find(dialog, JCheckBox.class).forEach(JCheckBox::doClick);
            }
            click(dialog, button);
        }).start();
    }

    static void enter(Window dialog, String kuerzel, String password) {
        // JPasswordField extends JTextField, so it is excluded here and filled separately; the
        // Kürzel goes into every plain text field.
        find(dialog, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).forEach(f -> f.setText(kuerzel));
        find(dialog, JPasswordField.class).get(0).setText(password);
        click(dialog, "Anmelden");
    }

    static void click(Window window, String text) {
        AbstractButton button = find(window, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
        // invokeLater returns at once, so the click happens on the event thread while the caller
        // carries on, even if the click opens a modal dialog.
        SwingUtilities.invokeLater(button::doClick);
    }

    static String title(Window w) {
        // Only dialogs and frames have titles. Any other window gives an empty string and never
        // matches a title check.
        return w instanceof java.awt.Dialog d ? d.getTitle() : w instanceof java.awt.Frame f ? f.getTitle() : "";
    }

    static String text(Window w) {
        StringBuilder all = new StringBuilder();
        find(w, JLabel.class).forEach(l -> all.append(l.getText()).append('\n'));
        find(w, javax.swing.text.JTextComponent.class).forEach(t -> all.append(t.getText()).append('\n'));
        return all.toString();
    }

    /**
     * Recursive depth-first search over the component tree, so index 0 is the first match in
     * component order.
     */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container sub) {
                found.addAll(find(sub, type));
            }
        }
        return found;
    }

    static Window waitFor(Predicate<Window> match) {
        // 200 attempts at 50 ms each give about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    return w;
                }
            }
            sleep();
        }
        throw new AssertionError("Fenster erscheint nicht");
    }

    static void waitUntil(java.util.function.BooleanSupplier condition) {
        // The same 10-second limit applies. The final assertTrue reports a condition that never
        // became true as a test failure instead of returning silently.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
