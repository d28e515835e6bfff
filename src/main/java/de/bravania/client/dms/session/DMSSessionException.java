/*
 * Checked DMSException raised when a program cannot start: the runtime or program file is missing,
 * the session has already ended, or the process fails to launch.
 */
package de.bravania.client.dms.session;

import de.bravania.client.dms.DMSException;

/**
 * Eine DMS-Sitzung konnte nicht gestartet werden.
 */
public class DMSSessionException extends DMSException {

    private static final long serialVersionUID = 1L;

    public DMSSessionException(String message) {
        super(message);
    }

    public DMSSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
