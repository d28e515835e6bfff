/*
 * Modal login dialog that asks for a company, a Kürzel and a password. The constructor builds the
 * form and wires every way of closing to close, which records whether "Anmelden" was chosen and
 * hides the dialog. showDialog blocks in setVisible until close hides it, then returns that
 * choice. The getters are read afterwards, and the same dialog can be shown again until dispose is
 * called.
 */
package de.bravania.client.dms;

import de.bravania.client.beans.user.Firma;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Anmeldedialog: Firma (vom Server), Kürzel und Passwort.
 */
public class LoginDialog {

    private final StandardDialog dialog = new StandardDialog();
    /**
     * Lists the companies in the order given; with a non-empty list the first one starts out
     * selected.
     */
    private final JComboBox<Firma> firma;
    private final JTextField kuerzel = new JTextField(12);
    private final JPasswordField password = new JPasswordField(12);
    /**
     * Written by close and read by showDialog once the modal dialog has been hidden.
     */
    private boolean confirmed;

    public LoginDialog(List<Firma> firmen, String program) {
        firma = new JComboBox<>(firmen.toArray(new Firma[0]));
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        addRow(form, 0, "Firma:", firma);
        addRow(form, 1, "Kürzel:", kuerzel);
        addRow(form, 2, "Passwort:", password);

        ButtonPanel buttons = new ButtonPanel();
        buttons.getButton1().setVisible(true);
        buttons.getButton1().setText("Anmelden");
        buttons.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok.png"));
        // Both buttons only hide the dialog; the caller decides what to do with the input.
        buttons.getButton1().addActionListener(e -> close(true));
        buttons.getButton2().setVisible(true);
        buttons.getButton2().setText("Abbrechen");
        buttons.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
        buttons.getButton2().addActionListener(e -> close(false));

        dialog.setTitle(program + " - Anmeldung");
        dialog.setHeaderTitle("Anmeldung an " + program);
        dialog.setMainComponent(form);
        dialog.setButtonPanel(buttons);
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The frame's close button does nothing by itself; the listener below routes it to
        // close(false), so it behaves like Abbrechen.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                close(false);
            }
        });
        // Enter in any field triggers "Anmelden".
        dialog.getRootPane().setDefaultButton(buttons.getButton1());
        // Escape counts as cancel.
        UIUtils.installEscapeOperation(dialog, e -> close(false));
        dialog.pack();
        // With a null argument the dialog is centred on the screen.
        dialog.setLocationRelativeTo(null);
    }

    /**
     * One row per call: the label goes on the left, and the field goes in column 1, stretched
     * horizontally.
     */
    private static void addRow(JPanel form, int row, String label, java.awt.Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, c);
    }

    /**
     * Hiding the modal dialog makes dialog.setVisible(true) in showDialog return.
     */
    private void close(boolean ok) {
        confirmed = ok;
        dialog.setVisible(false);
    }

    /**
     * Zeigt den Dialog (modal) mit leerem Passwortfeld; Firma und Kürzel bleiben stehen.
     *
     * @return {@code true} bei "Anmelden", {@code false} bei Abbrechen
     */
    public boolean showDialog() {
        // Reset first, so a dialog closed by anything other than close reports false.
        confirmed = false;
        password.setText("");
        (kuerzel.getText().isEmpty() ? kuerzel : password).requestFocusInWindow();
        // Blocks until close hides the dialog, because the dialog is application modal.
        dialog.setVisible(true);
        return confirmed;
    }

    public void dispose() {
        dialog.dispose();
    }

    public Firma getFirma() {
        // Null when the dialog was built with an empty company list.
        return (Firma) firma.getSelectedItem();
    }

    public String getKuerzel() {
        // Surrounding blanks are dropped from the Kürzel but not from the password.
        return kuerzel.getText().trim();
    }

    public String getPassword() {
        return new String(password.getPassword());
    }
}
