/*
 * Shows the clients connected to the server in a read-only, sortable table window.
 * showConnectedUsers fetches the list with a generic "dms"/"connectedUsers" request and maps each
 * JSON entry to a row. show builds the table and frame, and it requires the last value of each row
 * to be a Long in milliseconds, which it turns into a date string. The window is non-modal, so
 * show returns once it is visible.
 */
package de.bravania.client.dms.session;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.awt.Component;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zeigt die Clients, die gerade am Server angemeldet sind, mit ihren Programmen.
 */
public class ConnectedUserInfosPane {

    /**
     * Column order must match the array built per user below; "Seit" is last because show formats
     * the last value as a time.
     */
    private static final String[] COLUMNS = {"Rechner", "Benutzer", "Kürzel", "Name", "Firma", "Programme", "Seit"};

    /**
     * Static helpers only; no instances.
     */
    private ConnectedUserInfosPane() {
    }

    public static void showConnectedUsers(Client client, LoginSession session, Component owner)
            throws ServiceException, GenericException {
        // The request carries no payload. The response must contain a "users" array, otherwise
        // getJSONArray throws the org.json exception.
        JSONArray users = client.getServerEngine().getGenericService()
                .sendMessageWithReturn(session, GenericRequest.build("dms", "connectedUsers", null))
                .getResponse().getJSONArray("users");
        // Missing text fields become empty strings. The company shows as code and name, for
        // example "12 - Nord". A programs array ["LAGER","KASSE"] becomes "LAGER, KASSE", while a
        // missing programs array throws. A missing since becomes 0.
        show("Angemeldete Benutzer", "/icons/UserManagement/16x16/user_symbol_blue-logs.png", COLUMNS, users,
                user -> new Object[] {user.optString("host"), user.optString("osUser"), user.optString("kuerzel"),
                        user.optString("name"), user.optInt("company") + " - " + user.optString("companyName"),
                        String.join(", ", user.getJSONArray("programs").toList().stream().map(String::valueOf).toList()),
                        user.optLong("since")},
                owner);
    }

    /**
     * Zeigt die Zeilen einer Serverantwort als Tabelle in einem eigenen Fenster. Die letzte Spalte
     * ist ein Zeitpunkt in Millisekunden.
     */
    static void show(String title, String icon, String[] columns, JSONArray entries,
            Function<JSONObject, Object[]> row, Component owner) {
        // All cells are read-only; the table only displays.
        DefaultTableModel model = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        for (int i = 0; i < entries.length(); i++) {
            Object[] values = row.apply(entries.getJSONObject(i));
            // The cast requires the row function to put a Long last; it is replaced in place by
            // the formatted text, such as "03.02.2024 14:05:00".
            values[values.length - 1] = format.format(new Date((Long) values[values.length - 1]));
            model.addRow(values);
        }
        JTable table = new JTable(model);
        // Clicking a header sorts the rows through the table's own sorter.
        table.setAutoCreateRowSorter(true);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(900, 300));

        StandardFrame frame = new StandardFrame();
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.getButton1().setVisible(true);
        buttonPanel.getButton1().setText("Schließen");
        buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        // Closing disposes the frame; nothing else holds it.
        buttonPanel.getButton1().addActionListener(e -> frame.dispose());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle(title);
        // The header shows the entry count, for example "Angemeldete Benutzer (3)".
        frame.setHeaderTitle(title + " (" + entries.length() + ")");
        frame.setLeftHeaderIcon(IconUtils.loadIcon(icon));
        frame.setMainComponent(scrollPane);
        frame.setButtonPanel(buttonPanel);
        frame.pack();
        frame.setLocationRelativeTo(owner);
        frame.setVisible(true);
    }
}
