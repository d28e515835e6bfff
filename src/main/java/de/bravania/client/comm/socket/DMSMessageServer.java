/*
 * Local line-based message channel between DMS programs and the client, and between two client
 * starts. start() binds a free loopback port and runs a daemon accept loop. Each connection gets
 * its own daemon thread, which reads lines until the peer closes and answers each line with
 * exactly one line from handleLine. Modules with a registered receiver take JSON; all other
 * modules go to the session context as parsed parameters. The static requestStartApplication is
 * the caller's side of the same protocol and is used before this instance starts its own server.
 */
package de.bravania.client.comm.socket;

import de.fernausoft.commons.parameter.ParameterList;
import de.lanvotix.generic.GenericRequest;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.DMSSessionContext;
import de.bravania.share.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nimmt auf einem Loopback-Port die Nachrichten der DMS-Programme entgegen. Jede Zeile lautet
 * {@code <sessionId> <modul> <methode> <rest>} und bekommt eine Zeile als Antwort: bei einem unter
 * dem Modul registrierten {@link GenericMessageReceiver} ist der Rest ein JSON-Objekt und die
 * Antwort das JSON der Rückgabe, sonst geht der Rest als Parameterliste an
 * {@link DMSSessionContext#handleGenericMessage}. Fehler werden mit {@code ERROR <Meldung>} beantwortet.
 * Die Zeile {@code - CLIENT startApplication [--program NAME]} eines zweiten Client-Starts öffnet
 * hier eine weitere Anmeldung.
 */
public class DMSMessageServer {

    private static final Logger LOG = LoggerFactory.getLogger(DMSMessageServer.class);

    private static final String CLIENT_MODULE = "CLIENT";
    private static final String START_APPLICATION = "startApplication";

    private final DMSSessionContext sessionContext;
    private final Consumer<String> startApplication;
    /**
     * A concurrent map, because handler threads read it while registrations can still happen.
     * Registering the same module again replaces the earlier receiver.
     */
    private final Map<String, GenericMessageReceiver> receivers = new ConcurrentHashMap<>();
    /**
     * Guarded by this object's lock. It stays null until start() runs, which getPort reports as
     * -1.
     */
    private ServerSocket serverSocket;

    /**
     * @param startApplication öffnet eine weitere Anmeldung (Anfrage eines zweiten Client-Starts) für
     *            das übergebene Programm oder, bei {@code null}, eine Hauptsitzung
     */
    public DMSMessageServer(DMSSessionContext sessionContext, Consumer<String> startApplication) {
        this.sessionContext = sessionContext;
        this.startApplication = startApplication;
    }

    /**
     * Bittet einen laufenden Client über seinen Nachrichten-Port, eine weitere Anmeldung zu öffnen.
     *
     * @param program das Programm ({@code --program}) oder {@code null}
     * @return ob ein Client auf dem Port die Anfrage angenommen hat
     */
    public static boolean requestStartApplication(String port, String program) {
        // No stored port means there is no earlier instance to ask.
        if (port == null || port.isBlank()) {
            return false;
        }
        try (Socket socket = new Socket()) {
            // Connecting waits at most 2000 ms and reading the reply at most 5000 ms. A stored
            // port with no answering client therefore delays the start only briefly, and a timeout
            // ends in the false branch.
            socket.connect(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port.trim())), 2000);
            socket.setSoTimeout(5000);
            // Quotes in the program name are doubled and the name is wrapped in quotes, so A"B is
            // sent as --program "A""B". The leading - fills the session-id field, which handleLine
            // does not look up for this command.
            new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true).println("- " + CLIENT_MODULE + " " + START_APPLICATION
                    + (program == null ? "" : " --program \"" + program.replace("\"", "\"\"") + "\""));
            // Only the exact reply OK counts. An ERROR line, or a closed stream that gives null,
            // yields false.
            return "OK".equals(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
        } catch (IOException | NumberFormatException e) {
            LOG.debug("Kein laufender Client auf Port {}: {}", port, e.toString());
            return false;
        }
    }

    public void registerGenericMessageReceiver(String module, GenericMessageReceiver receiver) {
        receivers.put(module, receiver);
    }

    /**
     * Bindet einen freien Loopback-Port und nimmt ab jetzt Verbindungen an.
     */
    public synchronized void start() throws IOException {
        // Port 0 lets the system pick a free port, with a backlog of 50. Because it is bound to
        // the loopback address, only connections from this machine reach it.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptConnections, "DMSMessageServer:" + serverSocket.getLocalPort());
        // A daemon thread, so the accept loop does not keep the JVM alive; ending the client is
        // left to the lifecycle count.
        acceptor.setDaemon(true);
        acceptor.start();
        LOG.info("Nachrichten der DMS-Programme auf Port {}", serverSocket.getLocalPort());
    }

    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        // Calling stop before start does nothing. Closing the socket makes the blocked accept
        // throw, which ends the loop.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LOG.warn("Nachrichten-Socket konnte nicht geschlossen werden", e);
            }
        }
    }

    private void acceptConnections() {
        ServerSocket socket;
        // The field is read once under the lock, and the loop then works on this local copy.
        synchronized (this) {
            socket = serverSocket;
        }
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread handler = new Thread(() -> serve(connection), "DMSMessage " + connection.getPort());
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // After stop, the exception from the closed socket is expected and is not logged.
                if (!socket.isClosed()) {
                    LOG.error("Verbindung eines DMS-Programms nicht angenommen", e);
                }
            }
        }
    }

    private void serve(Socket connection) {
        // Try-with-resources closes the connection and both streams when the peer ends the stream
        // or an I/O error occurs. The writer flushes on every println.
        try (connection;
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                // Line breaks inside an answer become spaces, so each request gets exactly one
                // reply line. An answer a, newline, b is sent as a b.
                out.println(handleLine(line).replace('\n', ' ').replace('\r', ' '));
            }
        } catch (IOException e) {
            LOG.error("Fehler in der Verbindung eines DMS-Programms", e);
        }
    }

    /**
     * Bearbeitet eine Nachrichtenzeile und liefert die Antwortzeile.
     */
    private String handleLine(String line) {
        // The line is split into at most four parts, so spaces inside the rest are kept. Example:
        // S1 M get --a 1 --b 2 gives S1, M, get and --a 1 --b 2.
        String[] parts = line.trim().split(" ", 4);
        // A line such as S1 M, with no method, is answered with an error instead of being
        // dispatched.
        if (parts.length < 3) {
            return "ERROR Nachricht unvollständig: " + line;
        }
        String rest = parts.length == 4 ? parts[3] : "";
        // This is checked before the session lookup, so any session id works here. OK is sent only
        // after the consumer returns, which happens on this handler thread.
        if (CLIENT_MODULE.equals(parts[1]) && START_APPLICATION.equals(parts[2])) {
            startApplication.accept(Utils.parseParameterList(Utils.parseArguments(rest)).getParameter("program"));
            return "OK";
        }
        // The session can be null; only the JSON path rejects that, and the parameter path passes
        // it on as it is.
        DMSSession session = sessionContext.findDMSSessionBySessionID(parts[0]);
        try {
            GenericMessageReceiver receiver = receivers.get(parts[1]);
            if (receiver != null) {
                if (session == null) {
                    return "ERROR Unbekannte DMS-Sitzung: " + parts[0];
                }
                // A blank rest becomes an empty JSON object. Invalid JSON throws and is answered
                // through the catch below.
                JSONObject params = rest.isBlank() ? new JSONObject() : new JSONObject(rest);
                return receiver.genericMessageReceived(session, GenericRequest.build(parts[1], parts[2], params)).getResponse().toString();
            }
            ParameterList parameters = Utils.parseParameterList(Utils.parseArguments(rest));
            String answer = sessionContext.handleGenericMessage(session, parts[1], parts[2], parameters);
            // A null answer is sent as an empty line, so the caller still gets one reply.
            return answer == null ? "" : answer;
        } catch (Exception e) {
            LOG.warn("Nachricht '{}' abgewiesen: {}", line, e.toString());
            return "ERROR " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }
}
