/*
 * Stand-in for the product's DMS server (not available here): answers the client's DMS and
 * generic requests over TCP (one JSON object per line), answers discovery requests
 * over UDP, keeps connections, logins, running programs and open file handles in memory and its
 * data in PostgreSQL.
 */
package standin;

import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.bravania.shared.communication.service.server.DMSServiceStatics.ConnectionPropertyNames;
import de.bravania.shared.config.Parameter;
import de.bravania.shared.config.ServerConfigurationParameter;
import de.bravania.shared.discovery.DMSServerDiscoveryProtocol;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.utils.Crypter;
import de.bravania.shared.utils.CrypterException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMSServerStandIn implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(DMSServerStandIn.class);

    /** Stand-in-only settings. */
    public static final String BIND_ADDRESS = "standin.bind-address";
    public static final String TRANSFER_DIR = "standin.transfer-dir";
    public static final String CLOCK_OFFSET = "standin.clock-offset-ms";
    public static final String FORD_DATA = "standin.ford-data";

    /** Error code for failures inside the server (no ERROR_* constant applies). */
    static final int ERROR_INTERNAL = 500;
    static final String MAX_DEVIATION_MS = "300000";
    private static final Path SEED_FILE = Path.of("stubs", "seed.sql");

    /** A client's TCP connection. */
    static final class ClientConnection {
        final int id;
        final Socket socket;
        final String host;
        final long since = System.currentTimeMillis();
        volatile JSONObject clientProperties = new JSONObject();

        ClientConnection(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
            this.host = socket.getInetAddress().getHostAddress();
        }
    }

    /** A user logged in to a company. */
    static final class Login {
        final int sessionId;
        final ClientConnection connection;
        final EmployeeDto employee;
        final String kuerzel;
        final String name;
        final String rights;
        final boolean internalAdmin;
        final int company;
        final String companyName;
        final long since = System.currentTimeMillis();
        /** DMS session id → program name. */
        final Map<String, String> programs = new ConcurrentHashMap<>();

        Login(int sessionId, ClientConnection connection, EmployeeDto employee, String kuerzel, String name, String rights,
                boolean internalAdmin, int company, String companyName) {
            this.sessionId = sessionId;
            this.connection = connection;
            this.employee = employee;
            this.kuerzel = kuerzel;
            this.name = name;
            this.rights = rights;
            this.internalAdmin = internalAdmin;
            this.company = company;
            this.companyName = companyName;
        }

        boolean isAdmin() {
            return "admin".equals(rights) || "superadmin".equals(rights);
        }

        boolean isSuperadmin() {
            return "superadmin".equals(rights);
        }
    }

    /** A file opened by a DMS program of a login. */
    record FileHandle(int id, String file, Login login, ClientConnection connection, long since) {
    }

    private final Properties settings;
    private final Path transferDir;
    private final long clockOffset;
    private final Map<Integer, ClientConnection> connections = new ConcurrentHashMap<>();
    private final Map<Integer, Login> logins = new ConcurrentHashMap<>();
    private final Map<Integer, FileHandle> fileHandles = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final DMSServerGenericModules genericModules;
    private ServerSocket serverSocket;
    private DatagramSocket discoverySocket;
    private volatile boolean closed;

    /**
     * @param overrides settings from the properties file; missing keys get the defaults of their
     *            {@link Parameter} annotations
     */
    public DMSServerStandIn(Properties overrides) {
        settings = defaults();
        settings.putAll(overrides);
        transferDir = Path.of(settings.getProperty(TRANSFER_DIR, "stubs/transfer")).toAbsolutePath();
        clockOffset = Long.parseLong(settings.getProperty(CLOCK_OFFSET, "0"));
        genericModules = new DMSServerGenericModules(this, Path.of(settings.getProperty(FORD_DATA, "stubs/ford-data.json")));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Aufruf: standin.DMSServerStandIn <einstellungen.properties>");
            System.exit(2);
        }
        Properties file = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            file.load(in);
        }
        DMSServerStandIn server = new DMSServerStandIn(file);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
    }

    /**
     * Settings keys of ServerConfigurationParameter and ConnectionPropertyNames with their default
     * values, read from their {@link Parameter} annotations.
     */
    static Properties defaults() {
        Properties defaults = new Properties();
        for (Class<?> type : List.of(ServerConfigurationParameter.class, ConnectionPropertyNames.class)) {
            for (Field field : type.getFields()) {
                Parameter parameter = field.getAnnotation(Parameter.class);
                if (parameter != null && field.getType() == String.class && !parameter.defaultValue().isEmpty()) {
                    try {
                        defaults.setProperty((String) field.get(null), parameter.defaultValue());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return defaults;
    }

    public String getSetting(String key) {
        return settings.getProperty(key);
    }

    Path getTransferDir() {
        return transferDir;
    }

    /**
     * Prepares the database, then listens for clients and discovery requests.
     */
    public void start() throws IOException, SQLException {
        prepareDatabase();
        Files.createDirectories(transferDir);
        InetAddress bindAddress = InetAddress.getByName(settings.getProperty(BIND_ADDRESS, "127.0.0.1"));
        // Clients connect over loopback; the bind address only places the discovery socket.
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty(ServerConfigurationParameter.COMMUNICATION_SOCKET_SERVER_PORT))));
        // Not a daemon: the accept loop keeps the stand-in's JVM running until close().
        new Thread(this::acceptClients, "DMSServer-Accept").start();
        try {
            discoverySocket = new DatagramSocket(new InetSocketAddress(bindAddress, DMSServerDiscoveryProtocol.DISCOVERY_PORT));
            startThread("DMSServer-Discovery", this::answerDiscovery);
        } catch (IOException e) {
            LOG.warn("Discovery auf {}:{} nicht möglich: {}", bindAddress.getHostAddress(), DMSServerDiscoveryProtocol.DISCOVERY_PORT, e.getMessage());
        }
        LOG.info("DMS-Server-Stand-in lauscht auf {}:{}", serverSocket.getInetAddress().getHostAddress(), getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        closed = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            LOG.debug("Server-Socket ließ sich nicht schließen", e);
        }
        if (discoverySocket != null) {
            discoverySocket.close();
        }
        for (ClientConnection connection : connections.values()) {
            try {
                connection.socket.close();
            } catch (IOException e) {
                LOG.debug("Verbindung ließ sich nicht schließen", e);
            }
        }
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------- database

    Connection connectDatabase() throws SQLException {
        String url = "jdbc:postgresql://" + settings.getProperty(ConnectionPropertyNames.SERVER_DATABASE_SERVER_HOST, "127.0.0.1") + ":"
                + settings.getProperty(ConnectionPropertyNames.SERVER_DATABASE_SERVER_PORT, "5432") + "/"
                + settings.getProperty(ConnectionPropertyNames.SERVER_DATABASE_SERVER_DATABASE, "");
        return DriverManager.getConnection(url, settings.getProperty(ConnectionPropertyNames.SERVER_DATABASE_SERVER_USER, ""),
                settings.getProperty(ConnectionPropertyNames.SERVER_DATABASE_SERVER_PASS, ""));
    }

    /**
     * Applies the schema from the class path and the seed data when the tables are missing.
     */
    private void prepareDatabase() throws SQLException, IOException {
        try (Connection connection = connectDatabase(); Statement statement = connection.createStatement()) {
            try (ResultSet rs = statement.executeQuery("SELECT to_regclass('mitarbeiter') IS NOT NULL")) {
                rs.next();
                if (rs.getBoolean(1)) {
                    return;
                }
            }
            LOG.info("Tabellen fehlen: lege das Schema an und lade {}", SEED_FILE);
            try (InputStream in = DMSServerStandIn.class.getResourceAsStream("/db/schema.sql")) {
                if (in == null) {
                    throw new IOException("/db/schema.sql fehlt im Klassenpfad");
                }
                statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            statement.execute(Files.readString(SEED_FILE, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- network

    private void acceptClients() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                ClientConnection connection = new ClientConnection(nextId.getAndIncrement(), socket);
                connections.put(connection.id, connection);
                startThread("DMSServer-Client-" + connection.id, () -> serve(connection));
            } catch (IOException e) {
                if (!closed) {
                    LOG.error("Annehmen einer Verbindung fehlgeschlagen", e);
                }
            }
        }
    }

    private void serve(ClientConnection connection) {
        LOG.info("Verbindung {} von {} geöffnet", connection.id, connection.host);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.socket.getInputStream(), StandardCharsets.UTF_8));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connection.socket.getOutputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                out.write(answer(connection, line).toString());
                out.write('\n');
                out.flush();
            }
        } catch (IOException e) {
            if (!closed) {
                LOG.warn("Verbindung {} unterbrochen: {}", connection.id, e.getMessage());
            }
        } finally {
            dropConnection(connection);
        }
    }

    private void dropConnection(ClientConnection connection) {
        connections.remove(connection.id);
        fileHandles.values().removeIf(handle -> handle.connection() == connection);
        for (Login login : logins.values()) {
            if (login.connection == connection) {
                endLogin(login);
            }
        }
        LOG.info("Verbindung {} von {} geschlossen", connection.id, connection.host);
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[512];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discoverySocket.receive(packet);
                var nonce = DMSServerDiscoveryProtocol.parseRequest(packet.getData(), packet.getLength());
                if (nonce.isEmpty()) {
                    continue;
                }
                byte[] response = DMSServerDiscoveryProtocol.createResponse(nonce.get(), getPort(), serverSocket.getInetAddress().getHostAddress());
                discoverySocket.send(new DatagramPacket(response, response.length, packet.getSocketAddress()));
                LOG.info("Discovery-Anfrage von {} beantwortet", packet.getAddress().getHostAddress());
            } catch (IOException | IllegalArgumentException e) {
                if (!closed) {
                    LOG.warn("Discovery-Anfrage nicht beantwortet: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Answers one request line.
     */
    JSONObject answer(ClientConnection connection, String line) {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(line);
            answer.put("id", request.opt("id"));
            Integer session = request.isNull("session") ? null : request.getInt("session");
            Object result;
            switch (request.getString("service")) {
                case DMSServiceStatics.Service_Name:
                    JSONObject args = request.optJSONObject("args");
                    result = handleDMSService(connection, (short) request.getInt("method"), session, args == null ? new JSONObject() : args);
                    break;
                case "GenericService":
                    GenericRequest genericRequest = GenericRequest.build(request.getJSONObject("request"));
                    result = genericModules.handle(session == null ? null : requireLogin(session), genericRequest);
                    break;
                default:
                    throw new ServiceException(ERROR_INTERNAL, "Unbekannter Dienst: " + request.getString("service"));
            }
            answer.put("result", result == null ? JSONObject.NULL : result);
        } catch (ServiceException e) {
            LOG.info("Anfrage abgewiesen ({}): {}", e.getErrorCode(), e.getMessage());
            answer.put("error", new JSONObject().put("code", e.getErrorCode()).put("message", e.getMessage()));
        } catch (GenericException e) {
            answer.put("error", new JSONObject().put("code", 0).put("errorCode", e.getErrorCode().name()).put("message", e.getMessage()));
        } catch (JSONException e) {
            answer.put("error", new JSONObject().put("code", ERROR_INTERNAL).put("message", "Ungültige Anfrage: " + e.getMessage()));
        } catch (SQLException | IOException | RuntimeException e) {
            LOG.error("Anfrage fehlgeschlagen: {}", line, e);
            answer.put("error", new JSONObject().put("code", ERROR_INTERNAL).put("message", "Interner Fehler des Servers: " + e.getMessage()));
        }
        return answer;
    }

    Login requireLogin(int session) throws ServiceException {
        Login login = logins.get(session);
        if (login == null) {
            throw new ServiceException(DMSServiceStatics.ERROR_UNKNOWN_LOGIN_SESSION_ID, "Unbekannte Anmeldung: " + session);
        }
        return login;
    }

    // ---------------------------------------------------------------- DMS service

    private Object handleDMSService(ClientConnection connection, short method, Integer session, JSONObject args)
            throws ServiceException, SQLException, IOException {
        switch (method) {
            case DMSServiceStatics.Method_Connect:
                return connect(connection, args);
            case DMSServiceStatics.Method_GetFirmen:
                return getFirmen();
            case DMSServiceStatics.Method_Login:
                return login(connection, args);
            default:
                break;
        }
        if (session == null) {
            throw new ServiceException(DMSServiceStatics.ERROR_UNKNOWN_LOGIN_SESSION_ID, "Methode " + method + " verlangt eine Anmeldung");
        }
        Login login = requireLogin(session);
        switch (method) {
            case DMSServiceStatics.Method_LogoutUser:
                endLogin(login);
                return null;
            case DMSServiceStatics.Method_ApplicationStart:
                login.programs.put(args.getString("sessionId"), args.getString("program"));
                LOG.info("{}: Programm {} gestartet", login.kuerzel, args.getString("program"));
                return null;
            case DMSServiceStatics.Method_ApplicationClose:
                login.programs.remove(args.getString("sessionId"));
                LOG.info("{}: Programm {} beendet", login.kuerzel, args.optString("program"));
                return null;
            case DMSServiceStatics.Method_UploadVariousData:
                return upload(login, args);
            case DMSServiceStatics.Method_FileHandleOperations:
                return fileHandleOperation(connection, login, args);
            default:
                throw new ServiceException(ERROR_INTERNAL, "Unbekannte Methode: " + method);
        }
    }

    private JSONObject connect(ClientConnection connection, JSONObject args) throws ServiceException {
        connection.clientProperties = args;
        long serverTime = System.currentTimeMillis() + clockOffset;
        long clientTime = Long.parseLong(args.optString(ConnectionPropertyNames.CLIENT_LOCALTIME, Long.toString(serverTime)));
        JSONObject properties = new JSONObject();
        for (String key : List.of(ConnectionPropertyNames.SERVER_DATABASE_SERVER_HOST, ConnectionPropertyNames.SERVER_DATABASE_SERVER_PORT,
                ConnectionPropertyNames.SERVER_DATABASE_SERVER_DATABASE, ConnectionPropertyNames.SERVER_DATABASE_SERVER_USER,
                ConnectionPropertyNames.SERVER_DATABASE_SERVER_DIALECT)) {
            properties.put(key, settings.getProperty(key, ""));
        }
        try {
            properties.put(ConnectionPropertyNames.SERVER_DATABASE_SERVER_PASS,
                    Crypter.encrypt(settings.getProperty(ConnectionPropertyNames.SERVER_DATABASE_SERVER_PASS, ""), StandardCharsets.UTF_8));
        } catch (CrypterException e) {
            throw new ServiceException(ERROR_INTERNAL, e.getMessage(), e);
        }
        properties.put(ConnectionPropertyNames.SERVER_LOCALTIME, Long.toString(serverTime));
        properties.put(ConnectionPropertyNames.SERVER_CLIENT_TIME_DIFF, Long.toString(clientTime - serverTime));
        properties.put(ConnectionPropertyNames.SERVER_CLIENT_TIME_DIFF_MAX_SYNCHRONOUS_DEVIATION, MAX_DEVIATION_MS);
        properties.put(ConnectionPropertyNames.SERVER_CLIENT_TIME_DIFF_BLOCK_ASYNCHRONOUS_LOGINS, "false");
        properties.put(ConnectionPropertyNames.SERVER_IS_TEST_ENVIRONMENT, settings.getProperty(ConnectionPropertyNames.SERVER_IS_TEST_ENVIRONMENT, "false"));
        properties.put(ConnectionPropertyNames.SERVER_DMS_RUNTIME, runtimeCommand(settings.getProperty(ConnectionPropertyNames.SERVER_DMS_RUNTIME, "")));
        properties.put(ConnectionPropertyNames.SERVER_DMS_PROGRAM_PATH, absolute(settings.getProperty(ConnectionPropertyNames.SERVER_DMS_PROGRAM_PATH, "")));
        properties.put(ConnectionPropertyNames.SERVER_DMS_DATA_PATH, absolute(settings.getProperty(ConnectionPropertyNames.SERVER_DMS_DATA_PATH, "")));
        properties.put(ConnectionPropertyNames.SERVER_DMS_CTREE_HOST, settings.getProperty(ConnectionPropertyNames.SERVER_DMS_CTREE_HOST, ""));
        LOG.info("Client {} ({}, {}) verbunden, Zeitabweichung {} ms", args.optString(ConnectionPropertyNames.CLIENT_UUID),
                args.optString(ConnectionPropertyNames.CLIENT_HOSTNAME), args.optString(ConnectionPropertyNames.CLIENT_USERNAME), clientTime - serverTime);
        return properties;
    }

    private static String absolute(String path) {
        return path.isEmpty() ? path : new File(path).getAbsolutePath();
    }

    /** Makes the program of the runtime command absolute when it is a relative path that exists. */
    private static String runtimeCommand(String command) {
        String trimmed = command.trim();
        int blank = trimmed.indexOf(' ');
        String program = blank < 0 ? trimmed : trimmed.substring(0, blank);
        if (!program.isEmpty() && new File(program).isFile()) {
            return new File(program).getAbsolutePath() + (blank < 0 ? "" : trimmed.substring(blank));
        }
        return trimmed;
    }

    private JSONObject getFirmen() throws SQLException {
        JSONArray firmen = new JSONArray();
        try (Connection db = connectDatabase();
                Statement statement = db.createStatement();
                ResultSet rs = statement.executeQuery("SELECT company_code, name FROM firma ORDER BY company_code")) {
            while (rs.next()) {
                firmen.put(new JSONObject().put("code", rs.getInt(1)).put("name", rs.getString(2)));
            }
        }
        return new JSONObject().put("firmen", firmen);
    }

    private JSONObject login(ClientConnection connection, JSONObject args) throws ServiceException, SQLException {
        String kuerzel = args.getString("kuerzel");
        int company = args.getInt("company");
        try (Connection db = connectDatabase()) {
            String companyName;
            try (PreparedStatement ps = db.prepareStatement("SELECT name FROM firma WHERE company_code = ?")) {
                ps.setInt(1, company);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new ServiceException(DMSServiceStatics.ERROR_AUTHENTICATION, "Unbekannte Firma: " + company);
                    }
                    companyName = rs.getString(1);
                }
            }
            // An internal admin may log in to every company; a row of the chosen company wins.
            try (PreparedStatement ps = db.prepareStatement("SELECT id, company_code, full_name, kuerzel, passwort, rechte, internal_admin "
                    + "FROM mitarbeiter WHERE lower(kuerzel) = lower(?) AND (company_code = ? OR internal_admin) "
                    + "ORDER BY (company_code = ?) DESC LIMIT 1")) {
                ps.setString(1, kuerzel);
                ps.setInt(2, company);
                ps.setInt(3, company);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new ServiceException(DMSServiceStatics.ERROR_UNKNOWN_USER, "Unbekanntes Kürzel: " + kuerzel);
                    }
                    if (!hash(args.optString("password", "")).equalsIgnoreCase(rs.getString("passwort"))) {
                        throw new ServiceException(DMSServiceStatics.ERROR_AUTHENTICATION, "Kennwort für " + kuerzel + " falsch");
                    }
                    String rights = rs.getString("rechte");
                    EmployeeDto employee = rs.getInt("company_code") == company
                            ? new EmployeeDto(rs.getInt("id"), company, rs.getString("kuerzel"), rs.getString("full_name"),
                                    "admin".equals(rights) || "superadmin".equals(rights))
                            : null;
                    Login login = new Login(nextId.getAndIncrement(), connection, employee, rs.getString("kuerzel"), rs.getString("full_name"),
                            rights, rs.getBoolean("internal_admin"), company, companyName);
                    logins.put(login.sessionId, login);
                    LOG.info("{} an Firma {} angemeldet (Sitzung {})", login.kuerzel, company, login.sessionId);
                    JSONObject user = new JSONObject().put("kuerzel", login.kuerzel).put("name", login.name).put("rights", rights)
                            .put("internalAdmin", login.internalAdmin).put("company", new JSONObject().put("code", company).put("name", companyName));
                    return new JSONObject().put("session", login.sessionId).put("user", user)
                            .put("employee", employee == null ? JSONObject.NULL : employee.toJSON())
                            .put("nachtroutine", getProperty(db, "dms", "nachtroutine.state", "OK"));
                }
            }
        }
    }

    static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void endLogin(Login login) {
        if (logins.remove(login.sessionId) != null) {
            fileHandles.values().removeIf(handle -> handle.login() == login);
            LOG.info("{} abgemeldet (Sitzung {})", login.kuerzel, login.sessionId);
        }
    }

    private JSONObject upload(Login login, JSONObject args) throws ServiceException, IOException {
        JSONArray files = args.getJSONArray("files");
        String directory = "upload-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + login.kuerzel + "-" + nextId.getAndIncrement();
        Path target = transferDir.resolve(directory);
        Map<String, byte[]> contents = new LinkedHashMap<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String name = file.getString("name");
            Path fileName = Path.of(name).getFileName();
            if (name.isBlank() || fileName == null || !fileName.toString().equals(name) || name.equals("..") || name.equals(".")) {
                throw new ServiceException(DMSServiceStatics.ERROR_TRANSFER_ILLEGAL_BASEPATH, "Unzulässiger Dateiname: " + name);
            }
            contents.put(name, Base64.getDecoder().decode(file.getString("content")));
        }
        Files.createDirectories(target);
        for (Map.Entry<String, byte[]> entry : contents.entrySet()) {
            Files.write(target.resolve(entry.getKey()), entry.getValue());
        }
        Files.writeString(target.resolve("beschreibung.txt"), "Von: " + login.kuerzel + " (" + login.name + "), Firma " + login.company
                + ", Rechner " + login.connection.host + "\n\n" + args.optString("description", "") + "\n", StandardCharsets.UTF_8);
        LOG.info("{} Datei(en) von {} in {} abgelegt", contents.size(), login.kuerzel, target);
        return new JSONObject().put("directory", directory);
    }

    private JSONObject fileHandleOperation(ClientConnection connection, Login login, JSONObject args) throws ServiceException {
        String file = args.getString("file");
        switch (args.getString("operation")) {
            case "open":
                FileHandle handle = new FileHandle(nextId.getAndIncrement(), file, login, connection, System.currentTimeMillis());
                fileHandles.put(handle.id(), handle);
                return new JSONObject().put("handle", handle.id());
            case "close":
                int before = fileHandles.size();
                fileHandles.values().removeIf(h -> h.login() == login && h.file().equals(file));
                return new JSONObject().put("closed", before - fileHandles.size());
            default:
                throw new ServiceException(ERROR_INTERNAL, "Unbekannte Dateioperation: " + args.getString("operation"));
        }
    }

    // ---------------------------------------------------------------- state for the generic modules

    List<Login> getLogins() {
        return new ArrayList<>(logins.values());
    }

    List<FileHandle> getFileHandles() {
        return new ArrayList<>(fileHandles.values());
    }

    static String getProperty(Connection db, String plugin, String key, String defaultValue) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT property_value FROM server_property WHERE plugin = ? AND property_key = ?")) {
            ps.setString(1, plugin);
            ps.setString(2, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getString(1) != null ? rs.getString(1) : defaultValue;
            }
        }
    }

    static void setProperty(Connection db, String plugin, String key, String value) throws SQLException {
        String sql = value == null ? "DELETE FROM server_property WHERE plugin = ? AND property_key = ?"
                : "INSERT INTO server_property (plugin, property_key, property_value) VALUES (?, ?, ?) "
                        + "ON CONFLICT (plugin, property_key) DO UPDATE SET property_value = EXCLUDED.property_value";
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, plugin);
            ps.setString(2, key);
            if (value != null) {
                ps.setString(3, value);
            }
            ps.executeUpdate();
        }
    }
}
