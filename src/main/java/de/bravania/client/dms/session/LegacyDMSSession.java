/*
 * Session that starts only its own program, with a free window, and ends as soon as that program's
 * process exits. start is called once after construction. The override of programEnded, running on
 * the watcher thread, turns the program's exit into shutdown of the session.
 */
package de.bravania.client.dms.session;

import de.bravania.client.Client;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSProgram;
import de.bravania.client.server.LoginResult;

/**
 * Eine DMS-Sitzung, die genau ihr eines Programm ausführt ({@code --program}) und mit ihm endet.
 */
public class LegacyDMSSession extends AbstractDMSSession {

    public LegacyDMSSession(DMSEnvironment dmsEnvironment, Client client, LoginResult loginResult, AbstractApplication startProgram) {
        super(client, dmsEnvironment, loginResult, startProgram);
    }

    public void start() throws DMSSessionException {
        // A null dock leaves the window placement to the program.
        startProgram(getProgram().getName(), null);
    }

    @Override
    protected void programEnded(DMSProgram ended) {
        super.programEnded(ended);
        // A second shutdown is a no-op. So when the session was already ended by the user, the
        // program exit it causes does not notify listeners again.
        shutdown(STOP_REASON_PROGRAM_ENDED);
    }
}
