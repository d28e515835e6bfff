/*
 * Starts a DMSServerStandIn on a random loopback address with a private TestDatabase, builds a
 * Client that finds it by discovery, and exercises the server engine. The tests cover connect and
 * the properties it hands over, reconnect, login and its refusals, logout, generic module calls
 * with their access rules, uploads, and per-login program and file records. They also check the
 * SQL log appender, the return of a connection after a failed commit, and the failure when no
 * server is found. All tests share one server, database and client that are set up once. Tests
 * change shared rows, and the reconnect test restarts the server but leaves it running on the
 * original database.
 */
package de.bravania.client.server;

import static org.junit.jupiter.api.Assertions.*;

import de.bravania.client.Client;
import de.bravania.client.StartParams;
import de.bravania.client.beans.user.Firma;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.UserRights;
import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginInfosDto;
import de.bravania.testsupport.TestDatabase;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.DMSServerStandIn;

/**
 * The client's server connection against the DMS server stand-in (in-process, port 0) and a
 * private database that the stand-in fills with its seed data.
 */
class ServerEngineTest {

    /**
     * Shifts the server clock by minus 600 000 ms, so the client sees its own clock that far ahead
     * of the server.
     */
    private static final long CLOCK_OFFSET = -600_000;
    private static TestDatabase database;
    private static DMSServerStandIn server;
    private static String bindAddress;
    @TempDir
    static Path dir;
    private static Client client;

    @BeforeAll
    static void startServerAndClient() throws Exception {
        database = new TestDatabase();
        bindAddress = "127." + ThreadLocalRandom.current().nextInt(1, 255) + "." + ThreadLocalRandom.current().nextInt(1, 255) + ".1";
        // Port 0 lets the server choose a free port; the client finds it through discovery on
        // bindAddress.
        server = startServer(database, 0);
        client = new Client(StartParams.parse(new String[] { "--discovery", bindAddress, "--dmsPath", dir.toString() }));
        // Both engines are started before connect; the first test expects the database engine to
        // know the table version once connect has run.
        client.getServerEngine().startEngine();
        client.getDatabaseEngine().startEngine();
        client.getServerEngine().connect();
    }

    /**
     * Used for the first start and for restarts on a known port, with the same or another
     * database; every start binds to the shared bindAddress with the same clock shift, so
     * discovery keeps finding the server.
     */
    static DMSServerStandIn startServer(TestDatabase db, int port) throws Exception {
        Properties settings = db.standInSettings(port, dir.resolve("transfer"));
        settings.setProperty(DMSServerStandIn.BIND_ADDRESS, bindAddress);
        settings.setProperty(DMSServerStandIn.CLOCK_OFFSET, Long.toString(CLOCK_OFFSET));
        DMSServerStandIn standIn = new DMSServerStandIn(settings);
        standIn.start();
        return standIn;
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts the engines down before closing the server and database they talk to.
        client.getDatabaseEngine().shutdownEngine(true);
        client.getServerEngine().shutdownEngine(true);
        server.close();
        database.close();
    }

    private static LoginSession login(String kuerzel, int company) throws ServiceException {
        // Every seeded user in these tests logs in with the same password.
        return client.getServerEngine().login(kuerzel, "geheim", new Firma(company, "")).loginSession();
    }

    private static JSONObject generic(LoginSession session, String module, String method, JSONObject params) throws Exception {
        // Sends a module and method call with JSON parameters through the generic service and
        // returns the response JSON; a null session is passed for calls that need no login.
        return client.getServerEngine().getGenericService().sendMessageWithReturn(session, GenericRequest.build(module, method, params)).getResponse();
    }

    @Test
    void connectHandsOverDatabaseAndClockAndLaterConnectKeepsPool() throws Exception {
        Properties properties = client.getServerEngine().getServerProperties();
        assertNotEquals("", properties.getProperty("db.pass"), "db.pass arrives encrypted");
        long diff = Long.parseLong(properties.getProperty("client.localtime.diff"));
        // diff is client time minus server time. With a shift of -600 000 it should be about +600
        // 000, so diff + CLOCK_OFFSET lands near 0; the 5 000 ms margin allows for the round trip.
        assertTrue(Math.abs(diff + CLOCK_OFFSET) < 5_000, "client time - shifted server time: " + diff);
        assertEquals("300000", properties.getProperty("client.localtime.diff.max-deviation"));
        assertEquals(76, client.getDatabaseEngine().getCurrentTableVersion());

        // The server comes back on the same port with another database; the reconnect keeps the pool.
        int port = server.getPort();
        server.close();
        try (TestDatabase other = new TestDatabase()) {
            server = startServer(other, port);
            // Polls up to 100 times at 200 ms intervals, giving the client at most about 20 s to
            // reconnect by itself.
            for (int i = 0; i < 100 && !client.getServerEngine().isOnline(); i++) {
                Thread.sleep(200);
            }
            assertTrue(client.getServerEngine().isOnline(), "reconnected");
            // The properties now follow the new server, while a connection taken from the pool
            // still reports the first database's name.
            assertEquals(other.name, client.getServerEngine().getServerProperties().getProperty("db.database"));
            try (Connection c = client.getDatabaseEngine().getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT current_database()")) {
                rs.next();
                assertEquals(database.name, rs.getString(1));
            }
            server.close();
        }
        // Puts the original database back on the same port and waits, so later tests find the
        // server online; there is no assert here, because a timeout would surface in those tests.
        server = startServer(database, port);
        for (int i = 0; i < 100 && !client.getServerEngine().isOnline(); i++) {
            Thread.sleep(200);
        }
    }

    @Test
    void loginAnswersUserRightsAndEmployeeAndRefusesWrongInput() throws Exception {
        // Lowercase aa is accepted; the config file name checked below shows the kuerzel as AA.
        LoginResult result = client.getServerEngine().login("aa", "geheim", new Firma(1, ""));
        KFZUser user = (KFZUser) result.loginSession().getUser();
        assertEquals(UserRights.admin, user.getUserRights());
        assertTrue(user.isAdmin());
        assertEquals(1, user.getFirma().getCompanyCode());
        assertEquals("Anna Admin", result.loginSession().getMitarbeiter().getFullName());
        assertEquals(LoginInfosDto.NachtroutineState.OK, result.loginInfos().getNachtroutineState());
        // The per-user config file is named after the kuerzel and placed under dmsPath/config.
        assertEquals(new File(dir.toFile(), "config/user-AA.properties").getAbsoluteFile(), configFile(result.loginSession()));

        // An internal admin may log in to another company, without an employee there.
        LoginSession internal = login("IA", 2);
        assertTrue(internal.getUser().isInternalAdmin());
        assertNull(internal.getMitarbeiter());
        assertEquals(2, ((KFZUser) internal.getUser()).getFirma().getCompanyCode());

        // A wrong password gives the authentication error code, while an unknown kuerzel gives the
        // unknown-user code.
        ServiceException wrong = assertThrows(ServiceException.class, () -> client.getServerEngine().login("AA", "falsch", new Firma(1, "")));
        assertEquals(DMSServiceStatics.ERROR_AUTHENTICATION, wrong.getErrorCode());
        ServiceException unknown = assertThrows(ServiceException.class, () -> client.getServerEngine().login("XY", "geheim", new Firma(1, "")));
        assertEquals(DMSServiceStatics.ERROR_UNKNOWN_USER, unknown.getErrorCode());
        // MM is known in company 1 but not in company 2, so this login fails with the unknown-user
        // code rather than the authentication code.
        ServiceException otherCompany = assertThrows(ServiceException.class, () -> login("MM", 2));
        assertEquals(DMSServiceStatics.ERROR_UNKNOWN_USER, otherCompany.getErrorCode());

        List<EmployeeDto> employees = client.getServerEngine().getCompanyEmployee(1);
        // The employee list flags admins: AA is one, MM is not.
        assertTrue(employees.stream().anyMatch(e -> e.getKuerzel().equals("AA") && e.isLoginIsAdmin()));
        assertTrue(employees.stream().anyMatch(e -> e.getKuerzel().equals("MM") && !e.isLoginIsAdmin()));

        assertTrue(connectedKuerzel().contains("AA"));
        // Logout removes the user from the server's connected list and invalidates the session id,
        // so any later call with that session fails with the unknown-session code.
        client.getServerEngine().callLogout(result.loginSession());
        assertFalse(connectedKuerzel().contains("AA"));
        ServiceException loggedOut = assertThrows(ServiceException.class,
                () -> client.getServerEngine().callApplicationStart(result.loginSession(), "s1", "KFZ3000"));
        assertEquals(DMSServiceStatics.ERROR_UNKNOWN_LOGIN_SESSION_ID, loggedOut.getErrorCode());
        // Logs out the internal admin as well, so the server no longer lists it for later tests.
        client.getServerEngine().callLogout(internal);
    }

    private static File configFile(LoginSession session) throws Exception {
        // Writing a value makes the config get stored, so the file exists before its path is
        // compared.
        session.getConfig().setString("probe", "1");
        File file = new File(dir.toFile(), "config/user-" + session.getUser().getKuerzel() + ".properties");
        assertTrue(file.isFile());
        return file.getAbsoluteFile();
    }

    private static String connectedKuerzel() throws Exception {
        // Asks the dms module for the connected users without a session and joins their kuerzel
        // with trailing spaces, for example "AA SS "; contains then tests membership.
        JSONArray users = generic(null, "dms", "connectedUsers", null).getJSONArray("users");
        StringBuilder kuerzel = new StringBuilder();
        users.forEach(u -> kuerzel.append(((JSONObject) u).getString("kuerzel")).append(' '));
        return kuerzel.toString();
    }

    @Test
    void nachtroutineStateAndItsReleaseNeedAnAdmin() throws Exception {
        // Sets the stored state directly in the database; every login reads it, as the next login
        // shows.
        database.execute("UPDATE server_property SET property_value = 'Error' WHERE plugin = 'dms' AND property_key = 'nachtroutine.state'");
        LoginResult user = client.getServerEngine().login("MM", "geheim", new Firma(1, ""));
        assertEquals(LoginInfosDto.NachtroutineState.Error, user.loginInfos().getNachtroutineState());
        // Built with setMethod and without parameters, instead of through generic().
        GenericRequest release = new GenericRequest("dms");
        release.setMethod("releaseNachtroutine");
        // MM is not an admin, so the release is refused with ACCESS_DENIED.
        GenericException denied = assertThrows(GenericException.class,
                () -> client.getServerEngine().getGenericService().sendMessageWithVoidReturn(user.loginSession(), release));
        assertEquals(ErrorCode.ACCESS_DENIED, denied.getErrorCode());
        // SS may release; afterwards a fresh login reports OK again, which also restores the
        // shared row for other tests.
        client.getServerEngine().getGenericService().sendMessageWithVoidReturn(login("SS", 1), release);
        assertEquals(LoginInfosDto.NachtroutineState.OK, client.getServerEngine().login("MM", "geheim", new Firma(1, "")).loginInfos().getNachtroutineState());
    }

    @Test
    void settingsDdcHistoryAndExportPerCompany() throws Exception {
        Path sendFolder = Files.createDirectories(dir.resolve("opel-send"));
        LoginSession admin2 = login("BV", 2);
        JSONObject values = new JSONObject().put("opel.boxsoft.send-path", sendFolder.toString()).put("opel.dealer-number", "4711");
        // BV is the admin of company 2 and saves that company's settings; loading company 1 is
        // refused, while SS can read company 2.
        generic(admin2, "settings", "save", new JSONObject().put("plugin", "M006").put("company", 2).put("settings", values));
        JSONObject loaded = generic(admin2, "settings", "load", new JSONObject().put("plugin", "M006").put("company", 2)).getJSONObject("settings");
        assertEquals("4711", loaded.getString("opel.dealer-number"));
        GenericException foreign = assertThrows(GenericException.class,
                () -> generic(admin2, "settings", "load", new JSONObject().put("plugin", "M006").put("company", 1)));
        assertEquals(ErrorCode.ACCESS_DENIED, foreign.getErrorCode());
        assertTrue(generic(login("SS", 1), "settings", "load", new JSONObject().put("plugin", "M006").put("company", 2)).getJSONObject("settings").has("opel.dealer-number"));

        // The history file is written into the saved send folder and contains the saved dealer
        // number; a brand without a saved send folder fails with MISSING_PARAMETER.
        Path history = Path.of(generic(admin2, "M006", "ddcHistory", new JSONObject().put("company", 2).put("brand", "opel")).getString("file"));
        assertEquals(sendFolder, history.getParent());
        assertTrue(Files.readString(history).contains("Haendlernummer=4711"));
        GenericException noFolder = assertThrows(GenericException.class,
                () -> generic(admin2, "M006", "ddcHistory", new JSONObject().put("company", 2).put("brand", "citroen")));
        assertEquals(ErrorCode.MISSING_PARAMETER, noFolder.getErrorCode());

        JSONObject export = generic(login("AA", 1), "I105", "export", new JSONObject().put("company", 1));
        // The export returns a bare file name, ecs_export_ followed by 14 digits and .json, and
        // the file is stored in the transfer folder.
        assertTrue(export.getString("file").matches("ecs_export_\\d{14}\\.json"));
        JSONObject exported = new JSONObject(Files.readString(dir.resolve("transfer").resolve(export.getString("file"))));
        assertEquals(2, exported.getJSONArray("dispatches").length(), "only the two vehicle sales of company 1");
        // A method the module does not have yields NO_SUCH_METHOD.
        GenericException unknown = assertThrows(GenericException.class, () -> generic(admin2, "I105", "import", null));
        assertEquals(ErrorCode.NO_SUCH_METHOD, unknown.getErrorCode());
    }

    @Test
    void uploadProgramsAndOpenFilesAreKeptPerLogin() throws Exception {
        LoginSession session = login("EB", 2);
        Path file = Files.writeString(dir.resolve("notiz.txt"), "Inhalt");
        // Returns a folder name inside the transfer directory; the folder holds the uploaded files
        // plus beschreibung.txt with the description.
        String folder = client.getServerEngine().callUploadVariousData(session, List.of(file.toFile()), "Bitte prüfen");
        Path stored = dir.resolve("transfer").resolve(folder);
        assertEquals("Inhalt", Files.readString(stored.resolve("notiz.txt")));
        assertTrue(Files.readString(stored.resolve("beschreibung.txt")).contains("Bitte prüfen"));
        // A local file that does not exist must be reported as such and not mapped to the
        // network-problem code.
        ServiceException missing = assertThrows(ServiceException.class,
                () -> client.getServerEngine().callUploadVariousData(session, List.of(dir.resolve("fehlt.txt").toFile()), ""));
        assertEquals(DMSServiceStatics.ERROR_UPLOAD_FILE_NOT_FOUND, missing.getErrorCode());
        assertNotEquals(DMSServiceStatics.ERROR_TRANSFER_NETWORKPROBLEMS, missing.getErrorCode(), "a missing file is no network problem");

        // The server tracks both the program start and the opened file for this login.
        client.getServerEngine().callApplicationStart(session, "s1", "AUFTRAG");
        client.getServerEngine().callDMSService(DMSServiceStatics.Method_FileHandleOperations, session,
                new JSONObject().put("operation", "open").put("file", "/dms/data/2/kunden.dat"));
        // Finds EB's entry among the connected users; toList yields maps, so each one is turned
        // back into a JSONObject before filtering.
        JSONObject user = generic(null, "dms", "connectedUsers", null).getJSONArray("users").toList().stream()
                .map(u -> new JSONObject((java.util.Map<?, ?>) u)).filter(u -> u.getString("kuerzel").equals("EB")).findFirst().orElseThrow();
        assertEquals("[\"AUFTRAG\"]", user.getJSONArray("programs").toString());
        assertTrue(generic(null, "dms", "openedFiles", null).toString().contains("kunden.dat"));
        client.getServerEngine().callLogout(session);
        assertFalse(generic(null, "dms", "openedFiles", null).toString().contains("kunden.dat"), "logout closes the login's files");
    }

    @Test
    void warningsReachClientLogOnceThePoolExists() throws Exception {
        // Only the WARN line should reach client_log. flush is called so that entries the appender
        // still holds are written before the query reads the table.
        LoggerFactory.getLogger("test.ServerEngineTest").info("nur Info");
        LoggerFactory.getLogger("test.ServerEngineTest").warn("Warnung für client_log");
        de.bravania.client.log.SQLAppenderManager.GetInstance().flush();
        try (Connection c = database.connect();
                ResultSet rs = c.createStatement().executeQuery("SELECT level FROM client_log WHERE logger = 'test.ServerEngineTest'")) {
            assertTrue(rs.next());
            assertEquals("WARN", rs.getString(1));
            assertFalse(rs.next(), "INFO stays out");
        }
    }

    @Test
    void aFailedCommitIsReportedAndItsConnectionGoesBackToThePool() throws Exception {
        // Three times, one more than the pool holds: a connection kept after its failed commit would block the third.
        for (int i = 0; i < 3; i++) {
            Connection c = client.getDatabaseEngine().getConnection();
            // The deferred unique constraint lets both inserts of 1 through, so the error only
            // appears at commit.
            c.createStatement().execute("CREATE TEMP TABLE einmalig (id int UNIQUE DEFERRABLE INITIALLY DEFERRED); INSERT INTO einmalig VALUES (1), (1)");
            assertThrows(SQLException.class, () -> client.getDatabaseEngine().commitAndCloseResources(c), "the unique key is checked at commit");
            // The connection must be closed even though the commit threw.
            assertTrue(c.isClosed());
        }
    }

    @Test
    void withoutServerOrDiscoveryTheServerIsNotFound() {
        // With neither --server nor --discovery, connect fails and the message says the server was
        // not found.
        Client lost = new Client(StartParams.parse(new String[] { "--dmsPath", dir.toString() }));
        ServerException e = assertThrows(ServerException.class, () -> lost.getServerEngine().connect());
        assertTrue(e.getMessage().contains("nicht gefunden"));
        // Discovery on an address where nothing listens also ends in a ServerException.
        Client silent = new Client(StartParams.parse(new String[] { "--discovery", "127.0.0.254", "--dmsPath", dir.toString() }));
        assertThrows(ServerException.class, () -> silent.getServerEngine().connect());
    }
}
