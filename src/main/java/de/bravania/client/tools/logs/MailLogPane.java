/*
 * Reads the mail spool and its per-mail log from the client's database and shows them as two
 * read-only tables in a vertical split. Selecting a mail clears the lower table and fills it with
 * that mail's log entries, looked up by the value in the ID column. The refresh button reloads the
 * upper table. Both tables are filled by one generic loader that copies every row of a query into
 * a table model and turns timestamps into text. If the first load of the mail list fails, no
 * window is opened.
 */
package de.bravania.client.tools.logs;

import de.bravania.client.Client;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.shared.db.Database;

import java.awt.Component;
import java.awt.Dimension;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zeigt den Mail-Spool (neueste Mail zuerst) und darunter das Protokoll der gewählten Mail.
 */
public class MailLogPane {

    private static final Logger LOG = LoggerFactory.getLogger(MailLogPane.class);

    /**
     * The header order must match the column order of the SELECT in loadMails, because the loader
     * fills cells by position.
     */
    private static final String[] MAIL_COLUMNS = {"ID", "Firma", "Erstellt", "Absender", "Empfänger", "Betreff",
            "Status", "Versuche", "Gesendet", "Fehler"};
    /**
     * The same rule applies to the log query in the selection listener: four columns, in this
     * order.
     */
    private static final String[] LOG_COLUMNS = {"Zeitpunkt", "Typ", "Meldung", "Exception"};

    private MailLogPane() {
    }

    public static void showLogs(Client client, Component owner) {
        Database database = client.getDatabaseEngine();
        DefaultTableModel mails = readOnlyModel(MAIL_COLUMNS);
        DefaultTableModel logs = readOnlyModel(LOG_COLUMNS);
        JTable mailTable = new JTable(mails);
        mailTable.setName("mails");
        // Single selection, so the log table always belongs to at most one mail.
        mailTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JTable logTable = new JTable(logs);
        logTable.setName("log");
        mailTable.getSelectionModel().addListSelectionListener(e -> {
            // Intermediate events fired while a selection change is still adjusting are ignored,
            // so the log query runs once per change.
            if (!e.getValueIsAdjusting()) {
                int row = mailTable.getSelectedRow();
                // The log table is cleared before the row check, so a deselection leaves it empty
                // instead of showing the previous mail's log.
                logs.setRowCount(0);
                if (row >= 0) {
                    // convertRowIndexToModel maps the view row to the model row. Column 0 holds
                    // the mail id from the first SELECT column and is bound as the single
                    // statement parameter.
                    load(owner, database, logs, """
                            SELECT logged_at, log_type, log, exception FROM mail_spool_log
                            WHERE mail_spool_id = ? ORDER BY logged_at, id""",
                            mails.getValueAt(mailTable.convertRowIndexToModel(row), 0));
                }
            }
        });
        // The listener is already registered, but with no selection it does nothing. If this first
        // load fails, the error has already been shown and no window opens.
        if (!loadMails(owner, database, mails)) {
            return;
        }

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(mailTable), new JScrollPane(logTable));
        // The upper table gets 60 percent of any extra height when the split is resized.
        split.setResizeWeight(0.6);
        split.setPreferredSize(new Dimension(1000, 600));

        StandardFrame frame = new StandardFrame();
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.getButton1().setVisible(true);
        buttonPanel.getButton1().setText("Aktualisieren");
        // Uses the frame as the owner of any error dialog. loadMails clears the table first, so a
        // failed refresh leaves it empty or only partly filled.
        buttonPanel.getButton1().addActionListener(e -> loadMails(frame, database, mails));
        buttonPanel.getButton2().setVisible(true);
        buttonPanel.getButton2().setText("Schließen");
        buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        buttonPanel.getButton2().addActionListener(e -> frame.dispose());

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle("Email Logs");
        frame.setHeaderTitle("Email Logs");
        frame.setLeftHeaderIcon(IconUtils.loadIcon("/icons/WebEmail/16x16/mail_send.png"));
        frame.setMainComponent(split);
        frame.setButtonPanel(buttonPanel);
        frame.pack();
        frame.setLocationRelativeTo(owner);
        frame.setVisible(true);
    }

    /**
     * Clearing first makes a refresh replace the rows rather than append to them. The newest mail
     * comes first, and the id breaks ties between equal creation times.
     */
    private static boolean loadMails(Component owner, Database database, DefaultTableModel mails) {
        mails.setRowCount(0);
        return load(owner, database, mails, """
                SELECT id, company_code, created_at, sender, recipient, subject, status, attempts, sent_at,
                       error_message
                FROM mail_spool ORDER BY created_at DESC, id DESC""");
    }

    /**
     * Füllt das Modell mit den Zeilen der Abfrage, Zeitstempel lesbar formatiert. Ein
     * Datenbankfehler wird gemeldet und ergibt false.
     */
    private static boolean load(Component owner, Database database, DefaultTableModel model, String sql,
            Object... parameters) {
        // A new formatter is made for each call, in the pattern day.month.year and
        // hours:minutes:seconds on a 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // try-with-resources closes the connection and the statement even when the query fails.
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters are 1-based, so parameters[0] binds the first question mark.
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                // The row width comes from the result metadata, not from the model header, so the
                // query decides how many cells each row gets.
                int columns = rows.getMetaData().getColumnCount();
                while (rows.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        Object value = rows.getObject(i + 1);
                        // Only Timestamp values are turned into text. Every other value, null
                        // included, goes into the model exactly as the driver returned it.
                        row[i] = value instanceof Timestamp time ? format.format(time) : value;
                    }
                    model.addRow(row);
                }
            }
            return true;
        } catch (SQLException e) {
            LOG.error("Email Logs konnten nicht geladen werden", e);
            UIUtils.showMessageDialog(owner, "Die Email Logs konnten nicht geladen werden:<br>" + e.getMessage(),
                    "Email Logs", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Cells can still be selected but never edited, because isCellEditable always returns false.
     */
    private static DefaultTableModel readOnlyModel(String[] columns) {
        return new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }
}
