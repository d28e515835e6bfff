/*
 * Reads all dms_file rows of the logged-in user's company once into a read-only table and shows it
 * in a window; the list is not refreshed while the window stays open. Save-as and open both go
 * through selectedFile, which maps the selected view row back to the model, takes the id from
 * column 0 and loads that file through the database's file server. Open downloads the file into a
 * fresh temporary directory and hands it to the system's default program, while save-as writes it
 * where the user chooses. Failures in these actions are logged and shown in an error dialog
 * instead of being thrown.
 */
package de.bravania.client.tools.fileexplorer;

import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.shared.db.Database;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileException;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listet die Dateien der Datenbank (dms_file) der Firma einer Anmeldung. Die gewählte Datei lässt
 * sich speichern oder mit dem Programm des Systems öffnen.
 */
public class FileExplorerPane {

    private static final Logger LOG = LoggerFactory.getLogger(FileExplorerPane.class);

    /**
     * Order must match both the SELECT columns and the row array below; selectedFile reads the id
     * from column 0.
     */
    private static final String[] COLUMNS = {"ID", "Name", "Plugin", "Typ", "Größe", "Erstellt", "Geändert"};

    private FileExplorerPane() {
    }

    /**
     * @throws FileExplorerException wenn die Dateiliste nicht gelesen werden kann
     */
    public static void showFilesExplorerPane(Client client, LoginSession session) throws FileExplorerException {
        Database database = client.getDatabaseEngine();
        // The cast requires the session user to be a KFZUser; only that user's company is listed.
        int companyCode = ((KFZUser) session.getUser()).getFirma().getCompanyCode();
        // No cell is editable, so a double click reaches the mouse listener as an open request
        // instead of starting an edit.
        DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Formats timestamps as day.month.year hour:minute:second; one instance is created per
        // call and used only while filling this table.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // Try-with-resources closes the statement and connection even on failure; an SQLException
        // becomes a FileExplorerException naming the company, and no window is shown.
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("""
                     SELECT id, name, plugin, media_type, size, create_time, change_time FROM dms_file
                     WHERE company_code = ? ORDER BY name, id""")) {
            statement.setInt(1, companyCode);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Values are read by position 1 to 7 in SELECT order; the id is boxed to
                    // Integer, which selectedFile casts back, and null timestamps show as empty
                    // text.
                    model.addRow(new Object[] {rows.getInt(1), rows.getString(2), rows.getString(3), rows.getString(4),
                            rows.getLong(5), format(format, rows.getTimestamp(6)), format(format, rows.getTimestamp(7))});
                }
            }
        } catch (SQLException e) {
            throw new FileExplorerException("Die Dateien der Firma " + companyCode + " konnten nicht gelesen werden", e);
        }

        StandardFrame frame = new StandardFrame();
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sorting by column header makes view order differ from model order, which is why
        // selectedFile converts the row index.
        table.setAutoCreateRowSorter(true);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click opens the file; a single click just selects the row.
                if (e.getClickCount() == 2) {
                    open(frame, database, table);
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(900, 450));

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.getButton1().setVisible(true);
        buttonPanel.getButton1().setText("Speichern unter...");
        buttonPanel.getButton1().addActionListener(e -> saveAs(frame, database, table));
        buttonPanel.getButton2().setVisible(true);
        buttonPanel.getButton2().setText("Öffnen");
        buttonPanel.getButton2().addActionListener(e -> open(frame, database, table));
        buttonPanel.getButton3().setVisible(true);
        buttonPanel.getButton3().setText("Schließen");
        buttonPanel.getButton3().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        buttonPanel.getButton3().addActionListener(e -> frame.dispose());

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle("Dateiexplorer");
        frame.setHeaderTitle("Dateien der Firma " + companyCode);
        frame.setLeftHeaderIcon(IconUtils.loadIcon("/icons/Multimedia/16x16/media_file-find.png"));
        frame.setMainComponent(scrollPane);
        frame.setButtonPanel(buttonPanel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static String format(SimpleDateFormat format, java.util.Date date) {
        // A null timestamp becomes the empty string instead of failing in format.
        return date == null ? "" : format.format(date);
    }

    private static void saveAs(StandardFrame frame, Database database, JTable table) {
        DatabaseFile file = selectedFile(frame, database, table);
        if (file == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Datei speichern unter");
        // Proposes the stored file name in the chooser's starting directory.
        chooser.setSelectedFile(new File(file.getName()));
        if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
            try {
                file.downloadToFile(chooser.getSelectedFile());
            } catch (DatabaseFileException e) {
                LOG.error("Datei {} konnte nicht gespeichert werden", file.getId(), e);
                UIUtils.showMessageDialog(frame, "Die Datei konnte nicht gespeichert werden:<br>" + e.getMessage(),
                        "Dateiexplorer", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Lädt die Datei unter ihrem Namen in ein neues temporäres Verzeichnis und öffnet sie dort.
     */
    private static void open(StandardFrame frame, Database database, JTable table) {
        DatabaseFile file = selectedFile(frame, database, table);
        if (file == null) {
            return;
        }
        try {
            // A new temporary directory per open avoids name clashes between opens, and
            // getFileName keeps only the last path element, so a stored name like "a/b.pdf" is
            // written as "b.pdf" inside it.
            Path target = Files.createTempDirectory("dateiexplorer").resolve(Path.of(file.getName()).getFileName());
            file.downloadToFile(target);
            // Desktop throws UnsupportedOperationException where opening files is not supported,
            // which is why that exception is caught with the I/O errors.
            Desktop.getDesktop().open(target.toFile());
        } catch (DatabaseFileException | IOException | UnsupportedOperationException e) {
            LOG.error("Datei {} konnte nicht geöffnet werden", file.getId(), e);
            UIUtils.showMessageDialog(frame, "Die Datei konnte nicht geöffnet werden:<br>" + e.getMessage(),
                    "Dateiexplorer", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static DatabaseFile selectedFile(StandardFrame frame, Database database, JTable table) {
        int row = table.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected; callers stop when this method
        // returns null.
        if (row < 0) {
            UIUtils.showMessageDialog(frame, "Bitte wählen Sie zuerst eine Datei aus.", "Dateiexplorer",
                    JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        // Converts the view row to the model row because of the row sorter; without it a sorted
        // table would open the wrong file.
        int id = (Integer) table.getModel().getValueAt(table.convertRowIndexToModel(row), 0);
        try {
            // The file is loaded again on every action, so the row only supplies the id.
            return database.getFileServer().loadFile(id);
        } catch (DatabaseFileException e) {
            LOG.error("Datei {} konnte nicht geladen werden", id, e);
            UIUtils.showMessageDialog(frame, "Die Datei konnte nicht geladen werden:<br>" + e.getMessage(),
                    "Dateiexplorer", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }
}
