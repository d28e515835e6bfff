/*
 * Main session of a login at one company, offering the programs of the server's program path as
 * buttons in a menu panel. start fills the panel once, and the caller places getMenuPanel in a
 * window. Button clicks and the two special requests go through requestStart. requestStart does
 * nothing while the session is paused, otherwise it docks the new program's window beside the menu
 * window and reports failures in a message dialog. requestClose asks before stopping running
 * programs and then shuts the session down. The session requires the user to be a KFZUser, because
 * getCompany casts to it.
 */
package de.bravania.client.dms.session;

import de.bravania.client.Client;
import de.bravania.client.beans.user.Firma;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSProgram;
import de.bravania.client.server.LoginResult;
import de.bravania.client.ui.UIUtils;
import de.bravania.shared.communication.service.server.DMSServiceStatics.ConnectionPropertyNames;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Hauptsitzung einer Anmeldung an einer Firma: ihr Menü bietet je Programm des Programmpfads
 * einen Knopf. Angehalten (ein zweiter Benutzer derselben Firma ist angemeldet) sind die Knöpfe
 * gesperrt.
 */
public class MainDMSSession extends AbstractDMSSession {

    /**
     * These two programs never get a menu button; they are started only through
     * requestStartLeereFormulare and requestStartModulfreigaben.
     */
    static final String FORMULARE = "FORMULARE";
    static final String MODULFREIGABEN = "MODULFREIGABEN";

    private static final Logger LOG = LoggerFactory.getLogger(MainDMSSession.class);

    private final JPanel menuPanel = new JPanel(new BorderLayout(5, 5));
    private final List<JButton> programButtons = new ArrayList<>();
    /**
     * Guarded by this object's lock; it blocks starts and disables the buttons.
     */
    private boolean paused;

    public MainDMSSession(Client client, DMSEnvironment dmsEnvironment, LoginResult loginResult) {
        // The session's own program is the main program; it is never started by this class, only
        // recorded.
        super(client, dmsEnvironment, loginResult, new DMSProgram(DMSEnvironment.MAIN_PROGRAM));
    }

    /**
     * Baut das Menü aus den Programmen des Programmpfads.
     */
    public void start() throws DMSSessionException {
        Firma company = getCompany();
        // Header text in HTML, for example the company name in bold over "Firma 12, Benutzer AB".
        JLabel header = new JLabel("<html><b>" + company.getName() + "</b><br>Firma " + company.getCompanyCode()
                + ", Benutzer " + getUser().getKuerzel() + "</html>");
        // A single column with as many rows as there are programs.
        JPanel buttons = new JPanel(new GridLayout(0, 1, 3, 3));
        for (DMSProgram program : DMSProgram.listPrograms(serverPath(ConnectionPropertyNames.SERVER_DMS_PROGRAM_PATH))) {
            if (program.getName().equals(FORMULARE) || program.getName().equals(MODULFREIGABEN)) {
                continue;
            }
            JButton button = new JButton(program.getName());
            // The button captures the name, not the DMSProgram object, so each click starts a new
            // instance through startProgram.
            button.addActionListener(e -> requestStart(program.getName()));
            programButtons.add(button);
            buttons.add(button);
        }
        // With no other programs the menu shows a hint instead of buttons, and pausing then has
        // nothing to disable.
        if (programButtons.isEmpty()) {
            buttons.add(new JLabel("Keine Programme vorhanden"));
        }
        menuPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        menuPanel.add(header, BorderLayout.NORTH);
        menuPanel.add(buttons, BorderLayout.CENTER);
    }

    private File serverPath(String property) {
        return new File(client.getServerEngine().getServerProperties().getProperty(property, ""));
    }

    public JPanel getMenuPanel() {
        return menuPanel;
    }

    public Firma getCompany() {
        return ((KFZUser) getUser()).getFirma();
    }

    public synchronized void pauseSession(boolean pause) {
        paused = pause;
        // The lambda reads the field when it runs on the event thread, so after a quick pause and
        // resume the buttons end up with the latest state.
        SwingUtilities.invokeLater(() -> programButtons.forEach(b -> b.setEnabled(!paused)));
    }

    public void resumeSession() {
        pauseSession(false);
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public void requestStartLeereFormulare() {
        requestStart(FORMULARE);
    }

    public void requestStartModulfreigaben() {
        requestStart(MODULFREIGABEN);
    }

    /**
     * @return ob {@code <dms.data-path>/<Firma>/formulare} Dateien enthält
     */
    public boolean isLeerFormularAvailable() {
        // With data path /d and company 12 this checks /d/12/formulare; a missing directory gives
        // null from listFiles and so false.
        File formulare = new File(new File(serverPath(ConnectionPropertyNames.SERVER_DMS_DATA_PATH), Integer.toString(getCompany().getCompanyCode())), "formulare");
        File[] files = formulare.listFiles(File::isFile);
        return files != null && files.length > 0;
    }

    /**
     * Startet ein Programm; angedockt steht sein Fenster neben dem Menüfenster. Fehler werden gemeldet.
     */
    private void requestStart(String program) {
        // While paused, requests are dropped without any message.
        if (isPaused()) {
            return;
        }
        Rectangle dock = null;
        // Null while the menu panel is not inside a window.
        Window menuFrame = SwingUtilities.getWindowAncestor(menuPanel);
        // Any open-position setting other than "float" docks the program, but only if the menu
        // window exists and is on screen; otherwise the window floats.
        if (!"float".equals(client.getFirstLoginSessionConfig().getString("main.ui.program.open-position")) && menuFrame != null && menuFrame.isShowing()) {
            dock = menuFrame.getBounds();
        }
        try {
            startProgram(program, dock);
        } catch (DMSSessionException e) {
            LOG.error("Programm {} nicht gestartet", program, e);
            // Failures to start only appear as a dialog over the menu; the caller is not told.
            UIUtils.showMessageDialog(menuPanel, e.getLocalizedMessage(), "Programmstart", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Fragt bei laufenden Programmen, ob sie beendet werden sollen, und beendet dann die Sitzung.
     *
     * @return ob die Sitzung beendet wurde
     */
    public boolean requestClose() {
        // A snapshot, so programs ending while the question is shown do not change the list being
        // named.
        List<DMSProgram> running = new ArrayList<>(getRunningApplications());
        if (!running.isEmpty()) {
            String names = running.stream().map(DMSProgram::getName).collect(Collectors.joining(", "));
            int answer = UIUtils.showConfirmDialog(menuPanel,
                    "<html>In Firma " + getCompany().getCompanyCode() + " laufen noch Programme: <b>" + names + "</b><br><br>"
                  + "Sollen sie beendet werden?</html>",
                    "Programme laufen noch", "Abmeldung aus Firma " + getCompany().getCompanyCode(), UIUtils.OPTIONS_YES_NO, UIUtils.ICON_QUESTION);
            // Any answer other than 1 keeps the session and its programs running.
            if (answer != 1) {
                return false;
            }
        }
        // Stops every running program and tells the listeners; the programs' later exits only
        // remove them from the list.
        shutdown(STOP_REASON_USER);
        return true;
    }
}
