/*
 * Base class for DMS sessions. It holds the login, a random session ID, the session's own program,
 * the programs started from the session and the listeners for its end. startProgram and shutdown
 * synchronise on this object over the stopped flag. Because of that, no program is started once
 * shutdown has begun, and every program started before it is in the list that shutdown stops. The
 * two lists are copy-on-write because watcher threads remove programs while other threads iterate
 * over them. Subclasses react to program exits by overriding programEnded.
 */
package de.bravania.client.dms.session;

import de.bravania.client.Client;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSProgram;
import de.bravania.client.server.LoginResult;
import de.bravania.client.server.LoginSession;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gemeinsamer Zustand einer DMS-Sitzung: Sitzungsnummer, Anmeldung, Programm der Sitzung, die
 * laufenden DMS-Programme und die Zuhörer, die vom Ende der Sitzung erfahren.
 */
public abstract class AbstractDMSSession implements DMSSession {

    /** Die Sitzung wurde vom Benutzer beendet (Abmelden, Beenden). */
    public static final int STOP_REASON_USER = 0;
    /** Das Programm der Sitzung ist beendet. */
    public static final int STOP_REASON_PROGRAM_ENDED = 1;
    /** Der Client wird beendet. */
    public static final int STOP_REASON_SHUTDOWN = 2;

    private static final Logger LOG = LoggerFactory.getLogger(AbstractDMSSession.class);

    protected final Client client;
    protected final DMSEnvironment dmsEnvironment;
    /**
     * New for every session object and never changed; DMSProgram passes it to its processes as
     * DMS_SESSION_ID.
     */
    private final UUID sessionID = UUID.randomUUID();
    private final LoginSession loginSession;
    private final AbstractApplication program;
    /**
     * Only programs started through startProgram, removed again when their process exits.
     */
    private final List<DMSProgram> runningApplications = new CopyOnWriteArrayList<>();
    private final List<DMSSessionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Read and written only while holding this object's lock; once true it stays true.
     */
    private boolean stopped;

    protected AbstractDMSSession(Client client, DMSEnvironment dmsEnvironment, LoginResult loginResult, AbstractApplication program) {
        this.client = client;
        this.dmsEnvironment = dmsEnvironment;
        this.loginSession = loginResult.loginSession();
        this.program = program;
    }

    @Override
    public UUID getSessionID() {
        return sessionID;
    }

    @Override
    public LoginSession getLoginSession() {
        return loginSession;
    }

    @Override
    public User getUser() {
        return loginSession.getUser();
    }

    @Override
    public AbstractApplication getProgram() {
        return program;
    }

    @Override
    public Collection<DMSProgram> getRunningApplications() {
        // A snapshot copy, so callers can iterate while programs end.
        return new ArrayList<>(runningApplications);
    }

    public void addDMSSessionListener(DMSSessionListener listener) {
        listeners.add(listener);
    }

    public void removeDMSSessionListener(DMSSessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Startet ein DMS-Programm in dieser Sitzung; es verlässt {@link #getRunningApplications()},
     * sobald sein Prozess endet.
     */
    protected DMSProgram startProgram(String name, Rectangle dock) throws DMSSessionException {
        DMSProgram started = new DMSProgram(name);
        // The check, the start and the add share one lock with the start of shutdown. So a program
        // is either refused here or already in the list that shutdown walks.
        synchronized (this) {
            if (stopped) {
                throw new DMSSessionException("Die Sitzung ist bereits beendet");
            }
            // The exit callback runs on the program's watcher thread and goes through the
            // overridable programEnded.
            started.start(client, this, dock, () -> programEnded(started));
            runningApplications.add(started);
        }
        return started;
    }

    /**
     * Nimmt ein beendetes Programm aus der Liste (nach Identität: gleichnamige Programme können
     * mehrfach laufen).
     */
    protected void programEnded(DMSProgram ended) {
        // Uses == rather than equals, so only this instance is removed even when an equal program
        // is still running.
        runningApplications.removeIf(p -> p == ended);
    }

    /**
     * Beendet die laufenden Programme und meldet den Zuhörern das Ende der Sitzung; nur der erste
     * Aufruf wirkt.
     */
    @Override
    public void shutdown(int stopReason) {
        // Only the flag change is locked; stopping programs and notifying listeners happen outside
        // the lock.
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        LOG.info("DMS-Sitzung {} ({}) endet, Grund {}", sessionID, loginSession, stopReason);
        // Copy-on-write iteration works on a snapshot, so programs removing themselves on exit do
        // not disturb this loop.
        for (DMSProgram running : runningApplications) {
            running.stop();
        }
        for (DMSSessionListener listener : listeners) {
            // Listeners run on the thread that called shutdown, in the order they were added.
            listener.dmsSessionStopped(this);
        }
    }
}
