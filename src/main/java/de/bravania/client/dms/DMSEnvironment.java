/*
 * Represents the DMS installation directory and drives the interactive login that opens a session.
 * startApplication loads the companies from the server, shows the login dialog and loops through
 * pre-check, server login, post-check and the start of a main or legacy session. A rejected
 * attempt shows an error and reopens the dialog, and cancelling the dialog ends the loop. The lock
 * status is read from the .lock file in the base path.
 */
package de.bravania.client.dms;

import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.beans.user.Firma;
import de.bravania.client.dms.session.DMSSessionContext;
import de.bravania.client.dms.session.DMSSessionException;
import de.bravania.client.server.LoginResult;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.UIUtils;
import de.bravania.shared.communication.service.server.DMSServiceStatics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die DMS-Installation, in der der Client läuft ({@code --dmsPath}): Konfigurationsordner, Sperrdatei
 * und der Start einer Anwendung über die Anmeldung.
 */
public class DMSEnvironment {

    /**
     * Sperre des DMS-Pfads laut {@code <basePath>/.lock}.
     */
    public enum LockStatus {
        NO_LOCK,
        NACHTROUTINE,
        UPDATE,
        /** Die Sperrdatei gehört zu keinem bekannten Vorgang. */
        UNKNOWN
    }

    /** Das Programm einer Hauptsitzung. */
    public static final String MAIN_PROGRAM = "KFZ3000";

    private static final Logger LOG = LoggerFactory.getLogger(DMSEnvironment.class);

    private final Client client;
    private final File basePath;

    public DMSEnvironment(Client client, File basePath) {
        this.client = client;
        this.basePath = basePath;
    }

    public File getBasePath() {
        return basePath;
    }

    public File getConfigPath() {
        return new File(basePath, "config");
    }

    public LockStatus getLockStatus() {
        File lock = new File(basePath, ".lock");
        if (!lock.exists()) {
            return LockStatus.NO_LOCK;
        }
        try {
            // The content is trimmed and compared with the constant names, so a file holding
            // UPDATE and a trailing newline gives UPDATE. Any other content, or a read failure,
            // gives UNKNOWN.
            String text = Files.readString(lock.toPath()).trim();
            if (LockStatus.NACHTROUTINE.name().equals(text)) {
                return LockStatus.NACHTROUTINE;
            }
            if (LockStatus.UPDATE.name().equals(text)) {
                return LockStatus.UPDATE;
            }
        } catch (IOException e) {
            LOG.warn("Sperrdatei {} ist nicht lesbar", lock, e);
        }
        return LockStatus.UNKNOWN;
    }

    /**
     * Zeigt die Anmeldung und startet danach die Sitzung: mit {@code --program} eine Sitzung für
     * dieses Programm, sonst eine Hauptsitzung. Abgewiesene Anmeldungen führen zurück in den Dialog;
     * Abbrechen beendet den Start ohne Sitzung.
     *
     * @throws DMSException wenn die Firmen nicht vom Server kommen
     */
    public void startApplication() throws DMSException {
        // Uses the --program value from the start parameters, or null for a main session.
        startApplication(client.getStartParams().getProgram());
    }

    /**
     * Wie {@link #startApplication()}, doch mit dem übergebenen Programm statt dem aus
     * {@code --program} (Anfrage eines zweiten Client-Starts).
     *
     * @param programName das Programm oder {@code null} für eine Hauptsitzung
     */
    public void startApplication(String programName) throws DMSException {
        DMSSessionContext context = client.getDMSSessionContext();
        ServerEngine server = client.getServerEngine();
        // Without a program name the application is KFZ3000; that name is only shown and checked,
        // because a main session does not receive it.
        DMSProgram application = new DMSProgram(programName != null ? programName : MAIN_PROGRAM);
        List<Firma> firmen;
        try {
            firmen = server.getFirmen();
        } catch (ServiceException e) {
            throw new DMSException("Die Firmen konnten nicht vom Server geladen werden: " + e.getLocalizedMessage(), e);
        }
        // An empty list is an error, because the dialog needs a company to choose.
        if (firmen.isEmpty()) {
            throw new DMSException("Der Server kennt keine Firma");
        }
        LoginDialog dialog = new LoginDialog(firmen, application.getName());
        try {
            // legacy is true exactly when a program name was given, which decides between a legacy
            // session and a main session.
            login(context, server, dialog, application, programName != null);
        } finally {
            // The dialog is disposed even when login throws.
            dialog.dispose();
        }
    }

    private void login(DMSSessionContext context, ServerEngine server, LoginDialog dialog, DMSProgram application, boolean legacy) {
        // Each pass is one attempt, and the loop ends once showDialog returns false.
        while (dialog.showDialog()) {
            Firma firma = dialog.getFirma();
            String kuerzel = dialog.getKuerzel();
            switch (context.preLoginCheck(application, kuerzel, firma.getCompanyCode())) {
                case AlreadyLoggedIn:
                    error("Der Benutzer " + kuerzel + " ist in Firma " + firma.getCompanyCode() + " bereits angemeldet.");
                    // continue goes back to the dialog, not to the next case.
                    continue;
                case FirmaInUse:
                    error("In Firma " + firma.getCompanyCode() + " arbeiten bereits zwei Benutzer. Eine weitere Anmeldung ist nicht möglich.");
                    continue;
                case FirmaInTempUse:
                    int answer = UIUtils.showConfirmDialog(null,
                            "<html>In Firma " + firma.getCompanyCode() + " ist bereits ein Benutzer angemeldet.<br>"
                          + "Seine Sitzung wird angehalten, solange Sie angemeldet sind.<br><br>Möchten Sie sich trotzdem anmelden?</html>",
                            "Firma in Verwendung", "Firma wird bereits verwendet", UIUtils.OPTIONS_YES_NO, UIUtils.ICON_WARNING);
                    // Only a return value of 1 goes on to the server login; any other value
                    // reopens the dialog.
                    if (answer != 1) {
                        continue;
                    }
                    // break leaves only the switch, so execution goes on to the server login.
                    break;
                default:
                    break;
            }
            LoginResult loginResult;
            try {
                loginResult = server.login(kuerzel, dialog.getPassword(), firma);
            } catch (ServiceException e) {
                LOG.warn("Anmeldung von {} an Firma {} abgewiesen: {}", kuerzel, firma.getCompanyCode(), e.getLocalizedMessage());
                // Wrong credentials and an unknown user share one message that does not say which
                // one was wrong. Other error codes show the server's text.
                boolean refused = e.getErrorCode() == DMSServiceStatics.ERROR_AUTHENTICATION || e.getErrorCode() == DMSServiceStatics.ERROR_UNKNOWN_USER;
                error(refused ? "Kürzel oder Passwort ist falsch." : "Die Anmeldung ist fehlgeschlagen: " + e.getLocalizedMessage());
                continue;
            }
            try {
                // The post-check runs after the server login, so every failure below must log out
                // again.
                context.postLoginCheck(loginResult);
                if (legacy) {
                    context.startNewLegacySession(loginResult, application);
                } else {
                    context.startNewMainSession(loginResult);
                }
                // The only successful exit from the loop.
                return;
            } catch (NachtroutineLockException e) {
                LOG.warn("Anmeldung von {} wegen der Nachtroutine abgebrochen: {}", kuerzel, e.getLocalizedMessage());
                // The server session already exists at this point, so it is closed before the
                // dialog reopens.
                logout(loginResult);
                // Without a cause no dialog is shown, and the login dialog simply opens again.
                if (e.getCause() != null) {
                    error("Die Nachtroutine konnte nicht freigegeben werden: " + e.getCause().getLocalizedMessage());
                }
            } catch (DMSSessionException e) {
                LOG.error("Sitzung für {} nicht gestartet", kuerzel, e);
                logout(loginResult);
                error(e.getLocalizedMessage());
                // Unlike the other failures, a session that fails to start ends the login without
                // reopening the dialog.
                return;
            }
        }
        // Reached only when the dialog is cancelled.
        LOG.info("Anmeldung abgebrochen");
    }

    private void logout(LoginResult loginResult) {
        try {
            client.getServerEngine().callLogout(loginResult.loginSession());
        } catch (RemoteException e) {
            LOG.error(e.getLocalizedMessage(), e);
        }
    }

    private static void error(String message) {
        UIUtils.showMessageDialog(null, message, "Anmeldung", JOptionPane.ERROR_MESSAGE);
    }
}
