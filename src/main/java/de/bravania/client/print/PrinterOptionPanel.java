/*
 * Swing row for editing one printer mapping: a free-text logical name, a combo of the system's
 * print services and a copy-count spinner limited to 1 to MAX_COPIES. The combo is filled once
 * from PrintServiceLookup at construction. Setters load stored values into the fields, and getters
 * read them back for saving.
 */
package de.bravania.client.print;

import java.awt.FlowLayout;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Eine Zeile der Druckerkonfiguration: logischer Druckername, zugeordneter Drucker des Systems und Anzahl der
 * Exemplare.
 */
public class PrinterOptionPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Höchste Zahl der Exemplare. */
    static final int MAX_COPIES = 99;

    private final JTextField logicalName = new JTextField(15);
    private final DefaultComboBoxModel<String> services = new DefaultComboBoxModel<>();
    private final JComboBox<String> printService = new JComboBox<>(services);
    private final JSpinner copies = new JSpinner(new SpinnerNumberModel(1, 1, MAX_COPIES, 1));

    public PrinterOptionPanel() {
        super(new FlowLayout(FlowLayout.LEFT));
        // Null flavor and attribute set list every print service the system reports, and only
        // their names are kept; the prototype value set below fixes the combo's width regardless
        // of name lengths.
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            services.addElement(service.getName());
        }
        // Ohne Drucker am System bleibt die Auswahl leer; ein gespeicherter Name wird trotzdem übernommen.
        printService.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXX");

        add(new JLabel("Name:"));
        add(logicalName);
        add(new JLabel("Drucker:"));
        add(printService);
        add(new JLabel("Exemplare:"));
        add(copies);
    }

    /**
     * @return der logische Druckername, unter dem das Programm druckt
     */
    public String getLogicalName() {
        // Surrounding blanks are dropped, so a name typed with trailing spaces is returned
        // trimmed.
        return logicalName.getText().trim();
    }

    public void setLogicalName(String name) {
        logicalName.setText(name);
    }

    /**
     * @return Name des gewählten Druckers des Systems oder null, wenn keiner gewählt ist
     */
    public String getPrintServiceName() {
        return (String) printService.getSelectedItem();
    }

    /**
     * Wählt einen Drucker; ein Name, den dieses System nicht kennt (z.B. aus der Konfiguration eines anderen
     * Arbeitsplatzes), wird in die Auswahl aufgenommen, damit er beim Speichern nicht verloren geht.
     */
    public void setPrintServiceName(String name) {
        // The unknown name is added before selecting because a non-editable combo ignores
        // setSelectedItem for values not in its model; null skips the add and clears the
        // selection.
        if (name != null && services.getIndexOf(name) < 0) {
            services.addElement(name);
        }
        printService.setSelectedItem(name);
    }

    /**
     * @return die Anzahl der Exemplare (1 bis {@value #MAX_COPIES})
     */
    public int getCopies() {
        // The model holds Integer values between 1 and MAX_COPIES, so the cast and unboxing hold.
        return (Integer) copies.getValue();
    }

    /**
     * @throws IllegalArgumentException wenn die Anzahl nicht zwischen 1 und {@value #MAX_COPIES} liegt
     */
    public void setCopies(int count) {
        if (count < 1 || count > MAX_COPIES) {
            throw new IllegalArgumentException("Anzahl der Exemplare muss zwischen 1 und " + MAX_COPIES + " liegen: " + count);
        }
        copies.setValue(count);
    }
}
