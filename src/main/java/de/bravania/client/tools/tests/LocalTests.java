/*
 * Opens a test window whose buttons send vehicle queries for a VIN typed in by the user. The
 * queries use the client's server engine and the login session of the DMS session passed in. Each
 * button reads its inputs on the event thread and hands one query to run, which starts a separate
 * named thread for every click.
 */
package de.bravania.client.tools.tests;

import de.bravania.client.Client;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.dms.tools.ford.webgoasis.WebGOASIS;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardFrame;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Testprogramme für Superadmins: die Ford-FSA-Abfragen mit frei wählbaren Eingaben. Jede Abfrage
 * läuft außerhalb des Event-Threads und zeigt ihr Ergebnis selbst an.
 */
public class LocalTests {

    private static final Logger LOG = LoggerFactory.getLogger(LocalTests.class);

    private final Client client;
    private final MainDMSSession session;

    public LocalTests(Client client, MainDMSSession session) {
        this.client = client;
        this.session = session;
    }

    public void startTests() {
        StandardFrame frame = new StandardFrame();
        FSATestPanel panel = new FSATestPanel();
        // The engine and the login session are fetched once per window and captured by all three
        // button lambdas.
        ServerEngine serverEngine = client.getServerEngine();
        LoginSession loginSession = session.getLoginSession();

        panel.getStartButton().addActionListener(e -> {
            // Trimmed so that leading or trailing spaces are not passed to the query.
            String vin = panel.getVin().getText().trim();
            String order = panel.getOrderNumber().getText().trim();
            int orderNr;
            try {
                // An empty field means order number 0. Anything else must parse as an int, so
                // "12a" shows an error and starts no query.
                orderNr = order.isEmpty() ? 0 : Integer.parseInt(order);
            } catch (NumberFormatException ex) {
                UIUtils.showMessageDialog(frame, "Die Auftragsnummer muss eine Zahl sein.", "Testprogramme", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Each ticked checkbox ORs its flag into one bit mask; with none ticked, the mask is
            // 0.
            int displayControl = (panel.getShowErrors().isSelected() ? WebGOASIS.DISPLAY_ERRORS : 0)
                    | (panel.getShowEmptyResults().isSelected() ? WebGOASIS.DISPLAY_NO_HIT : 0)
                    | (panel.getShowCampaigns().isSelected() ? WebGOASIS.DISPLAY_HITS : 0);
            // All inputs are read here on the event thread and captured as values, so the
            // background thread never touches the Swing components.
            boolean sendResult = panel.getSendDMS().isSelected();
            run("FSA-Test " + vin, () -> WebGOASIS.checkClaimsForVin(serverEngine, loginSession, vin, orderNr, displayControl, sendResult));
        });
        panel.getVehicleHistoryButton().addActionListener(e -> {
            String vin = panel.getVin().getText().trim();
            // The symptom code is passed untrimmed, unlike the VIN.
            String symptomCd = panel.getSymptomCd().getText();
            run("Fahrzeughistorie " + vin, () -> WebGOASIS.getVehicleHistory(serverEngine, loginSession, vin, symptomCd));
        });
        panel.getVehicleInfoButton().addActionListener(e -> {
            String vin = panel.getVin().getText().trim();
            run("Fahrzeugkenndaten " + vin, () -> WebGOASIS.getVehicleInfo(serverEngine, loginSession, vin));
        });

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle("Testprogramme");
        frame.setHeaderTitle("Ford FSA Test - Firma " + session.getCompany().getCompanyCode());
        frame.setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
        frame.setMainComponent(panel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Starts a new thread for every call, named after the query, so parallel queries can be told
     * apart in logs and thread dumps. Only a RuntimeException is caught and logged, after which
     * the thread ends.
     */
    private static void run(String name, Runnable query) {
        Thread thread = new Thread(() -> {
            try {
                query.run();
            } catch (RuntimeException e) {
                LOG.error("{} fehlgeschlagen", name, e);
            }
        }, name);
        // The thread is not joined: the click handler returns at once, and the query may keep
        // running after the window is closed.
        thread.start();
    }
}
