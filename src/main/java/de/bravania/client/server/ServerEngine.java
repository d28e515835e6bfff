/*
 * Owns the single current ServerConnection and every call sent over it. connect takes host and
 * port from the start parameters or a UDP discovery, opens a connection and sends Method_Connect
 * with client details; only then does it swap the new connection in and notify listeners. When the
 * reader of the current connection reports a loss, one daemon thread retries connect every few
 * seconds while the engine is started. The call methods wrap the DMS service methods and turn
 * network failures into ServiceException. Logins are kept oldest first for getFirstLoginSession.
 */
package de.bravania.client.server;

import de.bravania.client.AbstractEngine;
import de.bravania.client.Client;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.StartParams;
import de.bravania.client.beans.user.Firma;
import de.bravania.client.dms.session.AbstractDMSSession;
import de.bravania.client.dms.session.DMSSessionContextListener;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.UserRights;
import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.bravania.shared.communication.service.server.DMSServiceStatics.ConnectionPropertyNames;
import de.bravania.shared.discovery.DMSServerDiscoveryProtocol;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginInfosDto;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verbindung des Clients zum DMS-Server. Der Server wird über den Startparameter
 * {@code --server host:port} gefunden, sonst über eine Discovery-Anfrage an
 * {@code --discovery <adresse>}. Beim Verbinden wird {@code Method_Connect} aufgerufen; dessen
 * Antwort liefert {@link #getServerProperties()}. Reißt die Verbindung ab, wird sie alle paar
 * Sekunden neu aufgebaut.
 */
public class ServerEngine extends AbstractEngine implements DMSSessionContextListener {

    private static final Logger LOG = LoggerFactory.getLogger(ServerEngine.class);
    private static final int DISCOVERY_TIMEOUT_MS = 1000;
    private static final int DISCOVERY_ATTEMPTS = 3;
    private static final long RECONNECT_INTERVAL_MS = 5000;

    private final Client client;
    private final GenericService genericService = new GenericService(this);
    private final List<ServerConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /** Die bestehenden Anmeldungen, älteste zuerst. */
    private final List<LoginSession> loginSessions = new CopyOnWriteArrayList<>();
    /**
     * Volatile and read once into a local by each user, because connect, connectionLost and
     * shutdown replace it from different threads.
     */
    private volatile ServerConnection connection;
    private volatile Properties serverProperties = new Properties();
    /**
     * Guarded by this, so at most one reconnect thread exists; shutdown and the finally block of
     * reconnect clear it under the same lock.
     */
    private Thread reconnectThread;

    public ServerEngine(Client client) {
        this.client = client;
    }

    @Override
    public void startEngine() throws EngineException {
        // Starting does not connect; until connect succeeds every call fails with
        // ERROR_TRANSFER_NETWORKPROBLEMS.
        setEngineState(Engine.EngineState.STARTING);
        setEngineState(Engine.EngineState.STARTED);
    }

    @Override
    public void shutdownEngine(boolean wait) throws EngineException {
        setEngineState(Engine.EngineState.STOPPING);
        Thread reconnect;
        // The thread is taken out under the lock; with the state already STOPPING, connectionLost
        // will not start a new one.
        synchronized (this) {
            reconnect = reconnectThread;
            reconnectThread = null;
        }
        if (reconnect != null) {
            // Interrupting ends the sleep in reconnect, which then leaves its loop.
            reconnect.interrupt();
        }
        ServerConnection current = connection;
        // Cleared before close so requireConnection rejects new calls at once; listeners are told
        // here because a deliberate close does not trigger connectionLost.
        connection = null;
        if (current != null) {
            current.close();
            fireServerDisconnected(current.getHost());
        }
        setEngineState(Engine.EngineState.STOPPED);
    }

    /**
     * Sucht den Server, baut die Verbindung auf und meldet den Client mit {@code Method_Connect} an.
     *
     * @throws ServerException wenn der Server nicht gefunden oder nicht erreicht wird
     */
    public void connect() throws ServerException {
        // findServer returns host and port as text; the port is parsed here so both address
        // sources are checked alike.
        String[] address = findServer(client.getStartParams());
        String host = address[0];
        int port;
        try {
            port = Integer.parseInt(address[1]);
        } catch (NumberFormatException e) {
            throw new ServerException("Ungültiger Server-Port: " + address[1]);
        }
        ServerConnection newConnection;
        try {
            newConnection = new ServerConnection(host, port, this::connectionLost);
        } catch (IOException e) {
            throw new ServerException("Der Server " + host + ":" + port + " ist nicht erreichbar: " + e.getLocalizedMessage(), e);
        }
        try {
            // Method_Connect is sent without a session; every key of the JSON answer becomes a
            // string property, for example a number 5 becomes "5".
            JSONObject json = (JSONObject) newConnection.callDMSService(DMSServiceStatics.Method_Connect, null, connectionProperties());
            Properties properties = new Properties();
            for (String key : json.keySet()) {
                properties.setProperty(key, String.valueOf(json.get(key)));
            }
            serverProperties = properties;
        } catch (ServiceException | IOException | ClassCastException e) {
            // A non-object answer shows up as ClassCastException. In every failure case the new
            // connection is closed deliberately, so its reader ends without reporting a loss and
            // the current connection stays untouched.
            newConnection.close();
            throw new ServerException("Anmeldung des Clients am Server " + host + ":" + port + " fehlgeschlagen: " + e.getLocalizedMessage(), e);
        }
        // The old connection is closed deliberately, so its reader reports no loss and swapping
        // does not start a reconnect.
        ServerConnection previous = connection;
        connection = newConnection;
        if (previous != null) {
            previous.close();
        }
        LOG.info("Mit dem Server {}:{} verbunden", host, port);
        fireServerConnected(host);
    }

    /**
     * @return Host und Port des Servers
     */
    private static String[] findServer(StartParams params) throws ServerException {
        String server = params.getServer();
        if (server != null && !server.isBlank()) {
            // The last colon splits host and port, so ::1:8080 gives host ::1 and port 8080; a
            // colon at the start or end is rejected.
            int colon = server.lastIndexOf(':');
            if (colon <= 0 || colon == server.length() - 1) {
                throw new ServerException("Ungültige Serveradresse '" + server + "', erwartet wird host:port");
            }
            return new String[] { server.substring(0, colon), server.substring(colon + 1) };
        }
        String discovery = params.getDiscovery();
        if (discovery != null && !discovery.isBlank()) {
            DMSServerDiscoveryProtocol.Response response = discover(discovery);
            // Discovery runs only when no --server is given.
            return new String[] { response.hostName(), Integer.toString(response.serverPort()) };
        }
        throw new ServerException("Der Server kann nicht gefunden werden: weder --server noch --discovery angegeben");
    }

    /**
     * Fragt per UDP an {@code address} auf dem Discovery-Port nach dem Server.
     */
    static DMSServerDiscoveryProtocol.Response discover(String address) throws ServerException {
        // Each discover call uses a fresh nonce and passes the same value to parseResponse for
        // every reply it reads.
        String nonce = UUID.randomUUID().toString();
        byte[] request = DMSServerDiscoveryProtocol.createRequest(nonce);
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress target = InetAddress.getByName(address);
            socket.setSoTimeout(DISCOVERY_TIMEOUT_MS);
            // Replies longer than 512 bytes are cut to the buffer size.
            byte[] buffer = new byte[512];
            // Up to three sends, each followed by a window of DISCOVERY_TIMEOUT_MS in which
            // replies that parse to empty are skipped; with no answer at all this takes about
            // three seconds.
            for (int attempt = 0; attempt < DISCOVERY_ATTEMPTS; attempt++) {
                socket.send(new DatagramPacket(request, request.length, target, DMSServerDiscoveryProtocol.DISCOVERY_PORT));
                long end = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS;
                while (System.currentTimeMillis() < end) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    var response = DMSServerDiscoveryProtocol.parseResponse(packet.getData(), packet.getLength(), nonce);
                    if (response.isPresent()) {
                        LOG.info("Server über Discovery an {} gefunden: {}:{}", address, response.get().hostName(), response.get().serverPort());
                        return response.get();
                    }
                }
            }
        } catch (IOException e) {
            throw new ServerException("Der Server kann nicht gefunden werden: Discovery an " + address + " fehlgeschlagen: " + e.getLocalizedMessage(), e);
        }
        throw new ServerException("Der Server kann nicht gefunden werden: keine Antwort auf die Discovery an " + address);
    }

    private JSONObject connectionProperties() {
        JSONObject properties = new JSONObject();
        String hostname;
        try {
            // If the local host name cannot be resolved, localhost is sent instead and also serves
            // as the default client name.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            hostname = "localhost";
        }
        properties.put(ConnectionPropertyNames.CLIENT_UUID, client.getUuid().toString());
        properties.put(ConnectionPropertyNames.CLIENT_HOSTNAME, hostname);
        // Missing environment variables fall back to the host name or to an empty string.
        properties.put(ConnectionPropertyNames.CLIENT_CLIENTNAME, System.getenv().getOrDefault("CLIENTNAME", hostname));
        properties.put(ConnectionPropertyNames.CLIENT_USERNAME, System.getProperty("user.name"));
        properties.put(ConnectionPropertyNames.CLIENT_USERDOMAIN, System.getenv().getOrDefault("USERDOMAIN", ""));
        properties.put(ConnectionPropertyNames.CLIENT_USERDNSDOMAIN, System.getenv().getOrDefault("USERDNSDOMAIN", ""));
        properties.put(ConnectionPropertyNames.CLIENT_LOCALTIME, Long.toString(System.currentTimeMillis()));
        return properties;
    }

    private void connectionLost(ServerConnection lost) {
        // Only the current connection may trigger a reconnect; a report from a connection already
        // replaced is ignored.
        if (connection != lost) {
            return;
        }
        connection = null;
        fireServerDisconnected(lost.getHost());
        synchronized (this) {
            // No thread is started when the engine is not STARTED or one already runs, so
            // overlapping losses share one retry loop.
            if (getEngineState() != Engine.EngineState.STARTED || reconnectThread != null) {
                return;
            }
            reconnectThread = new Thread(this::reconnect, "ServerEngine-Reconnect");
            reconnectThread.setDaemon(true);
            reconnectThread.start();
        }
    }

    private void reconnect() {
        try {
            // Sleeps first, so the first retry comes RECONNECT_INTERVAL_MS after the loss; the
            // loop ends once connect has set a connection or the engine leaves STARTED.
            while (getEngineState() == Engine.EngineState.STARTED && connection == null) {
                Thread.sleep(RECONNECT_INTERVAL_MS);
                try {
                    connect();
                } catch (ServerException e) {
                    LOG.warn("Neuer Verbindungsaufbau zum Server fehlgeschlagen: {}", e.getLocalizedMessage());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                // Clears only its own entry, because shutdown may have taken it already.
                if (reconnectThread == Thread.currentThread()) {
                    reconnectThread = null;
                }
            }
        }
    }

    public boolean isOnline() {
        ServerConnection current = connection;
        // Also checks the socket, since a connection can be closed before connectionLost clears
        // the field.
        return current != null && current.isOpen();
    }

    /**
     * @return die Eigenschaften, die der Server beim letzten Verbinden geliefert hat
     */
    public Properties getServerProperties() {
        return serverProperties;
    }

    public GenericService getGenericService() {
        return genericService;
    }

    public void addServerConnectionListener(ServerConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeServerConnectionListener(ServerConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Der Fehler eines Listeners wird protokolliert und hält die übrigen nicht auf.
     */
    private void fireServerConnected(String host) {
        // Listeners run on the caller's thread, which after a reconnect is the retry thread;
        // serverDisconnected for a loss runs on the connection's reader thread.
        for (ServerConnectionListener listener : listeners) {
            try {
                listener.serverConnected(host);
            } catch (RuntimeException e) {
                LOG.error("{} konnte die Verbindung zum Server nicht verarbeiten", listener.getClass().getSimpleName(), e);
            }
        }
    }

    private void fireServerDisconnected(String host) {
        for (ServerConnectionListener listener : listeners) {
            try {
                listener.serverDisconnected(host);
            } catch (RuntimeException e) {
                LOG.error("{} konnte die Trennung vom Server nicht verarbeiten", listener.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * @return die Firmen des DMS
     */
    public List<Firma> getFirmen() throws ServiceException {
        // The answer must be an object with a firmen array whose items carry code and name;
        // another shape throws JSONException or ClassCastException, not ServiceException.
        JSONArray firmen = ((JSONObject) callDMSService(DMSServiceStatics.Method_GetFirmen, null, null)).getJSONArray("firmen");
        List<Firma> result = new ArrayList<>();
        for (int i = 0; i < firmen.length(); i++) {
            JSONObject firma = firmen.getJSONObject(i);
            result.add(new Firma(firma.getInt("code"), firma.getString("name")));
        }
        return result;
    }

    /**
     * Meldet einen Benutzer an einer Firma an.
     *
     * @throws ServiceException mit {@link DMSServiceStatics#ERROR_UNKNOWN_USER} oder
     *             {@link DMSServiceStatics#ERROR_AUTHENTICATION}, wenn die Anmeldung abgewiesen wird
     */
    public LoginResult login(String kuerzel, String password, Firma company) throws ServiceException {
        JSONObject args = new JSONObject();
        args.put("kuerzel", kuerzel);
        args.put("password", password);
        args.put("company", company.getCompanyCode());
        // Login is sent without a session; the session number comes back in the answer and is used
        // for later calls made with this LoginSession.
        JSONObject answer = (JSONObject) callDMSService(DMSServiceStatics.Method_Login, null, args);
        JSONObject user = answer.getJSONObject("user");
        JSONObject firma = user.getJSONObject("company");
        // rights and, below, nachtroutine are mapped with enum valueOf, so an unknown value from
        // the server throws IllegalArgumentException; name defaults to empty.
        KFZUser kfzUser = new KFZUser(user.getString("kuerzel"), user.optString("name", ""), UserRights.valueOf(user.getString("rights")),
                user.getBoolean("internalAdmin"), new Firma(firma.getInt("code"), firma.getString("name")));
        JSONObject employee = answer.optJSONObject("employee");
        // Without an employee entry the session's employee is null; user settings live in a config
        // folder under the start parameter's DMS path.
        LoginSession session = new LoginSession(answer.getInt("session"), kfzUser, employee == null ? null : EmployeeDto.fromJSON(employee),
                new File(client.getStartParams().getDmsPath(), "config"));
        LoginInfosDto infos = new LoginInfosDto(LoginInfosDto.NachtroutineState.valueOf(answer.getString("nachtroutine")));
        LOG.info("Benutzer {} an Firma {} angemeldet (Sitzung {})", kuerzel, company.getCompanyCode(), session.getSessionId());
        // Recorded only after the answer was fully parsed, so a parse failure leaves no session
        // behind.
        loginSessions.add(session);
        return new LoginResult(infos, session);
    }

    /**
     * Beendet die Anmeldung auf dem Server.
     */
    public void callLogout(LoginSession session) throws RemoteException {
        try {
            callDMSService(DMSServiceStatics.Method_LogoutUser, session, null);
            LOG.info("{} abgemeldet", session);
        } catch (ServiceException e) {
            throw new RemoteException("Abmelden von " + session + " fehlgeschlagen: " + e.getLocalizedMessage(), e);
        } finally {
            // The session is forgotten locally even when the server call fails.
            loginSessions.remove(session);
        }
    }

    /**
     * @return die älteste noch bestehende Anmeldung oder {@code null}
     */
    public LoginSession getFirstLoginSession() {
        // The list keeps insertion order, so the first element is the oldest login still present.
        return loginSessions.stream().findFirst().orElse(null);
    }

    /**
     * Meldet dem Server, dass in einer DMS-Sitzung der Anmeldung ein Programm gestartet wurde.
     */
    public void callApplicationStart(LoginSession session, String dmsSessionId, String program) throws ServiceException {
        callDMSService(DMSServiceStatics.Method_ApplicationStart, session, new JSONObject().put("sessionId", dmsSessionId).put("program", program));
    }

    /**
     * Meldet dem Server, dass eine DMS-Sitzung der Anmeldung beendet wurde.
     */
    public void callApplicationClose(LoginSession session, String dmsSessionId, String program) throws ServiceException {
        callDMSService(DMSServiceStatics.Method_ApplicationClose, session, new JSONObject().put("sessionId", dmsSessionId).put("program", program));
    }

    @Override
    public void dmsSessionStarted(AbstractDMSSession session) {
        try {
            // Errors are only logged, so a failed report does not interrupt the DMS session that
            // triggered it.
            callApplicationStart(session.getLoginSession(), session.getSessionID().toString(), session.getProgram().getName());
        } catch (ServiceException e) {
            LOG.error("Start von {} nicht an den Server gemeldet", session.getProgram(), e);
        }
    }

    @Override
    public void dmsSessionClosed(AbstractDMSSession session) {
        try {
            callApplicationClose(session.getLoginSession(), session.getSessionID().toString(), session.getProgram().getName());
        } catch (ServiceException e) {
            LOG.error("Ende von {} nicht an den Server gemeldet", session.getProgram(), e);
        }
    }

    /**
     * @return {@code host:port} der aktuellen Verbindung oder {@code null} ohne Verbindung
     */
    public String getServerAddress() {
        ServerConnection current = connection;
        return current == null ? null : current.getHost() + ":" + current.getPort();
    }

    /**
     * Lädt Dateien mit einer Beschreibung auf den Server.
     *
     * @return der Name des Ordners, in dem der Server die Dateien abgelegt hat
     */
    public String callUploadVariousData(LoginSession session, List<File> files, String description) throws ServiceException {
        JSONArray array = new JSONArray();
        for (File file : files) {
            // All files are read and encoded before anything is sent, so one missing or unreadable
            // file aborts the whole upload; every file is held in memory as Base64 text.
            if (!file.isFile()) {
                throw new ServiceException(DMSServiceStatics.ERROR_UPLOAD_FILE_NOT_FOUND, "Datei nicht gefunden: " + file);
            }
            try {
                array.put(new JSONObject().put("name", file.getName()).put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))));
            } catch (IOException e) {
                throw new ServiceException(DMSServiceStatics.ERROR_UPLOAD_FILE_NOT_FOUND, "Datei nicht lesbar: " + file, e);
            }
        }
        JSONObject args = new JSONObject().put("description", description).put("files", array);
        return ((JSONObject) callDMSService(DMSServiceStatics.Method_UploadVariousData, session, args)).getString("directory");
    }

    /**
     * @return die Mitarbeiter der Firma
     */
    public List<EmployeeDto> getCompanyEmployee(int companyCode) throws ServerException {
        GenericRequest request = GenericRequest.build("dms", "employees", new JSONObject().put("company", companyCode));
        try {
            // Any failure, including a missing employees array or a DTO parse error, is wrapped
            // into one ServerException.
            JSONArray employees = genericService.sendMessageWithReturn(null, request).getResponse().getJSONArray("employees");
            List<EmployeeDto> result = new ArrayList<>();
            for (int i = 0; i < employees.length(); i++) {
                result.add(EmployeeDto.fromJSON(employees.getJSONObject(i)));
            }
            return Collections.unmodifiableList(result);
        } catch (ServiceException | GenericException | RuntimeException e) {
            throw new ServerException("Mitarbeiter der Firma " + companyCode + " konnten nicht abgefragt werden: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Ruft eine Methode des DMS-Dienstes auf.
     *
     * @param session die Anmeldung oder {@code null}
     */
    public Object callDMSService(short method, LoginSession session, JSONObject args) throws ServiceException {
        ServerConnection current = requireConnection();
        try {
            // A null session sends no session number; network failures, reply timeouts included,
            // become ServiceException with ERROR_TRANSFER_NETWORKPROBLEMS.
            return current.callDMSService(method, session == null ? null : session.getSessionId(), args);
        } catch (IOException e) {
            throw new ServiceException(DMSServiceStatics.ERROR_TRANSFER_NETWORKPROBLEMS, e.getLocalizedMessage(), e);
        }
    }

    Object callGenericService(LoginSession session, GenericRequest request) throws GenericException, ServiceException {
        ServerConnection current = requireConnection();
        try {
            return current.callGenericService(session == null ? null : session.getSessionId(), request);
        } catch (IOException e) {
            throw new ServiceException(DMSServiceStatics.ERROR_TRANSFER_NETWORKPROBLEMS, e.getLocalizedMessage(), e);
        }
    }

    private ServerConnection requireConnection() throws ServiceException {
        ServerConnection current = connection;
        // A connection whose socket is already closed counts as missing, so calls fail at once
        // instead of waiting for the reconnect.
        if (current == null || !current.isOpen()) {
            throw new ServiceException(DMSServiceStatics.ERROR_TRANSFER_NETWORKPROBLEMS, "Keine Verbindung zum Server");
        }
        return current;
    }
}
