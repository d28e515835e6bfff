/*
 * Immutable holder of one server login, built by ServerEngine.login from the server's answer; it
 * pairs the server's session number, which ServerEngine sends with each call, with the user, the
 * optional employee and a per-user Config.
 */
package de.bravania.client.server;

import de.bravania.client.beans.user.User;
import de.bravania.shared.dto.EmployeeDto;
import de.fernausoft.commons.config.Config;

import java.io.File;

/**
 * Eine Anmeldung am Server: Sitzungsnummer des Servers, Benutzer, sein Mitarbeiter (bei internen
 * Administratoren ohne Mitarbeiter {@code null}) und seine Einstellungen
 * ({@code <dmsPath>/config/user-<kuerzel>.properties}).
 */
public class LoginSession {

    private final int sessionId;
    private final User user;
    private final EmployeeDto mitarbeiter;
    private final Config config;

    public LoginSession(int sessionId, User user, EmployeeDto mitarbeiter, File configPath) {
        this.sessionId = sessionId;
        this.user = user;
        this.mitarbeiter = mitarbeiter;
        // The settings file is named from the user's kuerzel inside configPath, so user must not
        // be null, and two sessions of the same kuerzel share one file path.
        this.config = new Config(new File(configPath, "user-" + user.getKuerzel() + ".properties"));
    }

    public int getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }

    public EmployeeDto getMitarbeiter() {
        return mitarbeiter;
    }

    public Config getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "LoginSession " + sessionId + " (" + user.getKuerzel() + ")";
    }
}
