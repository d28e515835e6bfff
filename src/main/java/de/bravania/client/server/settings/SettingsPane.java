/*
 * Builds a window with one tab per company, each holding an M006 and an I105 sub-tab, and moves
 * their field values to and from the server's generic settings module. A superadmin gets every
 * company the server engine lists; any other user gets only the company of their KFZUser. Each
 * CompanySettings pairs every field with a setting key in a Binding. Load fills the fields from
 * the server's answer, and save collects all values into one JSON object per plugin and sends it.
 * The DDC history and manual export buttons instead send a one-off request and show the server's
 * answer.
 */
package de.bravania.client.server.settings;

import de.bravania.client.Client;
import de.bravania.client.beans.user.Firma;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.UserRights;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.I105CompanyPanel;
import de.bravania.client.server.settings.ui.M006CompanyPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

import java.awt.Dimension;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Servereinstellungen der Schnittstellen M006 (PSA-Marken, EDMS) und I105 (EasyCarSales) je
 * Firma. Ein Administrator bearbeitet seine eigene Firma, ein Superadministrator alle. Die Werte
 * liegen auf dem Server (generisches Modul {@code settings}, je Schnittstelle und Firma).
 */
public class SettingsPane {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsPane.class);
    /**
     * Used as the frame title, the header title and the title of every message dialog in this
     * class.
     */
    private static final String TITLE = "Servereinstellungen";

    private SettingsPane() {
    }

    /**
     * Every company is loaded before the frame is built, so a failing load throws ServiceException
     * or GenericException to the caller and no window opens.
     */
    public static void editSettings(Client client, LoginSession session) throws ServiceException, GenericException {
        List<Firma> companies = new ArrayList<>();
        if (session.getUser().getUserRights() == UserRights.superadmin) {
            companies.addAll(client.getServerEngine().getFirmen());
        } else {
            // Non-superadmins see only their own company; the cast requires the session user to be
            // a KFZUser and otherwise throws ClassCastException.
            companies.add(((KFZUser) session.getUser()).getFirma());
        }

        StandardFrame frame = new StandardFrame();
        JTabbedPane tabs = new JTabbedPane();
        List<CompanySettings> settings = new ArrayList<>();
        for (Firma firma : companies) {
            // All companies share the one frame as parent for their file choosers and message
            // dialogs.
            CompanySettings company = new CompanySettings(client, session, firma.getCompanyCode(), frame);
            company.load();
            settings.add(company);
            // The outer tab is labelled with the company's toString and holds that company's own
            // inner tabbed pane.
            tabs.addTab(firma.toString(), company.tabs);
        }
        // This preferred size is what pack uses to size the window.
        tabs.setPreferredSize(new Dimension(800, 650));

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.getButton1().setVisible(true);
        buttonPanel.getButton1().setText("Speichern");
        buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
        // Saves companies in tab order and stops at the first failure, so companies before it are
        // already stored while later ones keep only their on-screen values.
        buttonPanel.getButton1().addActionListener(e -> {
            try {
                for (CompanySettings company : settings) {
                    company.save();
                }
                // The success dialog appears only after every company has been saved without an
                // exception.
                UIUtils.showMessageDialog(frame, "Die Einstellungen wurden gespeichert.", TITLE,
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (ServiceException | GenericException ex) {
                LOG.error("Servereinstellungen konnten nicht gespeichert werden", ex);
                UIUtils.showMessageDialog(frame, "Die Einstellungen konnten nicht gespeichert werden:<br>"
                        + ex.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
            }
        });
        buttonPanel.getButton2().setVisible(true);
        buttonPanel.getButton2().setText("Schließen");
        buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        // Closing discards edits not yet saved, without asking.
        buttonPanel.getButton2().addActionListener(e -> frame.dispose());

        // Closing through the window decoration behaves like the close button: the frame is
        // disposed without saving.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle(TITLE);
        frame.setHeaderTitle(TITLE);
        frame.setIconImage(IconUtils.loadImage("/icons/16x16/categories/preferences-system.png"));
        frame.setMainComponent(tabs);
        frame.setButtonPanel(buttonPanel);
        frame.pack();
        // Passing null centres the window on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /** Ein gespeicherter Wert und das Feld, das ihn zeigt. */
    private record Binding(String name, Supplier<String> value, Consumer<String> show) {
    }

    /**
     * Die Einstellungen einer Firma: beide Schnittstellen-Panels, ihre Werte und Knöpfe.
     */
    private static final class CompanySettings {

        private final Client client;
        private final LoginSession session;
        /**
         * Added by request() to the parameters of every call, so each server request targets this
         * company.
         */
        private final int companyCode;
        private final JFrame frame;
        private final M006CompanyPanel m006 = new M006CompanyPanel();
        private final I105CompanyPanel i105 = new I105CompanyPanel();
        /**
         * Holds the M006 and I105 panels; editSettings adds this pane as the company's tab.
         */
        private final JTabbedPane tabs = new JTabbedPane();
        /**
         * Bindings in registration order; their names become the keys of the M006 settings JSON,
         * and the same list drives both load and save.
         */
        private final List<Binding> m006Values = new ArrayList<>();
        /**
         * Bindings for plugin I105, used the same way as the M006 list.
         */
        private final List<Binding> i105Values = new ArrayList<>();

        /**
         * Only registers bindings and wires buttons without any server call, so load() must run
         * before the fields show stored values.
         */
        CompanySettings(Client client, LoginSession session, int companyCode, JFrame frame) {
            this.client = client;
            this.session = session;
            this.companyCode = companyCode;
            this.frame = frame;
            tabs.addTab("PSA (M006)", m006);
            tabs.addTab("EasyCarSales (I105)", i105);

            // This key has no brand prefix, so it is a single M006 setting for the company.
            m006Values.add(combo("edms.enabled", m006.getEdmsEnabled()));
            // Each brand call adds ten bindings whose keys take the brand string as prefix, so
            // brand "x" yields keys like "x.dealer-number" and "x.boxsoft.send-path".
            brand("citroen", m006.getCitroenDealerNumber(), m006.getCitroenGeositeCode(), m006.getCitroenHerstellerCode(),
                    m006.getCitroenBoxSoftSendPath(), m006.getCitroenBoxSoftSendPathSelectButton(),
                    m006.getCitroenBoxSoftSendPathRevertButton(), m006.getCitroenBoxSoftReceivePath(),
                    m006.getCitroenBoxSoftReceivePathSelectButton(), m006.getCitroenBoxSoftReceivePathRevertButton(),
                    m006.getCitroenSpeeder(), m006.getCitroenDeliveryNote(), m006.getCitroenVehicleOrderStatus(),
                    m006.getCitroenMasterData(), m006.getCitroenDDC(), m006.getCitroenDDCHistory());
            brand("peugeot", m006.getPeugeotDealerNumber(), m006.getPeugeotGeositeCode(), m006.getPeugeotHerstellerCode(),
                    m006.getPeugeotBoxSoftSendPath(), m006.getPeugeotBoxSoftSendPathSelectButton(),
                    m006.getPeugeotBoxSoftSendPathRevertButton(), m006.getPeugeotBoxSoftReceivePath(),
                    m006.getPeugeotBoxSoftReceivePathSelectButton(), m006.getPeugeotBoxSoftReceivePathRevertButton(),
                    m006.getPeugeotSpeeder(), m006.getPeugeotDeliveryNote(), m006.getPeugeotVehicleOrderStatus(),
                    m006.getPeugeotMasterData(), m006.getPeugeotDDC(), m006.getPeugeotDDCHistory());
            brand("opel", m006.getOpelDealerNumber(), m006.getOpelGeositeCode(), m006.getOpelHerstellerCode(),
                    m006.getOpelBoxSoftSendPath(), m006.getOpelBoxSoftSendPathSelectButton(),
                    m006.getOpelBoxSoftSendPathRevertButton(), m006.getOpelBoxSoftReceivePath(),
                    m006.getOpelBoxSoftReceivePathSelectButton(), m006.getOpelBoxSoftReceivePathRevertButton(),
                    m006.getOpelSpeeder(), m006.getOpelDeliveryNote(), m006.getOpelVehicleOrderStatus(),
                    m006.getOpelMasterData(), m006.getOpelDDC(), m006.getOpelDDCHistory());

            i105Values.add(combo("export.enabled", i105.getExportEnabled()));
            // An unset time is saved as the empty string, a set one as LocalTime text such as
            // "06:30"; on load the text goes through parseTime, so an empty or invalid value
            // reaches setTime as null.
            i105Values.add(new Binding("export.time",
                    () -> i105.getExportTime().getTime() == null ? "" : i105.getExportTime().getTime().toString(),
                    value -> i105.getExportTime().setTime(parseTime(value))));
            // The request carries only the company added by request(); a missing "file" shows as
            // an empty string and a missing "count" as 0, the org.json defaults.
            i105.getExportButton().addActionListener(e -> send("I105", "export", new JSONObject(),
                    answer -> "Der Export " + answer.optString("file") + " mit " + answer.optInt("count")
                            + " Fahrzeugverkäufen steht im Transfer-Verzeichnis."));
        }

        /**
         * Registers three text, two folder and five on/off bindings for one brand, then wires that
         * brand's DDC history button, which is not a binding and saves nothing.
         */
        private void brand(String brand, JTextField dealerNumber, JTextField geositeCode, JTextField herstellerCode,
                JTextField sendPath, JButton sendPathSelect, JButton sendPathRevert, JTextField receivePath,
                JButton receivePathSelect, JButton receivePathRevert, JComboBox<String> speeder,
                JComboBox<String> deliveryNote, JComboBox<String> vehicleOrderStatus, JComboBox<String> masterData,
                JComboBox<String> ddc, JButton ddcHistory) {
            m006Values.add(text(brand + ".dealer-number", dealerNumber));
            m006Values.add(text(brand + ".geosite-code", geositeCode));
            m006Values.add(text(brand + ".hersteller-code", herstellerCode));
            m006Values.add(folder(brand + ".boxsoft.send-path", sendPath, sendPathSelect, sendPathRevert));
            m006Values.add(folder(brand + ".boxsoft.receive-path", receivePath, receivePathSelect, receivePathRevert));
            m006Values.add(combo(brand + ".speeder", speeder));
            m006Values.add(combo(brand + ".delivery-note", deliveryNote));
            m006Values.add(combo(brand + ".vehicle-order-status", vehicleOrderStatus));
            m006Values.add(combo(brand + ".master-data", masterData));
            m006Values.add(combo(brand + ".ddc", ddc));
            // The brand string is captured in the listener, so the server learns which brand's
            // history to write.
            ddcHistory.addActionListener(e -> send("M006", "ddcHistory", new JSONObject().put("brand", brand),
                    answer -> "Die Historienmeldung wurde geschrieben:<br>" + answer.optString("file")));
        }

        /**
         * Reads and writes the field text unchanged, with no trimming, so an empty field is saved
         * as the empty string.
         */
        private static Binding text(String name, JTextField field) {
            return new Binding(name, field::getText, field::setText);
        }

        /** Auswahl "Deaktiviert"/"Aktiviert" als false/true. */
        private static Binding combo(String name, JComboBox<String> combo) {
            // Index 1 saves "true" and any other index, including -1 for no selection, saves
            // "false"; on load only "true" in any case selects index 1, so a missing key ("")
            // selects index 0.
            return new Binding(name, () -> String.valueOf(combo.getSelectedIndex() == 1),
                    value -> combo.setSelectedIndex(Boolean.parseBoolean(value) ? 1 : 0));
        }

        /** Ein Verzeichnisfeld: auswählen setzt es, zurücksetzen leert es. */
        private Binding folder(String name, JTextField field, JButton select, JButton revert) {
            // The chooser opens in the folder already entered, or in the default directory when
            // the field is empty.
            select.addActionListener(e -> {
                JFileChooser chooser = new JFileChooser(field.getText().isEmpty() ? null : field.getText());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setDialogTitle("Verzeichnis auswählen");
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    // Stores the absolute path of the chosen directory; cancelling leaves the
                    // field unchanged.
                    field.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            });
            // The empty field is sent as the empty string on the next save.
            revert.addActionListener(e -> field.setText(""));
            // The buttons only change the field, so the stored value is the field's plain text
            // like any text binding.
            return text(name, field);
        }

        /**
         * LocalTime.parse accepts ISO times such as "06:30" or "06:30:15"; something like "6:30"
         * throws, which is logged and turned into null rather than aborting the load.
         */
        private static LocalTime parseTime(String value) {
            try {
                return value == null || value.isEmpty() ? null : LocalTime.parse(value);
            } catch (DateTimeParseException e) {
                LOG.warn("Ungültige Export-Uhrzeit '{}' wird ignoriert", value);
                return null;
            }
        }

        /**
         * Two requests, M006 first; if it fails the exception propagates and I105 is not loaded.
         */
        void load() throws ServiceException, GenericException {
            load("M006", m006Values);
            load("I105", i105Values);
        }

        private void load(String plugin, List<Binding> bindings) throws ServiceException, GenericException {
            GenericResponse response = request("settings", "load", new JSONObject().put("plugin", plugin));
            // A response without a "settings" object is treated as empty, so every field is then
            // reset.
            JSONObject values = response.getResponse().optJSONObject("settings", new JSONObject());
            for (Binding binding : bindings) {
                // Every binding receives a value, and a missing key arrives as "": text fields
                // empty, combos go to index 0, the export time gets null.
                binding.show().accept(values.optString(binding.name(), ""));
            }
        }

        /**
         * Two separate requests, so if I105 fails the M006 values are already stored.
         */
        void save() throws ServiceException, GenericException {
            save("M006", m006Values);
            save("I105", i105Values);
        }

        private void save(String plugin, List<Binding> bindings) throws ServiceException, GenericException {
            JSONObject values = new JSONObject();
            for (Binding binding : bindings) {
                // Every binding is sent, changed or not, so each save carries the full set of keys
                // for the plugin.
                values.put(binding.name(), binding.value().get());
            }
            request("settings", "save", new JSONObject().put("plugin", plugin).put("settings", values));
        }

        private GenericResponse request(String module, String method, JSONObject params)
                throws ServiceException, GenericException {
            // Writes into the caller's object and overwrites any "company" key the caller set.
            params.put("company", companyCode);
            return client.getServerEngine().getGenericService()
                    .sendMessageWithReturn(session, GenericRequest.build(module, method, params));
        }

        /**
         * Schickt einen Auftrag (DDC-Historie, manueller Export) und zeigt die Antwort des Servers.
         */
        private void send(String module, String method, JSONObject params, Function<JSONObject, String> message) {
            // Runs inside button listeners, so failures are logged and shown in a dialog instead
            // of being thrown.
            try {
                GenericResponse response = request(module, method, params);
                UIUtils.showMessageDialog(frame, message.apply(response.getResponse()), TITLE,
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (ServiceException | GenericException e) {
                // Logs only the exception message, not the stack trace.
                LOG.warn("{} {} für Firma {} fehlgeschlagen: {}", module, method, companyCode, e.getMessage());
                UIUtils.showMessageDialog(frame, "Der Auftrag ist fehlgeschlagen:<br>" + e.getMessage(), TITLE,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
