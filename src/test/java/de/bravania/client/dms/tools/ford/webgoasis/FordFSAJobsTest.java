/*
 * Exercises the WebGOASIS checks and the WebGOASIS and FordOWS message receivers against a
 * DMSServerStandIn server that reads a copy of stubs/ford-data.json, through one Client that is
 * logged in once for the whole class. The tests call the code and then inspect the Swing windows
 * it opens by title: takeWindow waits for a window, collects its text and disposes it, while
 * assertNoWindow proves that no window was opened. After each test, noWindowLeft requires that
 * every expected window was taken and that the AWT listener saw no window shown off the event
 * dispatch thread. All state is static and shared, so each test must close the windows it causes.
 */
package de.bravania.client.dms.tools.ford.webgoasis;

import static de.bravania.client.dms.tools.ford.webgoasis.WebGOASIS.DISPLAY_ERRORS;
import static de.bravania.client.dms.tools.ford.webgoasis.WebGOASIS.DISPLAY_HITS;
import static de.bravania.client.dms.tools.ford.webgoasis.WebGOASIS.DISPLAY_NO_HIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.bravania.client.Client;
import de.bravania.client.StartParams;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiverException;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.module.FordOWS;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.share.Utils;
import de.bravania.shared.service.manufacturer.ford.ProxyFSAResponse;
import de.bravania.testsupport.TestDatabase;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import standin.DMSServerStandIn;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ford jobs (FSA check, vehicle history, vehicle information, the WebGOASIS and FORD::OWS
 * messages) against the DMS server stand-in with the data of stubs/ford-data.json.
 */
class FordFSAJobsTest {

    /**
     * Each VIN gets a different outcome from the data file: HITS_VIN has two campaigns, NO_HIT_VIN
     * has none, ERROR_VIN returns an ETIS-0503 error, and UNKNOWN_VIN gives an empty result and a
     * 404 for vehicle information.
     */
    static final String HITS_VIN = "WF0XXXGC90LK12345";
    static final String NO_HIT_VIN = "WF0AXXWP0A0B54321";
    static final String ERROR_VIN = "WF0EXXGB30RT67890";
    static final String UNKNOWN_VIN = "WF0FXXWP1F0M11111";
    static final String FSA_TITLE = "Abfrage Ford Serviceaktionen";
    static final String INFO_TITLE = "Ford GOASIS Fahrzeuginformation";
    static final int ALL = DISPLAY_ERRORS | DISPLAY_NO_HIT | DISPLAY_HITS;

    /**
     * The directory is static, so it is shared by all tests; it holds the data copy, the transfer
     * directory, the client's dmsPath and the order log.
     */
    @TempDir
    static Path dir;
    static TestDatabase db;
    static DMSServerStandIn server;
    static Client client;
    static LoginSession login;
    static DMSSession session;
    /**
     * A copy-on-write list, because the listener adds titles from whichever thread shows a window
     * while the test thread copies and clears the list.
     */
    static final List<String> shownOffEdt = new CopyOnWriteArrayList<>();
    // Showing a window sends its hierarchy event on the thread that shows it.
    static final AWTEventListener offEdtWindows = e -> {
        // The cast is valid because the listener is registered only for HIERARCHY_EVENT_MASK, and
        // the getChanged check keeps events about the window itself rather than about its
        // children.
        if (e.getSource() instanceof Window w && ((HierarchyEvent) e).getChanged() == w && !SwingUtilities.isEventDispatchThread()) {
            shownOffEdt.add(title(w));
        }
    };

    @BeforeAll
    static void startServerAndLogin() throws Exception {
        // Registered before the server and client start, so every window opened during the run is
        // checked.
        Toolkit.getDefaultToolkit().addAWTEventListener(offEdtWindows, AWTEvent.HIERARCHY_EVENT_MASK);
        db = new TestDatabase();
        // The server reads its own copy in the temporary directory, and Files.copy cannot hit an
        // existing target because the directory is fresh.
        Files.copy(Path.of("stubs/ford-data.json"), dir.resolve("ford-data.json"));
        Properties settings = db.standInSettings(0, dir.resolve("transfer"));
        settings.setProperty(DMSServerStandIn.FORD_DATA, dir.resolve("ford-data.json").toString());
        server = new DMSServerStandIn(settings);
        server.start();
        // The client connects over loopback to the server's port and uses the temporary directory
        // as dmsPath, which is where ford-fsa-auftraege.log appears.
        client = new Client(StartParams.parse(new String[] { "--server", "127.0.0.1:" + server.getPort(), "--dmsPath", dir.toString() }));
        ServerEngine engine = client.getServerEngine();
        engine.connect();
        // Logs in to the first firm that getFirmen returns.
        login = engine.login("MM", "geheim", engine.getFirmen().get(0)).loginSession();
        // Every method except getLoginSession returns null, so the receivers may use only the
        // login session; a call to a method with a primitive return type would throw
        // NullPointerException on unboxing.
        session = (DMSSession) Proxy.newProxyInstance(DMSSession.class.getClassLoader(), new Class<?>[] { DMSSession.class },
                (proxy, method, args) -> method.getName().equals("getLoginSession") ? login : null);
    }

    @AfterAll
    static void stop() throws Exception {
        // Teardown runs in the reverse order of setup: listener, engine, server, database.
        Toolkit.getDefaultToolkit().removeAWTEventListener(offEdtWindows);
        client.getServerEngine().shutdownEngine(true);
        server.close();
        db.close();
    }

    @AfterEach
    void noWindowLeft() throws Exception {
        // Checking after every test makes a leftover dialog fail the test that caused it, not a
        // later one.
        for (String title : List.of(FSA_TITLE, INFO_TITLE)) {
            assertNoWindow(title);
        }
        // The list is copied and cleared before the assertion, so a failure here does not also
        // fail the next test.
        List<String> offEdt = List.copyOf(shownOffEdt);
        shownOffEdt.clear();
        assertEquals(List.of(), offEdt, "windows shown off the event dispatch thread");
    }

    @Test
    void campaignsAreShownWrittenToTheOrderAndReturned() throws Exception {
        // Order number 4711 and the final true are checked below: the log line must name the order
        // and the campaigns joined by ';'.
        ProxyFSAResponse.FSA[] campaigns = WebGOASIS.checkClaimsForVin(client.getServerEngine(), login, HITS_VIN, 4711, DISPLAY_HITS, true);
        assertEquals(List.of("21S45", "22B07"), numbers(campaigns));
        String text = takeWindow(FSA_TITLE);
        for (String expected : List.of(HITS_VIN, "4711", "Es liegen 2 offene Service Aktionen vor", "Kraftstofffilters",
                "Bremsregelsystem & Prüfung", "Last known country", "Deutschland", "Stichtag des Eigentümers")) {
            assertTrue(text.contains(expected), expected + " fehlt in: " + text);
        }
        assertTrue(Files.readString(dir.resolve("ford-fsa-auftraege.log")).contains("Auftrag 4711 VIN " + HITS_VIN + " Service Aktionen: 21S45;22B07"));

        // Without DISPLAY_HITS the campaigns are still returned, but no dialog opens.
        assertEquals(2, WebGOASIS.checkClaimsForVin(client.getServerEngine(), login, HITS_VIN, 1, DISPLAY_ERRORS | DISPLAY_NO_HIT, false).length);
        assertNoWindow(FSA_TITLE);
    }

    @Test
    void noCampaignGivesAnEmptyArrayAndADialogOnlyWithDisplayNoHit() throws Exception {
        // No hit gives an empty array, not null, and the dialog appears only because
        // DISPLAY_NO_HIT is set.
        assertEquals(0, WebGOASIS.checkClaimsForVin(client.getServerEngine(), login, NO_HIT_VIN, 5, DISPLAY_NO_HIT, false).length);
        String text = takeWindow(FSA_TITLE);
        assertTrue(text.contains("Es liegt keine offene Service Aktion vor") && text.contains("Österreich"), text);

        // UNKNOWN_VIN also ends as an empty array, and with DISPLAY_NO_HIT absent no window opens.
        assertEquals(0, WebGOASIS.checkClaimsForVin(client.getServerEngine(), login, UNKNOWN_VIN, 5, DISPLAY_ERRORS | DISPLAY_HITS, false).length);
        assertNoWindow(FSA_TITLE);
    }

    @Test
    void failuresGiveNullAndAnErrorDialogOnlyWithDisplayErrors() throws Exception {
        // A ServerEngine that never connected produces the "not connected" case, and a
        // LoginSession with id -1 produces the unknown-login case.
        ServerEngine offline = new ServerEngine(client);
        LoginSession unknownLogin = new LoginSession(-1, login.getUser(), null, dir.toFile());
        List<Object[]> cases = List.of(
                new Object[] { client.getServerEngine(), login, "WF0XXXGC90LK1234O", "kein gültiges Format" },
                new Object[] { client.getServerEngine(), login, ERROR_VIN, "ETIS-0503" },
                new Object[] { client.getServerEngine(), unknownLogin, HITS_VIN, "Unbekannte Anmeldung" },
                new Object[] { offline, login, HITS_VIN, "nicht mit dem DMS-Server verbunden" });
        for (Object[] c : cases) {
            assertNull(WebGOASIS.checkClaimsForVin((ServerEngine) c[0], (LoginSession) c[1], (String) c[2], 7, DISPLAY_ERRORS, false));
            String text = takeWindow(FSA_TITLE);
            // The error dialog must name both the VIN and the reason, and must not contain an
            // unfilled {5} pattern argument.
            assertTrue(text.contains((String) c[3]) && text.contains((String) c[2]) && !text.contains("{5}"), text);

            // The same failures with DISPLAY_ERRORS cleared still return null, but open no window.
            assertNull(WebGOASIS.checkClaimsForVin((ServerEngine) c[0], (LoginSession) c[1], (String) c[2], 7, DISPLAY_HITS | DISPLAY_NO_HIT, false));
            assertNoWindow(FSA_TITLE);
        }
    }

    @Test
    void campaignLinkOpensTheBrowserWithVinAndCodeEncoded() throws Exception {
        // The test works only where Desktop cannot browse, so that link activation takes the path
        // whose calls end up in target/xdg-open.log.
        assertFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE),
                "the test needs UIUtils.browse to start xdg-open (src/test/bin)");
        Path log = Path.of("target/xdg-open.log");
        Files.deleteIfExists(log);
        WebGOASIS.checkClaimsForVin(client.getServerEngine(), login, HITS_VIN, 1, DISPLAY_HITS, false);
        Window dialog = window(FSA_TITLE);
        JEditorPane pane = onEdt(() -> find(dialog, JEditorPane.class));
        String html = onEdt(pane::getText);
        assertTrue(html.contains("href=\"code:22B07\""), html);
        // "A&B=1" is not on the page; firing it by hand checks URL encoding, where & becomes %26
        // and = becomes %3D.
        for (String code : List.of("22B07", "A&B=1")) {
            // Fired through invokeAndWait so the listeners run on the event dispatch thread, as
            // they do for a real click.
            SwingUtilities.invokeAndWait(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "code:" + code)));
        }
        // The opener runs asynchronously, so this polls until the log holds exactly two lines, one
        // per activation; the IOException is wrapped because a Supplier cannot throw checked
        // exceptions.
        String opened = waitFor(() -> {
            try {
                String content = Files.exists(log) ? Files.readString(log) : "";
                return content.lines().count() == 2 ? content : null;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(opened.contains("&vin=" + HITS_VIN + "&id=22B07&type=FSA"), opened);
        assertTrue(opened.contains("&id=A%26B%3D1&type=FSA"), opened);
        // Disposes the dialog so noWindowLeft passes.
        takeWindow(FSA_TITLE);
    }

    @Test
    void vehicleHistoryAndInfoShowTheRenderedAnswer() throws Exception {
        // A blank symptom code counts as none, so no Symptomcode line appears, while " E40 " below
        // is shown trimmed.
        assertEquals(200, WebGOASIS.getVehicleHistory(client.getServerEngine(), login, HITS_VIN, "  ").getHttpStatus());
        String text = takeWindow(INFO_TITLE);
        assertTrue(text.contains(HITS_VIN) && text.contains("Repair Date") && text.contains("Zündspule ersetzt"), text);
        assertFalse(text.contains("Symptomcode"), text);

        WebGOASIS.getVehicleHistory(client.getServerEngine(), login, HITS_VIN, " E40 ");
        assertTrue(takeWindow(INFO_TITLE).contains("Symptomcode: E40"));

        assertEquals(200, WebGOASIS.getVehicleInfo(client.getServerEngine(), login, HITS_VIN).getHttpStatus());
        assertTrue(takeWindow(INFO_TITLE).contains("Magnetic Grau"));

        // A 404 is still returned as a response and shown, with the status and a no-data text.
        assertEquals(404, WebGOASIS.getVehicleInfo(client.getServerEngine(), login, UNKNOWN_VIN).getHttpStatus());
        text = takeWindow(INFO_TITLE);
        assertTrue(text.contains("HTTP-Status 404") && text.contains("keine Daten"), text);

        // A three-character VIN returns null and opens a separate "Ungültige VIN" dialog instead
        // of the information window; a null symptom code is accepted.
        assertNull(WebGOASIS.getVehicleHistory(client.getServerEngine(), login, "WF0", null));
        assertTrue(takeWindow("Ungültige VIN").contains("17 Zeichen"));
    }

    @Test
    void rendererRejectsMalformedJsonAndTablesLists() throws Exception {
        // Trailing text, an empty body, a bare JSON string and a truncated object must all be
        // rejected with IOException.
        for (String malformed : List.of("{\"a\":1} x", "", "\"text\"", "{\"a\":")) {
            assertThrows(IOException.class, () -> VehicleHistoryHtmlRenderer.render(200, malformed, HITS_VIN, null), malformed);
        }
        // A non-200 body is not parsed; it is shown HTML-escaped below the status.
        String page = VehicleHistoryHtmlRenderer.render(503, "<b>down</b>", HITS_VIN, null);
        assertTrue(page.contains("HTTP-Status 503") && page.contains("&lt;b&gt;down&lt;/b&gt;"), page);
        // An array of objects becomes a table whose columns follow the keys in first-seen order:
        // key a from the first row, then b from the second, giving headers A then B, with cell
        // text escaped.
        String table = VehicleHistoryHtmlRenderer.render(200, "[{\"a\":1},{\"b\":\"<x>\",\"a\":2}]", HITS_VIN, null);
        assertTrue(table.contains(">A</th><th bgcolor='#e8e8e8' valign='top'>B</th>") && table.contains("&lt;x&gt;"), table);
    }

    @Test
    void webGoasisMessageRunsTheCheckAndRefusesOthers() throws Exception {
        WebGOASIS receiver = new WebGOASIS(client);
        JSONObject params = new JSONObject().put("vin", HITS_VIN).put("auftrag", 8).put("displayControl", DISPLAY_HITS).put("sendResult", false);
        // A successful message returns the shared EMPTY_RESPONSE, and the check still opens its
        // dialog as a direct call would.
        assertSame(GenericResponse.EMPTY_RESPONSE, receiver.genericMessageReceived(session, GenericRequest.build(WebGOASIS.ServiceName, "checkClaimsForVin", params)));
        assertTrue(takeWindow(FSA_TITLE).contains("Es liegen 2 offene Service Aktionen vor"));

        // Without sendResult the request lacks a required parameter and must fail with
        // MISSING_PARAMETER.
        params.remove("sendResult");
        GenericException missing = assertThrows(GenericException.class,
                () -> receiver.genericMessageReceived(session, GenericRequest.build(WebGOASIS.ServiceName, "checkClaimsForVin", params)));
        assertEquals(ErrorCode.MISSING_PARAMETER, missing.getErrorCode());
        GenericException unknown = assertThrows(GenericException.class,
                () -> receiver.genericMessageReceived(session, GenericRequest.build(WebGOASIS.ServiceName, "getFSA", params)));
        assertEquals(ErrorCode.NO_SUCH_METHOD, unknown.getErrorCode());
    }

    @Test
    void fordOwsAnswersTheCampaignNumbers() throws Exception {
        FordOWS ows = new FordOWS(client);
        // FordOWS answers with the campaign numbers joined by ';' and with an empty string when
        // there are none; a bare --sendResult and "--sendResult false" are both accepted.
        // displayControl 0 sets no display flag, so no window opens.
        assertEquals("21S45;22B07", ows.messageReceived(session, "checkClaimsForVin", parameters("--vin " + HITS_VIN + " --auftrag 12 --displayControl 0 --sendResult")));
        assertEquals("", ows.messageReceived(session, "checkClaimsForVin", parameters("--vin " + NO_HIT_VIN + " --auftrag 12 --displayControl 0 --sendResult false")));
        // An error VIN, a non-numeric auftrag, a missing auftrag and an unknown method name must
        // each throw instead of returning a text.
        for (String[] refused : List.of(new String[] { "checkClaimsForVin", "--vin " + ERROR_VIN + " --auftrag 12 --displayControl 0 --sendResult" },
                new String[] { "checkClaimsForVin", "--vin " + HITS_VIN + " --auftrag x --displayControl 0 --sendResult" },
                new String[] { "checkClaimsForVin", "--vin " + HITS_VIN + " --displayControl 0 --sendResult" },
                new String[] { "getFSA", "--vin " + HITS_VIN })) {
            assertThrows(GenericDMSMessageReceiverException.class, () -> ows.messageReceived(session, refused[0], parameters(refused[1])), refused[1]);
        }
    }

    private static de.fernausoft.commons.parameter.ParameterList parameters(String line) {
        // Splits the command-line text into arguments, then parses those into a ParameterList.
        return Utils.parseParameterList(Utils.parseArguments(line));
    }

    private static List<String> numbers(ProxyFSAResponse.FSA[] campaigns) {
        // Fails with a clear message on a null result instead of a NullPointerException inside the
        // stream.
        assertNotNull(campaigns);
        return Arrays.stream(campaigns).map(ProxyFSAResponse.FSA::getCampNbr).toList();
    }

    // ------------------------------------------------------------------ windows

    private static String title(Window window) {
        // Only Frame and Dialog carry titles; other windows give null, which never equals a
        // searched title.
        return window instanceof Frame f ? f.getTitle() : window instanceof Dialog d ? d.getTitle() : null;
    }

    private static Window window(String title) throws Exception {
        // Returns the first showing window with this title, waiting up to waitFor's ten seconds
        // for it to appear.
        return waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && title.equals(title(w))).findFirst().orElse(null));
    }

    /** Waits for the window, returns its text (labels and text components) and closes it. */
    private static String takeWindow(String title) throws Exception {
        Window window = window(title);
        StringBuilder text = new StringBuilder();
        // Text collection and dispose run on the event dispatch thread, and invokeAndWait returns
        // only when the text is complete.
        SwingUtilities.invokeAndWait(() -> {
            collectText(window, text);
            window.dispose();
        });
        return text.toString();
    }

    private static void assertNoWindow(String title) throws Exception {
        // Dialogs that callers show through invokeLater are open once the queue has run.
        SwingUtilities.invokeAndWait(() -> { });
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && title.equals(title(w))) {
                // The window is disposed before failing, so it does not also fail the following
                // checks.
                SwingUtilities.invokeAndWait(w::dispose);
                fail("unexpected window " + title);
            }
        }
    }

    private static void collectText(Component component, StringBuilder text) {
        try {
            if (component instanceof JTextComponent t) {
                // Reading the document instead of getText gives an HTML pane's visible text rather
                // than its markup, and collapsing whitespace lets phrases that were wrapped across
                // lines still match.
                text.append(t.getDocument().getText(0, t.getDocument().getLength()).replaceAll("\\s+", " ")).append('\n');
            } else if (component instanceof JLabel l && l.getText() != null) {
                text.append(l.getText()).append('\n');
            }
        } catch (javax.swing.text.BadLocationException e) {
            throw new IllegalStateException(e);
        }
        // Descends into every container, so the text is gathered depth-first in component order.
        if (component instanceof Container c) {
            for (Component child : c.getComponents()) {
                collectText(child, text);
            }
        }
    }

    /**
     * Depth-first pre-order search that returns the first component of the type, or null.
     */
    private static <T extends Component> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container c) {
            for (Component child : c.getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T onEdt(Supplier<T> supplier) throws Exception {
        Object[] result = new Object[1];
        // A one-element array carries the result out of the lambda, since a captured local must be
        // effectively final.
        SwingUtilities.invokeAndWait(() -> result[0] = supplier.get());
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds, about 200 tries; fail throws, and its generic
        // return type only lets the method compile.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T value = condition.get();
            if (value != null) {
                return value;
            }
        }
        return fail("timed out");
    }
}
