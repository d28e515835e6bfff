/*
 * Builds a Swing settings panel for a daily JSON export of vehicle sales. The panel holds a titled
 * group with a description, an on/off combo box, an export time picker and a manual export button.
 * The combo box's item listener turns the time picker and the button on only while the second
 * entry is selected. Both controls start disabled, which matches the first entry that the combo
 * box shows at start. Getters hand the controls to outside code, and isExportEnabled applies the
 * same index rule as the listener.
 */
package de.bravania.client.server.settings.ui;

import com.github.lgooddatepicker.components.TimePicker;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("FieldCanBeLocal")
public class I105CompanyPanel extends JPanel {

    public I105CompanyPanel() {
        initComponents();
    }

    @SuppressWarnings("unused")
    private void exportEnabledItemStateChanged(ItemEvent e) {
        // Index 0 is "Deaktiviert" and index 1 is "Aktiviert". Any other index, such as -1 when
        // nothing is selected, counts as disabled. A selection change fires a deselect and a
        // select event, and both recompute from the current selection, so they reach the same
        // result.
        var enabled = exportEnabled.getSelectedIndex() == 1;
        exportTime.setEnabled(enabled);
        exportButton.setEnabled(enabled);
    }

    public JComboBox<String> getExportEnabled() { return exportEnabled; }
    public TimePicker getExportTime() { return exportTime; }
    public JButton getExportButton() { return exportButton; }

    /**
     * Uses the same index-1 rule as exportEnabledItemStateChanged, so this getter and the enabled
     * state of the controls cannot disagree.
     */
    public boolean isExportEnabled() {
        return exportEnabled.getSelectedIndex() == 1;
    }

    private void initComponents() {
        panel1 = new JPanel();
        label1 = new JLabel();
        label4 = new JLabel();
        statusIcon1 = new JLabel();
        exportEnabled = new JComboBox<>();
        label36 = new JLabel();
        statusIcon2 = new JLabel();
        exportTime = new TimePicker();
        exportButton = new JButton();

        setBorder(new EmptyBorder(10, 10, 10, 10));
        // One column fills the width and one row takes its preferred height, so the group box
        // stretches horizontally only.
        setLayout(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED } }));
        ((TableLayout) getLayout()).setHGap(10);
        ((TableLayout) getLayout()).setVGap(10);

        panel1.setBorder(new CompoundBorder(
            new TitledBorder("EasyCarSales"),
            new EmptyBorder(5, 5, 5, 5)));
        // The columns are a fixed 150px label column, a fixed 16px column for the status icons,
        // and a 400px column that grows and left-aligns the inputs. The first row is top-aligned
        // for the multi-line description, and the last row gets a paragraph gap after it.
        panel1.setLayout(new MigLayout(
            "gap 10 10",
            "[150px!,label][16px!,fill][400px,grow,left]",
            "[top][][][]para"));

        label1.setText("<html><body>T\u00e4glicher Export von Fahrzeug-Verk\u00e4ufen auf JSON-Basis.\n" +
                "<pre>\nTBA\n</pre>\n" +
                "Die Export-Datei steht anschlie\u00dfend im Transfer-Verzeichnis und hat den Namen" +
                " \"ecs_export_yyyyMMddHHmmss.json\"\n" +
                "</body></html>");
        // "cell 0 0 3 1" spans the description across all three columns of row 0.
        panel1.add(label1, "cell 0 0 3 1");

        label4.setText("Aktivit\u00e4tszustand");
        panel1.add(label4, "cell 0 1");

        statusIcon1.setName("enabled");
        // The icon resource must be on the classpath, or the ImageIcon cannot be built and panel
        // construction fails.
        statusIcon1.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
        statusIcon1.setVisible(false);
        panel1.add(statusIcon1, "cell 1 1");

        exportEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
            "Deaktiviert",
            "Aktiviert"
        }));
        // The listener is added after the model is set, so setting the model does not call it. The
        // initial enabled states below therefore have to be set by hand.
        exportEnabled.addItemListener(e -> exportEnabledItemStateChanged(e));
        panel1.add(exportEnabled, "cell 2 1");

        label36.setText("Export-Uhrzeit");
        panel1.add(label36, "cell 0 2");

        statusIcon2.setName("mail.primary.auth.user");
        statusIcon2.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
        statusIcon2.setVisible(false);
        panel1.add(statusIcon2, "cell 1 2");

        // The time picker starts disabled because the model starts on index 0 ("Deaktiviert").
        exportTime.setEnabled(false);
        panel1.add(exportTime, "cell 2 2");

        exportButton.setText("Manueller Export");
        exportButton.setEnabled(false);
        panel1.add(exportButton, "cell 2 3");

        // The single TableLayout cell (0,0) is filled fully in both directions.
        add(panel1, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
    }

    private JPanel panel1;
    private JLabel label1;
    private JLabel label4;
    /**
     * These fields are protected, so subclasses and same-package code reach the same instances
     * that the getters return.
     */
    protected JLabel statusIcon1;
    protected JComboBox<String> exportEnabled;
    private JLabel label36;
    protected JLabel statusIcon2;
    protected TimePicker exportTime;
    protected JButton exportButton;
}
