/*
 * Opens an editor for the client's printer configuration XML file, which maps each logical printer
 * name to a print service and a copy count. The file is read once through JAXB into PrinterConfig.
 * Each entry becomes a row made of an option panel and its own remove button. The panels list,
 * kept in screen order, is the shared state from which save builds a new PrinterConfig and writes
 * the whole file back. An unreadable file shows an error and opens no window, and nothing is
 * written until Save passes its name checks.
 */
package de.bravania.client.tools.printerConfigManager;

import de.bravania.client.print.PrinterOptionPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bearbeitet die Druckerkonfiguration des Clients (clientprinterconfig.xml): je logischem
 * Druckernamen der Druckdienst und die Anzahl der Kopien. Fehlt die Datei, beginnt die Liste leer
 * und die Datei entsteht beim ersten Speichern.
 */
public class DruckManager {

    private static final Logger LOG = LoggerFactory.getLogger(DruckManager.class);

    private DruckManager() {
    }

    /**
     * Returning early when reading fails means a broken file is never overwritten from an empty
     * editor.
     */
    public static void launch(Path printerXmlFile) {
        PrinterConfig config;
        try {
            config = read(printerXmlFile);
        } catch (JAXBException e) {
            LOG.error("Druckerkonfiguration {} ist nicht lesbar", printerXmlFile, e);
            UIUtils.showMessageDialog(null, "Die Druckerkonfiguration<br>" + printerXmlFile
                    + "<br>ist nicht lesbar und kann nicht bearbeitet werden.", "Drucker Config Manager",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        StandardFrame frame = new StandardFrame();
        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        List<PrinterOptionPanel> panels = new ArrayList<>();
        // Each loaded entry gets a fresh row filled from its XML attributes. An entry without a
        // copies attribute keeps the field default of 1.
        for (PrinterEntry entry : config.printers) {
            PrinterOptionPanel panel = addRow(frame, rows, panels);
            panel.setLogicalName(entry.name);
            panel.setPrintServiceName(entry.service);
            panel.setCopies(entry.copies);
        }
        JPanel top = new JPanel(new BorderLayout());
        // Placed NORTH in a BorderLayout so the rows keep their preferred height at the top
        // instead of spreading over the scroll area.
        top.add(rows, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(top);
        scrollPane.setPreferredSize(new Dimension(900, 300));

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.getButton1().setVisible(true);
        buttonPanel.getButton1().setText("Hinzufügen");
        // Adds an empty row, and its name must be filled in before Save can succeed.
        buttonPanel.getButton1().addActionListener(e -> addRow(frame, rows, panels));
        buttonPanel.getButton2().setVisible(true);
        buttonPanel.getButton2().setText("Speichern");
        buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
        // Save leaves the window open, so editing can continue after writing.
        buttonPanel.getButton2().addActionListener(e -> save(frame, printerXmlFile, panels));
        buttonPanel.getButton3().setVisible(true);
        buttonPanel.getButton3().setText("Schließen");
        buttonPanel.getButton3().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        buttonPanel.getButton3().addActionListener(e -> frame.dispose());

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle("Drucker Config Manager");
        frame.setHeaderTitle("Drucker Config Manager");
        frame.setLeftHeaderIcon(IconUtils.loadIcon("/icons/Development/16x16/results.png"));
        frame.setMainComponent(scrollPane);
        frame.setButtonPanel(buttonPanel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Eine Zeile: die Druckeroptionen und rechts daneben ihr Entfernen-Knopf.
     */
    private static PrinterOptionPanel addRow(StandardFrame frame, JPanel rows, List<PrinterOptionPanel> panels) {
        PrinterOptionPanel panel = new PrinterOptionPanel();
        JPanel row = new JPanel(new BorderLayout(5, 0));
        JButton remove = new JButton("Entfernen");
        // The panel is dropped both from the list that save reads and from the screen. revalidate
        // and repaint make Swing lay out and redraw the container after the change.
        remove.addActionListener(e -> {
            panels.remove(panel);
            rows.remove(row);
            rows.revalidate();
            rows.repaint();
        });
        row.add(panel, BorderLayout.CENTER);
        row.add(remove, BorderLayout.EAST);
        rows.add(row);
        // The row and the panel are added in step, so panels keeps the on-screen order and the
        // file is written in that order.
        panels.add(panel);
        rows.revalidate();
        rows.repaint();
        return panel;
    }

    /**
     * Schreibt alle Zeilen; jede braucht einen eigenen, nicht leeren Namen, sonst bleibt die Datei
     * unverändert.
     */
    private static void save(StandardFrame frame, Path printerXmlFile, List<PrinterOptionPanel> panels) {
        PrinterConfig config = new PrinterConfig();
        // Holds the names seen so far. Set.add returns false for a repeat, and that is how
        // duplicates are detected.
        Set<String> names = new HashSet<>();
        for (PrinterOptionPanel panel : panels) {
            String name = panel.getLogicalName();
            // The empty check comes first, so empty names never enter the set. For example, rows
            // named A, B, A stop at the third row with the duplicate message, and nothing is
            // written. Names are compared exactly, so "a" and "A" count as different.
            String problem = name.isEmpty() ? "Bitte geben Sie jedem Drucker einen Namen."
                    : !names.add(name) ? "Der Druckername \"" + name + "\" ist mehrfach vergeben." : null;
            if (problem != null) {
                UIUtils.showMessageDialog(frame, problem, "Drucker Config Manager", JOptionPane.WARNING_MESSAGE);
                return;
            }
            PrinterEntry entry = new PrinterEntry();
            entry.name = name;
            entry.service = panel.getPrintServiceName();
            entry.copies = panel.getCopies();
            config.printers.add(entry);
        }
        try {
            // Creates any missing parent folders, so the first save works even when the target
            // folder does not exist yet. toAbsolutePath guarantees a parent even for a bare file
            // name.
            Files.createDirectories(printerXmlFile.toAbsolutePath().getParent());
            Marshaller marshaller = JAXBContext.newInstance(PrinterConfig.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // Overwrites the whole file with the entries built from the panels.
            marshaller.marshal(config, printerXmlFile.toFile());
            LOG.info("Druckerkonfiguration {} mit {} Druckern gespeichert", printerXmlFile, config.printers.size());
            UIUtils.showMessageDialog(frame, "Die Druckerkonfiguration wurde gespeichert.", "Drucker Config Manager",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException | JAXBException e) {
            // Failures in creating the folder or writing the file are shown; the window stays open
            // and keeps the edits.
            LOG.error("Druckerkonfiguration {} konnte nicht gespeichert werden", printerXmlFile, e);
            UIUtils.showMessageDialog(frame, "Die Druckerkonfiguration konnte nicht gespeichert werden:<br>"
                    + e.getMessage(), "Drucker Config Manager", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static PrinterConfig read(Path printerXmlFile) throws JAXBException {
        // A missing file is not an error. It yields an empty configuration, so the editor starts
        // with no rows.
        if (!Files.exists(printerXmlFile)) {
            return new PrinterConfig();
        }
        // XML that does not fit the PrinterConfig mapping throws a JAXBException, which launch
        // reports.
        return (PrinterConfig) JAXBContext.newInstance(PrinterConfig.class).createUnmarshaller()
                .unmarshal(printerXmlFile.toFile());
    }

    /** Der Inhalt von clientprinterconfig.xml. */
    @XmlRootElement(name = "printerConfig")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class PrinterConfig {
        /**
         * Each printer is a repeated printer element directly below the root, with no wrapper
         * element around the list.
         */
        @XmlElement(name = "printer")
        List<PrinterEntry> printers = new ArrayList<>();
    }

    /** Ein logischer Drucker: Name, Druckdienst und Kopien. */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class PrinterEntry {
        /**
         * Name, service and copies are stored as attributes of the printer element, not as child
         * elements.
         */
        @XmlAttribute(required = true)
        String name;
        @XmlAttribute
        String service;
        /**
         * The default for rows created from scratch and for printer elements that have no copies
         * attribute.
         */
        @XmlAttribute
        int copies = 1;
    }
}
