/*
 * Contract of a DMS session as used by DMSProgram and the session listeners: the login it belongs
 * to, a session ID, its start program, the programs it runs and shutdown.
 */
package de.bravania.client.dms.session;

import de.bravania.client.beans.user.User;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.server.LoginSession;

import java.util.Collection;
import java.util.UUID;

/**
 * Eine DMS-Session: ein gestartetes DMS-Programm (das Hauptmenü oder ein einzelnes Programm) einer
 * Anmeldung am Server, mit den Programmen, die aus ihr heraus laufen.
 */
public interface DMSSession {

    /**
     * @return die Anmeldung am Server, zu der die Session gehört
     */
    LoginSession getLoginSession();

    /**
     * Beendet die Session und ihre laufenden Programme und meldet das ihren Listenern.
     *
     * @param stopReason Grund des Endes
     */
    void shutdown(int stopReason);

    /**
     * AbstractDMSSession draws a random UUID per instance; DMSProgram passes it on as
     * DMS_SESSION_ID.
     */
    UUID getSessionID();

    /**
     * @return die Programme, die aus dieser Session heraus gerade laufen
     */
    Collection<? extends AbstractApplication> getRunningApplications();

    /**
     * @return das Programm, mit dem die Session gestartet wurde
     */
    AbstractApplication getProgram();

    /**
     * DMSProgram reads the user's Kürzel and, for a KFZUser, its company code.
     */
    User getUser();
}
