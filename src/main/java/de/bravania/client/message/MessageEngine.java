/*
 * Engine that owns a single contact window built on a table model it reuses. restoreContactList
 * asks the server for the company's employees and for all connected users. It marks the employees
 * whose kuerzel appears among the connected users of the same company, and refills the model
 * before showing the window. The window is created on first use and kept between calls, and
 * shutdownEngine disposes of it on the event thread.
 */
package de.bravania.client.message;

import de.bravania.client.AbstractEngine;
import de.bravania.client.Client;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerException;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.components.KFZFrame;
import de.bravania.shared.dto.EmployeeDto;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Kontaktliste: die Mitarbeiter der Firma der ersten Anmeldung, die gerade angemeldeten
 * markiert. Das Fenster wird beim Schließen nur versteckt und von {@link #restoreContactList()}
 * mit frischem Stand zurückgeholt.
 */
public class MessageEngine extends AbstractEngine {

    private static final Logger LOG = LoggerFactory.getLogger(MessageEngine.class);
    private static final String TITLE = "Kontaktliste";

    private final Client client;
    /**
     * Read-only table model reused for every refresh. Rows are replaced in place, so the JTable
     * built once keeps its sorter and always shows current data.
     */
    private final DefaultTableModel contacts = new DefaultTableModel(new String[] {"Kürzel", "Name", "Status"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private KFZFrame contactFrame;

    public MessageEngine(Client client) {
        this.client = client;
    }

    @Override
    public void startEngine() throws EngineException {
        // Starting needs no setup, because the window and its data are created only on demand.
        setEngineState(Engine.EngineState.STARTED);
    }

    @Override
    public void shutdownEngine(boolean wait) throws EngineException {
        setEngineState(Engine.EngineState.STOPPING);
        // Disposal is queued on the event thread because the frame is a Swing component. As a
        // result, STOPPED is set before the queued disposal has run.
        SwingUtilities.invokeLater(() -> {
            if (contactFrame != null) {
                contactFrame.dispose();
                contactFrame = null;
            }
        });
        setEngineState(Engine.EngineState.STOPPED);
    }

    /**
     * Liest Mitarbeiter und Angemeldete neu und zeigt das Fenster (wieder) an. Auf dem Event-Thread
     * aufzurufen.
     */
    public void restoreContactList() {
        LoginSession session = client.getServerEngine().getFirstLoginSession();
        if (session == null) {
            UIUtils.showMessageDialog(null, "Die Kontaktliste ist erst nach einer Anmeldung verfügbar.", TITLE,
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The company comes from the first login's user, cast to KFZUser. Other logins never
        // change which company is shown.
        int companyCode = ((KFZUser) session.getUser()).getFirma().getCompanyCode();
        List<EmployeeDto> employees;
        Set<String> online = new HashSet<>();
        try {
            employees = client.getServerEngine().getCompanyEmployee(companyCode);
            JSONArray users = client.getServerEngine().getGenericService()
                    .sendMessageWithReturn(session, GenericRequest.build("dms", "connectedUsers", null))
                    .getResponse().getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                // Connected users of other companies are skipped, so a kuerzel that matches one
                // from another company cannot mark an employee here. optInt yields 0 when the
                // company field is missing.
                if (user.optInt("company") == companyCode) {
                    online.add(user.optString("kuerzel"));
                }
            }
        } catch (ServerException | ServiceException | GenericException e) {
            LOG.error("Kontaktliste der Firma {} konnte nicht geladen werden", companyCode, e);
            UIUtils.showMessageDialog(contactFrame, "Die Kontaktliste konnte nicht geladen werden:<br>" + e.getMessage(),
                    TITLE, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Clearing before refilling removes employees who are no longer listed. The row order
        // follows the server's list until the user sorts.
        contacts.setRowCount(0);
        for (EmployeeDto employee : employees) {
            contacts.addRow(new Object[] {employee.getKuerzel(), employee.getFullName(),
                    online.contains(employee.getKuerzel()) ? "angemeldet" : ""});
        }
        // The window is built only once. HIDE_ON_CLOSE keeps the frame, table and sorter alive, so
        // the next call only refreshes the data and shows the window.
        if (contactFrame == null) {
            contactFrame = new KFZFrame(TITLE);
            contactFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            JTable table = new JTable(contacts);
            table.setAutoCreateRowSorter(true);
            JScrollPane scrollPane = new JScrollPane(table);
            scrollPane.setPreferredSize(new Dimension(350, 400));
            contactFrame.setContentPane(scrollPane);
            contactFrame.pack();
            contactFrame.setLocationRelativeTo(null);
        }
        // The count is the number of distinct kuerzel seen online in the company, which can
        // include people missing from the employee list. For example, kuerzel AB connected from
        // two hosts counts once.
        contactFrame.setTitle(TITLE + " - Firma " + companyCode + " (" + online.size() + " angemeldet)");
        // Setting NORMAL restores a minimized window before it is made visible and brought to the
        // front.
        contactFrame.setState(Frame.NORMAL);
        contactFrame.setVisible(true);
        UIUtils.bringToFront(contactFrame);
    }
}
