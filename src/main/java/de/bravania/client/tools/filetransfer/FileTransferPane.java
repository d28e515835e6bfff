/*
 * Builds and shows a window in which the user collects files in a list, writes a description and
 * sends both to the server. The list model is the one piece of shared state: the add and remove
 * buttons edit it, and the send button copies it into a plain list before handing it to upload.
 * upload runs the server call on a SwingWorker and reports the result back on the event thread. A
 * successful send closes the window, while a failed one leaves it open with its contents so the
 * user can try again.
 */
package de.bravania.client.tools.filetransfer;

import de.bravania.client.Client;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.dmsserver.api.comm.endpoint.ServiceException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schickt ausgewählte Dateien mit einer Beschreibung an den Server (Method_UploadVariousData), zum
 * Beispiel für den Support; Absender ist die erste Anmeldung des Clients.
 */
public class FileTransferPane {

    private static final Logger LOG = LoggerFactory.getLogger(FileTransferPane.class);
    /**
     * Used both as the window title and as the title of every message dialog shown from this
     * window.
     */
    private static final String TITLE = "Daten senden";

    private FileTransferPane() {
    }

    /**
     * Everything the window needs lives in local variables captured by the listener lambdas, so
     * each call creates an independent window with its own file list.
     */
    public static void showFileTransferPane(Client client) {
        StandardFrame frame = new StandardFrame();
        DefaultListModel<File> files = new DefaultListModel<>();
        JList<File> fileList = new JList<>(files);
        JTextArea description = new JTextArea(5, 40);
        // Wrapping at word boundaries makes a long description grow downward instead of widening
        // the window.
        description.setLineWrap(true);
        description.setWrapStyleWord(true);

        JButton add = new JButton("Hinzufügen...");
        add.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            chooser.setDialogTitle("Dateien auswählen");
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                for (File file : chooser.getSelectedFiles()) {
                    // A file that is already listed is skipped, and File equality compares path
                    // names, so choosing the same file twice keeps one entry.
                    if (!files.contains(file)) {
                        files.addElement(file);
                    }
                }
            }
        });
        JButton remove = new JButton("Entfernen");
        // Every selected entry is removed, and the selection is taken as a list before the first
        // removal changes the model.
        remove.addActionListener(e -> fileList.getSelectedValuesList().forEach(files::removeElement));
        // One column with any number of rows and a 5-pixel vertical gap, so the buttons stack.
        JPanel listButtons = new JPanel(new GridLayout(0, 1, 0, 5));
        listButtons.add(add);
        listButtons.add(remove);
        JPanel east = new JPanel(new BorderLayout());
        // Placed NORTH so the buttons keep their preferred height at the top instead of stretching
        // along the whole list.
        east.add(listButtons, BorderLayout.NORTH);

        JScrollPane listScroll = new JScrollPane(fileList);
        listScroll.setPreferredSize(new Dimension(450, 150));
        JPanel filePanel = new JPanel(new BorderLayout(5, 5));
        filePanel.setBorder(BorderFactory.createTitledBorder("Dateien"));
        filePanel.add(listScroll, BorderLayout.CENTER);
        filePanel.add(east, BorderLayout.EAST);
        JPanel descriptionPanel = new JPanel(new BorderLayout());
        descriptionPanel.setBorder(BorderFactory.createTitledBorder("Beschreibung"));
        descriptionPanel.add(new JScrollPane(description), BorderLayout.CENTER);
        JPanel main = new JPanel(new BorderLayout(5, 5));
        main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        main.add(filePanel, BorderLayout.CENTER);
        // The description sits SOUTH at its preferred height, while the file list in CENTER takes
        // any extra space when the window grows.
        main.add(descriptionPanel, BorderLayout.SOUTH);

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.getButton1().setVisible(true);
        buttonPanel.getButton1().setText("Senden");
        buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/Basic/16x16/cloud.png"));
        buttonPanel.getButton1().addActionListener(e -> {
            // The checks run in order: an empty list is reported first and a blank description
            // second, and whitespace alone counts as blank. Only one warning is shown per click.
            String problem = files.isEmpty() ? "Bitte wählen Sie mindestens eine Datei aus."
                    : description.getText().isBlank() ? "Bitte beschreiben Sie kurz, was Sie senden." : null;
            if (problem != null) {
                UIUtils.showMessageDialog(frame, problem, TITLE, JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Collections.list copies the model's elements into a new list, so edits made in the
            // window during the upload do not change what is sent; the description is trimmed
            // first.
            upload(client, frame, buttonPanel, Collections.list(files.elements()), description.getText().trim());
        });
        buttonPanel.getButton2().setVisible(true);
        buttonPanel.getButton2().setText("Schließen");
        buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        buttonPanel.getButton2().addActionListener(e -> frame.dispose());

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle(TITLE);
        frame.setHeaderTitle("Daten zu Beispielsoft senden");
        frame.setLeftHeaderIcon(IconUtils.loadIcon("/icons/Basic/16x16/cloud.png"));
        frame.setMainComponent(main);
        frame.setButtonPanel(buttonPanel);
        frame.pack();
        // Passing null centres the window on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Lädt außerhalb des Event-Threads hoch; währenddessen ist Senden gesperrt. Danach meldet das
     * Fenster Erfolg (und schließt sich) oder den Fehler.
     */
    private static void upload(Client client, StandardFrame frame, ButtonPanel buttonPanel, List<File> files,
            String description) {
        // Send is disabled before the worker starts, so a second click cannot start a parallel
        // upload of the same files.
        buttonPanel.getButton1().setEnabled(false);
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws ServiceException {
                // Runs on a worker thread and uses the client's first login session. A thrown
                // ServiceException is kept by the worker and reappears in done() as the cause of
                // an ExecutionException.
                return client.getServerEngine().callUploadVariousData(client.getServerEngine().getFirstLoginSession(), files,
                        description);
            }

            @Override
            protected void done() {
                // done() runs on the event thread. The cursor and the button are restored first,
                // whatever the outcome.
                frame.setCursor(Cursor.getDefaultCursor());
                buttonPanel.getButton1().setEnabled(true);
                try {
                    // By now the background work has finished, so get() returns the server's
                    // answer at once; that string is logged as the place where the files were
                    // stored.
                    String directory = get();
                    LOG.info("{} Dateien gesendet, abgelegt unter {}", files.size(), directory);
                    UIUtils.showMessageDialog(frame, files.size() + " Datei(en) wurden gesendet.", TITLE,
                            JOptionPane.INFORMATION_MESSAGE);
                    frame.dispose();
                } catch (ExecutionException e) {
                    LOG.error("Senden der Dateien fehlgeschlagen", e.getCause());
                    // The window stays open with its list and description, so Send can be pressed
                    // again.
                    UIUtils.showMessageDialog(frame, "Die Dateien konnten nicht gesendet werden:<br>"
                            + e.getCause().getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored rather than swallowed, and no message is
                    // shown in this case.
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }
}
