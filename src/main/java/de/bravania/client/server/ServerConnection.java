/*
 * Client side of a line-based JSON protocol over one TCP socket. Each call writes a request tagged
 * with a fresh id and blocks on a future stored under that id in pending. A daemon reader thread
 * completes the future whose id matches each incoming line, so replies may arrive in any order.
 * When the stream ends or fails, the reader fails all waiting calls, closes the socket and, unless
 * close() ran first, reports the loss through connectionLost.
 */
package de.bravania.client.server;

import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eine TCP-Verbindung zum DMS-Server: je Zeile ein JSON-Objekt in UTF-8. Anfragen tragen eine
 * laufende Nummer; ein Lesethread ordnet die Antworten ihren Anfragen zu.
 */
public class ServerConnection implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(ServerConnection.class);
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Each call waits at most two minutes for its reply, then fails with an IOException.
     */
    private static final long ANSWER_TIMEOUT_SECONDS = 120;

    private final String host;
    private final int port;
    private final Socket socket;
    private final BufferedWriter out;
    /**
     * Ids start at 1; the reader maps lines without an id to -1, which never matches a request.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final Consumer<ServerConnection> connectionLost;
    /**
     * Lets the reader thread tell a deliberate close from a lost connection.
     */
    private volatile boolean closed;

    /**
     * @param connectionLost wird aufgerufen, wenn die Verbindung abreißt, ohne dass sie mit
     *            {@link #close()} geschlossen wurde; darf {@code null} sein
     */
    public ServerConnection(String host, int port, Consumer<ServerConnection> connectionLost) throws IOException {
        this.host = host;
        this.port = port;
        this.connectionLost = connectionLost;
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> readAnswers(in), "ServerConnection " + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isOpen() {
        return !closed && !socket.isClosed();
    }

    /**
     * Ruft eine Methode des DMS-Dienstes auf.
     *
     * @param session Sitzungsnummer der Anmeldung oder {@code null}
     * @return das Ergebnis der Methode
     */
    public Object callDMSService(short method, Integer session, JSONObject args) throws ServiceException, IOException {
        JSONObject request = new JSONObject();
        request.put("service", DMSServiceStatics.Service_Name);
        request.put("method", method);
        request.put("session", session);
        // A missing args becomes an empty object; org.json's put with a null session removes the
        // key, so the request then carries no session field.
        request.put("args", args == null ? new JSONObject() : args);
        try {
            return call(request);
        } catch (GenericException e) {
            // Generic errors on this path are reported as ServiceException with code 0.
            throw new ServiceException(0, e.getMessage(), e);
        }
    }

    /**
     * Schickt eine generische Anfrage.
     *
     * @param session Sitzungsnummer der Anmeldung oder {@code null}
     * @return die Antwort des Moduls
     */
    public Object callGenericService(Integer session, GenericRequest genericRequest) throws GenericException, ServiceException, IOException {
        JSONObject request = new JSONObject();
        request.put("service", "GenericService");
        request.put("session", session);
        request.put("request", genericRequest.toJSON());
        return call(request);
    }

    private Object call(JSONObject request) throws GenericException, ServiceException, IOException {
        // The future is registered before writing, so even an immediate reply finds its entry.
        int id = nextId.getAndIncrement();
        request.put("id", id);
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        pending.put(id, answer);
        try {
            // Holding the writer's lock across check, write and flush keeps concurrent requests
            // from interleaving within one line.
            synchronized (out) {
                if (!isOpen()) {
                    throw new IOException("Keine Verbindung zum Server " + host + ":" + port);
                }
                out.write(request.toString());
                out.write('\n');
                out.flush();
            }
            JSONObject json = answer.get(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // An error with errorCode becomes a GenericException for that ErrorCode constant, and
            // one without it becomes a ServiceException with its code, or 0 when absent. With no
            // error the result value is returned, or null when missing.
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                String message = error.optString("message", "");
                String errorCode = error.optString("errorCode", null);
                if (errorCode != null) {
                    throw new GenericException(ErrorCode.valueOf(errorCode), message);
                }
                throw new ServiceException(error.optInt("code"), message);
            }
            return json.opt("result");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Warten auf die Antwort des Servers unterbrochen", e);
        } catch (ExecutionException e) {
            // The reader fails pending futures when the connection ends; that cause is passed on
            // inside an IOException.
            throw new IOException("Verbindung zum Server unterbrochen", e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("Der Server hat nicht rechtzeitig geantwortet", e);
        } finally {
            // Removing the entry on every path keeps pending small and makes a late reply log as
            // having no open request.
            pending.remove(id);
        }
    }

    private void readAnswers(BufferedReader in) {
        IOException cause = null;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    JSONObject json = new JSONObject(line);
                    // Replies without a waiting call, for example after a timeout, and unparsable
                    // lines are logged and skipped; the loop continues.
                    CompletableFuture<JSONObject> answer = pending.get(json.optInt("id", -1));
                    if (answer != null) {
                        answer.complete(json);
                    } else {
                        LOG.warn("Antwort des Servers ohne offene Anfrage: {}", line);
                    }
                } catch (JSONException e) {
                    LOG.warn("Unlesbare Antwort des Servers: {}", line);
                }
            }
        } catch (IOException e) {
            cause = e;
        }
        IOException lost = new IOException("Verbindung zum Server " + host + ":" + port + " beendet", cause);
        // Waiting calls fail now instead of running into the answer timeout.
        pending.values().forEach(answer -> answer.completeExceptionally(lost));
        // Read before closeQuietly sets the flag, so it still tells whether close() ran first.
        boolean unexpected = !closed;
        closeQuietly();
        if (unexpected) {
            LOG.warn("Verbindung zum Server {}:{} abgerissen", host, port);
            if (connectionLost != null) {
                connectionLost.accept(this);
            }
        }
    }

    @Override
    public void close() {
        closeQuietly();
    }

    private void closeQuietly() {
        // Set before closing the socket, because closing wakes the reader, which must already see
        // the close as deliberate.
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            LOG.debug("Socket zum Server ließ sich nicht schließen", e);
        }
    }
}
