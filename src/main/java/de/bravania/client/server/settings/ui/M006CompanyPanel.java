/*
 * Builds a scrollable Swing form for per-company interface settings. The top section holds a
 * single EDMS on/off choice. Below it, a tabbed pane holds identical Citroen, Peugeot and Opel
 * tabs with dealer number, GeositeCode, manufacturer code, the PSA Box Soft send and receive
 * folders, and Deaktiviert/Aktiviert choices for several interfaces. The constructor runs
 * initComponents once; it creates every component, nests the panels with MigLayout and
 * TableLayout, and finally installs the outer panel as the viewport. Input components are exposed
 * through getters and protected fields, and the only behaviour wired here is that each brand's DDC
 * choice enables its history button while index 1 is selected.
 */
package de.bravania.client.server.settings.ui;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Extends JScrollPane rather than JPanel, so the content column, fixed at 675 px wide in
 * initComponents, gets scroll bars when the surrounding window is smaller than the form.
 */
public class M006CompanyPanel extends JScrollPane{

    /**
     * Builds the whole component tree eagerly. Every field is assigned near the start of
     * initComponents, so once the constructor returns, every getter below returns a non-null
     * component.
     */
    public M006CompanyPanel() {
        initComponents();
    }

    /**
     * Returns the Citroen dealer number field. This class does no validation on its text, so
     * whatever the user typed is what a caller reads back.
     */
    public JTextField getCitroenDealerNumber() {
        return citroenDealerNumber;
    }

    /**
     * Returns the Citroen manufacturer code field, which is sized for two characters. setColumns
     * affects only the preferred width, so longer input is still accepted by the field itself.
     */
    public JTextField getCitroenHerstellerCode() {
        return citroenHerstellerCode;
    }

    /**
     * Returns the Citroen send folder field. The field is made non-editable in initComponents, so
     * the user cannot type into it and its text changes only through code holding this reference.
     */
    public JTextField getCitroenBoxSoftSendPath() {
        return citroenBoxSoftSendPath;
    }

    /**
     * Returns the Citroen send folder button with the undo icon and the tooltip Verzeichnis
     * leeren. This class gives it only an icon and a tooltip and attaches no action listener to
     * it.
     */
    public JButton getCitroenBoxSoftSendPathRevertButton() {
        return citroenBoxSoftSendPathRevertButton;
    }

    /**
     * Returns the Citroen send folder button with the folder_open icon and the tooltip Verzeichnis
     * auswählen. Like the revert button, it receives no listener inside this class.
     */
    public JButton getCitroenBoxSoftSendPathSelectButton() {
        return citroenBoxSoftSendPathSelectButton;
    }

    /**
     * Returns the Citroen receive folder field. It is non-editable like the send path, and sits in
     * its own three-column TableLayout panel together with its two buttons.
     */
    public JTextField getCitroenBoxSoftReceivePath() {
        return citroenBoxSoftReceivePath;
    }

    /**
     * Returns the revert button next to the Citroen receive folder field. It shares the undo icon
     * and tooltip with the send folder revert button, so only its position tells the two apart on
     * screen.
     */
    public JButton getCitroenBoxSoftReceivePathRevertButton() {
        return citroenBoxSoftReceivePathRevertButton;
    }

    /**
     * Returns the select button of the Citroen receive folder row, the third column of panel18.
     */
    public JButton getCitroenBoxSoftReceivePathSelectButton() {
        return citroenBoxSoftReceivePathSelectButton;
    }

    /**
     * Returns the Citroen Speeder choice. Index 0 is Deaktiviert and index 1 is Aktiviert, the
     * order given to its model in initComponents and shared by every on/off combo box in this
     * panel.
     */
    public JComboBox<String> getCitroenSpeeder() {
        return citroenSpeeder;
    }

    /**
     * Returns the Citroen delivery note choice. It uses the same two-entry model order, so index 1
     * means Aktiviert.
     */
    public JComboBox<String> getCitroenDeliveryNote() {
        return citroenDeliveryNote;
    }

    /**
     * Returns the Citroen data exchange choice; its help text mentions parts and labour values via
     * PSA Box Soft.
     */
    public JComboBox<String> getCitroenMasterData() {
        return citroenMasterData;
    }

    /**
     * Returns the Citroen DDC choice. Any selection change, whether made by the user or through
     * setSelectedIndex on this reference, fires the item listener added in initComponents and so
     * also updates the enabled state of citroenDDCHistory.
     */
    public JComboBox<String> getCitroenDDC() {
        return citroenDDC;
    }

    /**
     * Returns the Peugeot dealer number field. It is built exactly like the Citroen field, with a
     * preferred width of 20 columns.
     */
    public JTextField getPeugeotDealerNumber() {
        return peugeotDealerNumber;
    }

    public JTextField getPeugeotHerstellerCode() {
        return peugeotHerstellerCode;
    }

    /**
     * Returns the Peugeot send folder field, held in panel19. It is non-editable for the user.
     */
    public JTextField getPeugeotBoxSoftSendPath() {
        return peugeotBoxSoftSendPath;
    }

    public JButton getPeugeotBoxSoftSendPathRevertButton() {
        return peugeotBoxSoftSendPathRevertButton;
    }

    public JButton getPeugeotBoxSoftSendPathSelectButton() {
        return peugeotBoxSoftSendPathSelectButton;
    }

    /**
     * Returns the Peugeot receive folder field, held in panel20 with its revert and select
     * buttons.
     */
    public JTextField getPeugeotBoxSoftReceivePath() {
        return peugeotBoxSoftReceivePath;
    }

    public JButton getPeugeotBoxSoftReceivePathRevertButton() {
        return peugeotBoxSoftReceivePathRevertButton;
    }

    public JButton getPeugeotBoxSoftReceivePathSelectButton() {
        return peugeotBoxSoftReceivePathSelectButton;
    }

    /**
     * Returns the Peugeot Speeder choice. Unlike the Opel one, it is enabled for the user.
     */
    public JComboBox<String> getPeugeotSpeeder() {
        return peugeotSpeeder;
    }

    public JComboBox<String> getPeugeotDeliveryNote() {
        return peugeotDeliveryNote;
    }

    public JComboBox<String> getPeugeotMasterData() {
        return peugeotMasterData;
    }

    /**
     * Returns the Peugeot DDC choice. Its item listener drives peugeotDDCHistory in the same way
     * as the Citroen pair.
     */
    public JComboBox<String> getPeugeotDDC() {
        return peugeotDDC;
    }

    /**
     * Returns the single brand-independent EDMS switch. It sits in the top section of panel7, not
     * in a tab, and shares its row with the hidden statusIcon6 placed in the 16 px column.
     */
    public JComboBox<String> getEdmsEnabled() {
        return edmsEnabled;
    }

    /**
     * Returns the Opel dealer number field. The Opel tab repeats the Citroen and Peugeot layout,
     * and its help labels still describe PSA Box Soft.
     */
    public JTextField getOpelDealerNumber() {
        return opelDealerNumber;
    }

    public JTextField getOpelHerstellerCode() {
        return opelHerstellerCode;
    }

    /**
     * Returns the Opel send folder field, held in panel21.
     */
    public JTextField getOpelBoxSoftSendPath() {
        return opelBoxSoftSendPath;
    }

    public JButton getOpelBoxSoftSendPathRevertButton() {
        return opelBoxSoftSendPathRevertButton;
    }

    public JButton getOpelBoxSoftSendPathSelectButton() {
        return opelBoxSoftSendPathSelectButton;
    }

    /**
     * Returns the Opel receive folder field, held in panel22.
     */
    public JTextField getOpelBoxSoftReceivePath() {
        return opelBoxSoftReceivePath;
    }

    public JButton getOpelBoxSoftReceivePathRevertButton() {
        return opelBoxSoftReceivePathRevertButton;
    }

    public JButton getOpelBoxSoftReceivePathSelectButton() {
        return opelBoxSoftReceivePathSelectButton;
    }

    /**
     * Returns the Opel Speeder choice. It is created disabled, so the user cannot change it,
     * although code holding this reference can still select an index and read it back.
     */
    public JComboBox<String> getOpelSpeeder() {
        return opelSpeeder;
    }

    /**
     * Returns the Opel delivery note choice. Like the Opel Speeder, it is disabled at creation,
     * while the other Opel choices stay enabled.
     */
    public JComboBox<String> getOpelDeliveryNote() {
        return opelDeliveryNote;
    }

    public JComboBox<String> getOpelMasterData() {
        return opelMasterData;
    }

    /**
     * Returns the Opel DDC choice, wired to opelDDCItemStateChanged.
     */
    public JComboBox<String> getOpelDDC() {
        return opelDDC;
    }
    

    /**
     * Returns the Citroen GeositeCode field, placed in row 2 of the Grundeinstellung panel between
     * the dealer number and the manufacturer code.
     */
    public JTextField getCitroenGeositeCode() {
        return citroenGeositeCode;
    }

    public JTextField getPeugeotGeositeCode() {
        return peugeotGeositeCode;
    }

    public JTextField getOpelGeositeCode() {
        return opelGeositeCode;
    }

    /**
     * Returns the Citroen history button. It starts disabled and afterwards follows the DDC choice
     * through citroenDDCItemStateChanged, so code that enables it directly is overridden on the
     * next DDC change.
     */
    public JButton getCitroenDDCHistory() {
        return citroenDDCHistory;
    }

    public JButton getPeugeotDDCHistory() {
        return peugeotDDCHistory;
    }

    public JButton getOpelDDCHistory() {
        return opelDDCHistory;
    }
    
    /**
     * Runs for every item event of citroenDDC. Swing sends two events for one user change,
     * DESELECTED for the old entry and SELECTED for the new one. Because the handler ignores the
     * event and reads the current index, both calls produce the same state. Example: switching
     * from Deaktiviert to Aktiviert gives index 1, so the button is enabled; switching back gives
     * index 0 and disables it again.
     */
    private void citroenDDCItemStateChanged(ItemEvent e) {
        // The check uses the model position, not the entry text. If an entry were inserted before
        // Aktiviert in the model, a different choice would enable the button.
        citroenDDCHistory.setEnabled(citroenDDC.getSelectedIndex() == 1);// "Aktiviert"
    }

    /**
     * Works like the Citroen handler but for the Peugeot pair: index 1 of peugeotDDC enables
     * peugeotDDCHistory, and any other index, including -1 for no selection, disables it.
     */
    private void peugeotDDCItemStateChanged(ItemEvent e) {
        peugeotDDCHistory.setEnabled(peugeotDDC.getSelectedIndex() == 1);// "Aktiviert"
    }

    /**
     * Works like the Citroen handler but for the Opel pair. It depends on opelDDC keeping
     * Aktiviert at index 1.
     */
    private void opelDDCItemStateChanged(ItemEvent e) {
        opelDDCHistory.setEnabled(opelDDC.getSelectedIndex() == 1);// "Aktiviert"
    }

    /**
     * Returns the Citroen vehicle order choice. Unlike Speeder and delivery note, it has no help
     * text row beneath it.
     */
    public JComboBox<String> getCitroenVehicleOrderStatus() {
        return citroenVehicleOrderStatus;
    }

    /**
     * Returns the Peugeot vehicle order choice, placed in row 6 of the Peugeot tab.
     */
    public JComboBox<String> getPeugeotVehicleOrderStatus() {
        return peugeotVehicleOrderStatus;
    }

    /**
     * Returns the Opel vehicle order choice. Unlike the Opel Speeder and delivery note choices, it
     * stays enabled.
     */
    public JComboBox<String> getOpelVehicleOrderStatus() {
        return opelVehicleOrderStatus;
    }

    /**
     * First creates every component, then configures and nests them block by block from the inside
     * out. Each inner panel is added to its parent only after it has been filled, and the method
     * ends by making panel7 the view of this scroll pane. Only the constructor calls it, so every
     * getter sees a fully built tree.
     */
    private void initComponents() {
        // All fields are created before any layout code. Later blocks can therefore reference any
        // component without depending on the order of the configuration blocks.
        panel7 = new JPanel();
        herstellerabhaengig = new JTabbedPane();
        citroenSettings = new JPanel();
        citroenGrundeinstellungen = new JPanel();
        label12 = new JLabel();
        citroenDealerNumber = new JTextField();
        label46 = new JLabel();
        label27 = new JLabel();
        citroenGeositeCode = new JTextField();
        label48 = new JLabel();
        label13 = new JLabel();
        citroenHerstellerCode = new JTextField();
        label47 = new JLabel();
        citroenPSABoxSoftEinstellungen = new JPanel();
        label28 = new JLabel();
        citroenBoxSoftPath = new JPanel();
        label29 = new JLabel();
        panel17 = new JPanel();
        citroenBoxSoftSendPath = new JTextField();
        citroenBoxSoftSendPathRevertButton = new JButton();
        citroenBoxSoftSendPathSelectButton = new JButton();
        label44 = new JLabel();
        label30 = new JLabel();
        label45 = new JLabel();
        panel18 = new JPanel();
        citroenBoxSoftReceivePath = new JTextField();
        citroenBoxSoftReceivePathRevertButton = new JButton();
        citroenBoxSoftReceivePathSelectButton = new JButton();
        label26 = new JLabel();
        citroenSpeeder = new JComboBox<>();
        label25 = new JLabel();
        label36 = new JLabel();
        citroenDeliveryNote = new JComboBox<>();
        label35 = new JLabel();
        label1 = new JLabel();
        citroenVehicleOrderStatus = new JComboBox<>();
        label51 = new JLabel();
        citroenMasterData = new JComboBox<>();
        label50 = new JLabel();
        label55 = new JLabel();
        citroenDDC = new JComboBox<>();
        citroenDDCHistory = new JButton();
        label54 = new JLabel();
        peugeotSettings = new JPanel();
        peugeotGrundeinstellungen = new JPanel();
        label14 = new JLabel();
        peugeotDealerNumber = new JTextField();
        label49 = new JLabel();
        label31 = new JLabel();
        peugeotGeositeCode = new JTextField();
        label52 = new JLabel();
        label15 = new JLabel();
        peugeotHerstellerCode = new JTextField();
        label53 = new JLabel();
        peugeotPSABoxSoftEinstellungen = new JPanel();
        label32 = new JLabel();
        peugeotBoxSoftPath = new JPanel();
        label33 = new JLabel();
        panel19 = new JPanel();
        peugeotBoxSoftSendPath = new JTextField();
        peugeotBoxSoftSendPathRevertButton = new JButton();
        peugeotBoxSoftSendPathSelectButton = new JButton();
        label56 = new JLabel();
        label34 = new JLabel();
        label57 = new JLabel();
        panel20 = new JPanel();
        peugeotBoxSoftReceivePath = new JTextField();
        peugeotBoxSoftReceivePathRevertButton = new JButton();
        peugeotBoxSoftReceivePathSelectButton = new JButton();
        label37 = new JLabel();
        peugeotSpeeder = new JComboBox<>();
        label38 = new JLabel();
        label39 = new JLabel();
        peugeotDeliveryNote = new JComboBox<>();
        label40 = new JLabel();
        label2 = new JLabel();
        peugeotVehicleOrderStatus = new JComboBox<>();
        label58 = new JLabel();
        peugeotMasterData = new JComboBox<>();
        label59 = new JLabel();
        label60 = new JLabel();
        peugeotDDC = new JComboBox<>();
        peugeotDDCHistory = new JButton();
        label61 = new JLabel();
        opelSettings = new JPanel();
        opelGrundeinstellungen = new JPanel();
        label16 = new JLabel();
        opelDealerNumber = new JTextField();
        label62 = new JLabel();
        label41 = new JLabel();
        opelGeositeCode = new JTextField();
        label63 = new JLabel();
        label17 = new JLabel();
        opelHerstellerCode = new JTextField();
        label64 = new JLabel();
        opelPSABoxSoftEinstellungen = new JPanel();
        label42 = new JLabel();
        opelBoxSoftPath = new JPanel();
        label43 = new JLabel();
        panel21 = new JPanel();
        opelBoxSoftSendPath = new JTextField();
        opelBoxSoftSendPathRevertButton = new JButton();
        opelBoxSoftSendPathSelectButton = new JButton();
        label65 = new JLabel();
        label66 = new JLabel();
        label67 = new JLabel();
        panel22 = new JPanel();
        opelBoxSoftReceivePath = new JTextField();
        opelBoxSoftReceivePathRevertButton = new JButton();
        opelBoxSoftReceivePathSelectButton = new JButton();
        label68 = new JLabel();
        opelSpeeder = new JComboBox<>();
        label69 = new JLabel();
        label70 = new JLabel();
        opelDeliveryNote = new JComboBox<>();
        label71 = new JLabel();
        label3 = new JLabel();
        opelVehicleOrderStatus = new JComboBox<>();
        label72 = new JLabel();
        opelMasterData = new JComboBox<>();
        label73 = new JLabel();
        label74 = new JLabel();
        opelDDC = new JComboBox<>();
        opelDDCHistory = new JButton();
        label75 = new JLabel();
        // The EDMS section is created last, but the layout constraints place it above the tabbed
        // pane.
        herstellerunabhaeng = new JPanel();
        label8 = new JLabel();
        label9 = new JLabel();
        statusIcon6 = new JLabel();
        edmsEnabled = new JComboBox<>();

        //======== panel7 ========
        {
            // Adds a 10 px empty margin on all four sides around the whole form.
            panel7.setBorder(new EmptyBorder(10, 10, 10, 10));
            // Sets one column fixed at 675 px and two rows sized to their preferred heights. The
            // EDMS section goes into row 0 and the tabbed pane into row 1, whatever order the
            // blocks below build them in, and the 10 px gaps set next separate the two sections.
            panel7.setLayout(new TableLayout(new double[][] {
                {675},
                {TableLayout.PREFERRED, TableLayout.PREFERRED}}));
            ((TableLayout)panel7.getLayout()).setHGap(10);
            ((TableLayout)panel7.getLayout()).setVGap(10);

            //======== herstellerabhaengig ========
            {
                // A titled border with 5 px inner padding frames the tabbed pane. The
                // CompoundBorder draws the title outside and the empty padding inside.
                herstellerabhaengig.setBorder(new CompoundBorder(
                    new TitledBorder("Markenbezogene Schnittstellen"),
                    new EmptyBorder(5, 5, 5, 5)));

                //======== citroenSettings ========
                {
                    // Gives each brand tab a 10 px inner margin. The same value appears in all
                    // three tabs.
                    citroenSettings.setBorder(new EmptyBorder(10, 10, 10, 10));
                    // Defines three columns: a fixed 150 px label column, where the ! makes
                    // minimum, preferred and maximum equal; a fixed 16 px column; and a 400 px
                    // column that grows and left-aligns its content. The row string defines eleven
                    // rows, numbered 0 to 10. A 0 between two rows removes the gap, so each choice
                    // and its help text below it stay together.
                    citroenSettings.setLayout(new MigLayout(
                        "hidemode 3,gap 10 10",
                        // columns
                        "[150px!,label]" +
                        "[16px!,fill]" +
                        "[400px,grow,left]",
                        // rows
                        "[]" +
                        "[shrink 0,fill]" +
                        "[]0[]" +
                        "[]0[]" +
                        "[]" +
                        "[]" +
                        "[]" +
                        "[]" +
                        "[]"));

                    //======== citroenGrundeinstellungen ========
                    {
                        // A titled border with 5 px padding groups the three basic identifiers of
                        // this brand.
                        citroenGrundeinstellungen.setBorder(new CompoundBorder(
                            new TitledBorder("Grundeinstellung"),
                            new EmptyBorder(5, 5, 5, 5)));
                        // Sets six rows forming three field and description pairs: 0-1, 2-3 and
                        // 4-5. A 0 gap inside each pair keeps the help text directly under its
                        // field, while the default 10 px gap separates the pairs. Column 1
                        // receives no component in this panel.
                        citroenGrundeinstellungen.setLayout(new MigLayout(
                            "hidemode 3,gap 10 10",
                            // columns
                            "[150px!,label]" +
                            "[16px!,fill]" +
                            "[400px,grow,left]",
                            // rows
                            "[shrink 0,fill]0" +
                            "[]" +
                            "[]0[]" +
                            "[]0[]"));

                        //---- label12 ----
                        label12.setText("H\u00e4ndlernummer");
                        // MigLayout cell constraints read column then row, so this puts the
                        // caption in column 0, row 0.
                        citroenGrundeinstellungen.add(label12, "cell 0 0");

                        //---- citroenDealerNumber ----
                        citroenDealerNumber.setColumns(20);
                        // setColumns(20) gives the field a preferred width of about 20 characters.
                        // It does not limit how many characters can be entered.
                        citroenGrundeinstellungen.add(citroenDealerNumber, "cell 2 0");

                        //---- label46 ----
                        label46.setText("<html>Die H\u00e4ndlernummer wird f\u00fcr die verschiedenen Schnittstellen ben\u00f6tigt und ist maximal 20-stellig alphanumerisch. Sie ist auch manchmal als <b>RRDI-Code</b> bekannt</html>");
                        // Derives a font one point smaller than the label's default for the help
                        // text; for example, 12 pt becomes 11 pt. Every help label under a field
                        // repeats this pattern.
                        label46.setFont(label46.getFont().deriveFont(label46.getFont().getSize() - 1f));
                        // Puts the help text in row 1, directly under the field because of the 0
                        // row gap. grow lets the label fill its cell both ways.
                        citroenGrundeinstellungen.add(label46, "cell 2 1,grow");

                        //---- label27 ----
                        label27.setText("GeositeCode");
                        citroenGrundeinstellungen.add(label27, "cell 0 2");

                        //---- citroenGeositeCode ----
                        citroenGeositeCode.setColumns(20);
                        // Puts the GeositeCode field in column 2, row 2, starting the second field
                        // and description pair.
                        citroenGrundeinstellungen.add(citroenGeositeCode, "cell 2 2");

                        //---- label48 ----
                        label48.setText("<html>Der GeositeCode wird f\u00fcr manche Schnittstellen ben\u00f6tigt und ist maximal 20-stellig alphanumerisch.</html>");
                        label48.setFont(label48.getFont().deriveFont(label48.getFont().getSize() - 1f));
                        // Puts the GeositeCode help text in row 3 of the Grundeinstellung panel.
                        citroenGrundeinstellungen.add(label48, "cell 2 3,grow");

                        //---- label13 ----
                        label13.setText("Herstellercode");
                        citroenGrundeinstellungen.add(label13, "cell 0 4");

                        //---- citroenHerstellerCode ----
                        citroenHerstellerCode.setColumns(2);
                        // Puts the two-column manufacturer code field in row 4. The help text in
                        // row 5 describes it as the code in the DMS for this brand.
                        citroenGrundeinstellungen.add(citroenHerstellerCode, "cell 2 4");

                        //---- label47 ----
                        label47.setText("<html>Herstellercode im DMS f\u00fcr diese Marke</html>");
                        label47.setFont(label47.getFont().deriveFont(label47.getFont().getSize() - 1f));
                        citroenGrundeinstellungen.add(label47, "cell 2 5,grow");
                    }
                    // Places the sub panel at column 0, row 0, spanning three columns and one row.
                    // growx stretches it across the tab width.
                    citroenSettings.add(citroenGrundeinstellungen, "cell 0 0 3 1,growx");

                    //======== citroenPSABoxSoftEinstellungen ========
                    {
                        // A second titled sub panel groups the PSA Box Soft explanation and the
                        // two folder rows.
                        citroenPSABoxSoftEinstellungen.setBorder(new CompoundBorder(
                            new TitledBorder("PSA Box Soft"),
                            new EmptyBorder(5, 5, 5, 5)));
                        // Sets a single fill column with two rows: the explanation text in row 0
                        // and the folder path panel in row 1. shrink 0 keeps the explanation row
                        // from being squeezed below its preferred height.
                        citroenPSABoxSoftEinstellungen.setLayout(new MigLayout(
                            "hidemode 3,gap 10 10",
                            // columns
                            "[fill]",
                            // rows
                            "[shrink 0,fill]" +
                            "[]"));

                        //---- label28 ----
                        label28.setText("<html>Die PSABox Soft kommuniziert selbstst\u00e4ndig mit PSA und l\u00e4dt bzw versendet die Dateien selbstst\u00e4ndig zum Konzern. Aus unserer Sicht m\u00fcssen wir nur die f\u00fcr uns relevanten Dateien aus dem Empfangsordner ziehen und Dateien die f\u00fcr PSA bestimmt sind in den Sendeornder legen.</html>");
                        // The long HTML explanation occupies row 0. Its text is shown as written,
                        // including its spelling.
                        citroenPSABoxSoftEinstellungen.add(label28, "cell 0 0");

                        //======== citroenBoxSoftPath ========
                        {
                            // Column 0 here has no fixed width, unlike the tab's 150 px label
                            // column, so Sendeordner and Empfangsordner align only with each
                            // other. Four rows in two tight pairs hold a path row followed by its
                            // description.
                            citroenBoxSoftPath.setLayout(new MigLayout(
                                "hidemode 3,gap 10 10",
                                // columns
                                "[]" +
                                "[16px!,fill]" +
                                "[400px,grow,left]",
                                // rows
                                "[shrink 0]0" +
                                "[shrink 0]" +
                                "[]0" +
                                "[]0"));

                            //---- label29 ----
                            label29.setText("Sendeordner");
                            // The Sendeordner caption goes in row 0, next to the send path panel
                            // in column 2.
                            citroenBoxSoftPath.add(label29, "cell 0 0");

                            //======== panel17 ========
                            {
                                // Sets up three columns: the path field takes all remaining width
                                // (FILL), and the two buttons keep their preferred widths; there
                                // is one FILL row. Example: if the panel is 400 px wide and each
                                // button prefers 26 px, the field gets 400 - 26 - 26 - 2*10 = 328
                                // px.
                                panel17.setLayout(new TableLayout(new double[][] {
                                    {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                                    {TableLayout.FILL}}));
                                ((TableLayout)panel17.getLayout()).setHGap(10);

                                //---- citroenBoxSoftSendPath ----
                                citroenBoxSoftSendPath.setEditable(false);
                                // The constraint arguments are first column, first row, last
                                // column, last row, then horizontal and vertical alignment. The
                                // field occupies only column 0 and fills that cell in both
                                // directions.
                                panel17.add(citroenBoxSoftSendPath, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- citroenBoxSoftSendPathRevertButton ----
                                citroenBoxSoftSendPathRevertButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/undo.png")));
                                // The icon set just above is loaded with getResource using an
                                // absolute path from the classpath root. A missing resource
                                // returns null, and ImageIcon then throws a NullPointerException,
                                // which aborts construction of the whole panel.
                                citroenBoxSoftSendPathRevertButton.setToolTipText("Verzeichnis leeren");
                                // The revert button goes in column 1, between the field and the
                                // select button.
                                panel17.add(citroenBoxSoftSendPathRevertButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- citroenBoxSoftSendPathSelectButton ----
                                citroenBoxSoftSendPathSelectButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/folder_open.png")));
                                // The tooltip is the only text on this button; it shows just the
                                // folder_open icon.
                                citroenBoxSoftSendPathSelectButton.setToolTipText("Verzeichnis ausw\u00e4hlen");
                                // The select button takes column 2, the rightmost cell of the path
                                // row.
                                panel17.add(citroenBoxSoftSendPathSelectButton, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
                            }
                            // growx stretches the path panel to the width of the growing column 2.
                            citroenBoxSoftPath.add(panel17, "cell 2 0,growx");

                            //---- label44 ----
                            label44.setText("<html>Der vollst\u00e4ndige absolute Pfad zum Sende-Ordner der \"PSABox Soft\" f\u00fcr diesen Mandanten und Hersteller</html>");
                            label44.setFont(label44.getFont().deriveFont(label44.getFont().getSize() - 1f));
                            // The send folder description sits in row 1, with a 0 gap below the
                            // send path row.
                            citroenBoxSoftPath.add(label44, "cell 2 1,grow");

                            //---- label30 ----
                            label30.setText("Empfangsordner");
                            // The Empfangsordner caption starts the second pair at row 2.
                            citroenBoxSoftPath.add(label30, "cell 0 2");

                            //---- label45 ----
                            label45.setText("<html>Der vollst\u00e4ndige absolute Pfad zum Empfangs-Ordner der \"PSABox Soft\" f\u00fcr diesen Mandanten und Hersteller</html>");
                            label45.setFont(label45.getFont().deriveFont(label45.getFont().getSize() - 1f));
                            // label45 is added before panel18, but MigLayout positions components
                            // by their cell constraint, not by the order in which they are added.
                            // The description therefore still lands under the receive path in row
                            // 3.
                            citroenBoxSoftPath.add(label45, "cell 2 3,grow");

                            //======== panel18 ========
                            {
                                // Uses the same three-column arrangement as panel17: a FILL path
                                // field followed by two preferred-width buttons, 10 px apart.
                                panel18.setLayout(new TableLayout(new double[][] {
                                    {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                                    {TableLayout.FILL}}));
                                ((TableLayout)panel18.getLayout()).setHGap(10);

                                //---- citroenBoxSoftReceivePath ----
                                citroenBoxSoftReceivePath.setEditable(false);
                                // The receive path is non-editable and fills column 0 of panel18.
                                panel18.add(citroenBoxSoftReceivePath, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- citroenBoxSoftReceivePathRevertButton ----
                                citroenBoxSoftReceivePathRevertButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/undo.png")));
                                citroenBoxSoftReceivePathRevertButton.setToolTipText("Verzeichnis leeren");
                                // This revert button has the same icon and tooltip as the send
                                // folder one, in column 1 of panel18.
                                panel18.add(citroenBoxSoftReceivePathRevertButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- citroenBoxSoftReceivePathSelectButton ----
                                citroenBoxSoftReceivePathSelectButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/folder_open.png")));
                                citroenBoxSoftReceivePathSelectButton.setToolTipText("Verzeichnis ausw\u00e4hlen");
                                // The receive folder select button takes column 2 of panel18.
                                panel18.add(citroenBoxSoftReceivePathSelectButton, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
                            }
                            // Puts the receive row in row 2 of the path panel, above its
                            // description in row 3.
                            citroenBoxSoftPath.add(panel18, "cell 2 2,growx");
                        }
                        // The finished path panel goes into row 1, below the PSA Box Soft
                        // explanation.
                        citroenPSABoxSoftEinstellungen.add(citroenBoxSoftPath, "cell 0 1");
                    }
                    // Row 1 of the tab, spanning all three columns, holds the PSA Box Soft group
                    // directly below Grundeinstellung.
                    citroenSettings.add(citroenPSABoxSoftEinstellungen, "cell 0 1 3 1,growx");

                    //---- label26 ----
                    label26.setText("Speeder");
                    // The Speeder caption starts the first choice row, row 2 of the tab.
                    citroenSettings.add(label26, "cell 0 2");

                    //---- citroenSpeeder ----
                    citroenSpeeder.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    // Both entries are given in order, so the model starts with index 0,
                    // Deaktiviert, selected.
                    citroenSettings.add(citroenSpeeder, "cell 2 2");

                    //---- label25 ----
                    label25.setText("<html><body>Kommunikation via PSA Box Soft</body></html>");
                    // The Speeder help text goes in row 3, joined to row 2 by a 0 gap.
                    citroenSettings.add(label25, "cell 2 3 3 1");

                    //---- label36 ----
                    label36.setText("Lieferscheine");
                    // The Lieferscheine caption goes in row 4, the second tight pair of the tab.
                    citroenSettings.add(label36, "cell 0 4");

                    //---- citroenDeliveryNote ----
                    citroenDeliveryNote.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    // The delivery note choice uses the same two-entry model order as every other
                    // on/off choice.
                    citroenSettings.add(citroenDeliveryNote, "cell 2 4");

                    //---- label35 ----
                    label35.setText("<html><body>Kommunikation via PSA Box Soft</body></html>");
                    // Row 5 holds the delivery note help text.
                    citroenSettings.add(label35, "cell 2 5 3 1");

                    //---- label1 ----
                    label1.setText("Fahrzeug-Bestellungen");
                    // Row 6 holds the vehicle order caption; this choice has no description row.
                    citroenSettings.add(label1, "cell 0 6");

                    //---- citroenVehicleOrderStatus ----
                    citroenVehicleOrderStatus.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    // The vehicle order choice is placed in column 2, row 6.
                    citroenSettings.add(citroenVehicleOrderStatus, "cell 2 6");

                    //---- label51 ----
                    label51.setText("Datenaustausch");
                    // Row 7 holds the data exchange caption.
                    citroenSettings.add(label51, "cell 0 7");

                    //---- citroenMasterData ----
                    citroenMasterData.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    // The data exchange choice goes in row 7, followed by its two-line help text
                    // in row 8 with the default gap.
                    citroenSettings.add(citroenMasterData, "cell 2 7");

                    //---- label50 ----
                    label50.setText("<html><body>Datenaustausch f\u00fcr Teile und Arbeitswerte<br>Kommunikation via PSA Box Soft</body></html>");
                    // The help text uses HTML line breaks to show the data scope and the transport
                    // on separate lines.
                    citroenSettings.add(label50, "cell 2 8");

                    //---- label55 ----
                    label55.setText("DDC");
                    // Row 9 holds the DDC caption.
                    citroenSettings.add(label55, "cell 0 9");

                    //---- citroenDDC ----
                    citroenDDC.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    // The listener is added after setModel, so the initial selection of index 0
                    // never reaches it. The explicit setEnabled(false) below gives the history
                    // button the state that matches Deaktiviert.
                    citroenDDC.addItemListener(e -> citroenDDCItemStateChanged(e));
                    // The DDC choice and its history button both use cell 2 9. MigLayout lays out
                    // components that share a cell side by side, so the button appears to the
                    // right of the combo box.
                    citroenSettings.add(citroenDDC, "cell 2 9");

                    //---- citroenDDCHistory ----
                    citroenDDCHistory.setText("Historienmeldung\u00b9");
                    // Starts disabled to match the initial Deaktiviert selection; afterwards only
                    // citroenDDCItemStateChanged changes this state inside this class.
                    citroenDDCHistory.setEnabled(false);
                    citroenSettings.add(citroenDDCHistory, "cell 2 9");

                    //---- label54 ----
                    label54.setText("<html><body>Schnittstelle \"Dealer Data Consolidation\" (DDC) zur \u00dcbertragung von Rechnungen und Kundendaten.<br>Kommunikation via PSA Box Soft und ben\u00f6tigt alle Angaben aus den Grundeinstellungen<br/>\n\u00b9) Die Historienmeldung wird f\u00fcr das Onboaring ben\u00f6tigt, oder nach Absprache mit PSA</body></html>");
                    // The DDC help text in row 10 explains the footnote marker shown on the
                    // history button text.
                    citroenSettings.add(label54, "cell 2 10");
                }
                // addTab appends, so Citroen becomes tab index 0, with Peugeot and Opel following
                // as 1 and 2.
                herstellerabhaengig.addTab("Citroen", citroenSettings);

                //======== peugeotSettings ========
                {
                    // The Peugeot tab repeats the Citroen tab field for field. Its components
                    // differ only in name and in the inner path panels, panel19 and panel20.
                    peugeotSettings.setBorder(new EmptyBorder(10, 10, 10, 10));
                    // Uses the same column and row constraints as citroenSettings. The three tabs
                    // keep matching layouts only as long as these strings are changed together.
                    peugeotSettings.setLayout(new MigLayout(
                        "hidemode 3,gap 10 10",
                        // columns
                        "[150px!,label]" +
                        "[16px!,fill]" +
                        "[400px,grow,left]",
                        // rows
                        "[]" +
                        "[shrink 0,fill]" +
                        "[]0[]" +
                        "[]0[]" +
                        "[]" +
                        "[]" +
                        "[]" +
                        "[]" +
                        "[]"));

                    //======== peugeotGrundeinstellungen ========
                    {
                        // The Peugeot Grundeinstellung panel uses the same border, rows and cells
                        // as the Citroen one.
                        peugeotGrundeinstellungen.setBorder(new CompoundBorder(
                            new TitledBorder("Grundeinstellung"),
                            new EmptyBorder(5, 5, 5, 5)));
                        peugeotGrundeinstellungen.setLayout(new MigLayout(
                            "hidemode 3,gap 10 10",
                            // columns
                            "[150px!,label]" +
                            "[16px!,fill]" +
                            "[400px,grow,left]",
                            // rows
                            "[shrink 0,fill]0" +
                            "[]" +
                            "[]0[]" +
                            "[]0[]"));

                        //---- label14 ----
                        label14.setText("H\u00e4ndlernummer");
                        peugeotGrundeinstellungen.add(label14, "cell 0 0");

                        //---- peugeotDealerNumber ----
                        peugeotDealerNumber.setColumns(20);
                        peugeotGrundeinstellungen.add(peugeotDealerNumber, "cell 2 0");

                        //---- label49 ----
                        label49.setText("<html>Die H\u00e4ndlernummer wird f\u00fcr die verschiedenen Schnittstellen ben\u00f6tigt und ist maximal 20-stellig alphanumerisch. Sie ist auch manchmal als <b>RRDI-Code</b> bekannt</html>");
                        label49.setFont(label49.getFont().deriveFont(label49.getFont().getSize() - 1f));
                        peugeotGrundeinstellungen.add(label49, "cell 2 1,grow");

                        //---- label31 ----
                        label31.setText("GeositeCode");
                        peugeotGrundeinstellungen.add(label31, "cell 0 2");

                        //---- peugeotGeositeCode ----
                        peugeotGeositeCode.setColumns(20);
                        peugeotGrundeinstellungen.add(peugeotGeositeCode, "cell 2 2");

                        //---- label52 ----
                        label52.setText("<html>Der GeositeCode wird f\u00fcr manche Schnittstellen ben\u00f6tigt und ist maximal 20-stellig alphanumerisch.</html>");
                        label52.setFont(label52.getFont().deriveFont(label52.getFont().getSize() - 1f));
                        peugeotGrundeinstellungen.add(label52, "cell 2 3,grow");

                        //---- label15 ----
                        label15.setText("Herstellercode");
                        peugeotGrundeinstellungen.add(label15, "cell 0 4");

                        //---- peugeotHerstellerCode ----
                        peugeotHerstellerCode.setColumns(2);
                        peugeotGrundeinstellungen.add(peugeotHerstellerCode, "cell 2 4");

                        //---- label53 ----
                        label53.setText("<html>Herstellercode im DMS f\u00fcr diese Marke</html>");
                        label53.setFont(label53.getFont().deriveFont(label53.getFont().getSize() - 1f));
                        peugeotGrundeinstellungen.add(label53, "cell 2 5,grow");
                    }
                    // The Peugeot Grundeinstellung panel spans the top row of the tab.
                    peugeotSettings.add(peugeotGrundeinstellungen, "cell 0 0 3 1,growx");

                    //======== peugeotPSABoxSoftEinstellungen ========
                    {
                        peugeotPSABoxSoftEinstellungen.setBorder(new CompoundBorder(
                            new TitledBorder("PSA Box Soft"),
                            new EmptyBorder(5, 5, 5, 5)));
                        peugeotPSABoxSoftEinstellungen.setLayout(new MigLayout(
                            "hidemode 3,gap 10 10",
                            // columns
                            "[fill]",
                            // rows
                            "[shrink 0,fill]" +
                            "[]"));

                        //---- label32 ----
                        label32.setText("<html>Die PSABox Soft kommuniziert selbstst\u00e4ndig mit PSA und l\u00e4dt bzw versendet die Dateien selbstst\u00e4ndig zum Konzern. Aus unserer Sicht m\u00fcssen wir nur die f\u00fcr uns relevanten Dateien aus dem Empfangsordner ziehen und Dateien die f\u00fcr PSA bestimmt sind in den Sendeornder legen.</html>");
                        peugeotPSABoxSoftEinstellungen.add(label32, "cell 0 0");

                        //======== peugeotBoxSoftPath ========
                        {
                            peugeotBoxSoftPath.setLayout(new MigLayout(
                                "hidemode 3,gap 10 10",
                                // columns
                                "[]" +
                                "[16px!,fill]" +
                                "[400px,grow,left]",
                                // rows
                                "[shrink 0]0" +
                                "[shrink 0]" +
                                "[]0" +
                                "[]0"));

                            //---- label33 ----
                            label33.setText("Sendeordner");
                            peugeotBoxSoftPath.add(label33, "cell 0 0");

                            //======== panel19 ========
                            {
                                // panel19 holds the Peugeot send path field and its two buttons,
                                // arranged with FILL, PREFERRED, PREFERRED.
                                panel19.setLayout(new TableLayout(new double[][] {
                                    {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                                    {TableLayout.FILL}}));
                                ((TableLayout)panel19.getLayout()).setHGap(10);

                                //---- peugeotBoxSoftSendPath ----
                                peugeotBoxSoftSendPath.setEditable(false);
                                panel19.add(peugeotBoxSoftSendPath, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- peugeotBoxSoftSendPathRevertButton ----
                                peugeotBoxSoftSendPathRevertButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/undo.png")));
                                peugeotBoxSoftSendPathRevertButton.setToolTipText("Verzeichnis leeren");
                                panel19.add(peugeotBoxSoftSendPathRevertButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- peugeotBoxSoftSendPathSelectButton ----
                                peugeotBoxSoftSendPathSelectButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/folder_open.png")));
                                peugeotBoxSoftSendPathSelectButton.setToolTipText("Verzeichnis ausw\u00e4hlen");
                                panel19.add(peugeotBoxSoftSendPathSelectButton, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
                            }
                            peugeotBoxSoftPath.add(panel19, "cell 2 0,growx");

                            //---- label56 ----
                            label56.setText("<html>Der vollst\u00e4ndige absolute Pfad zum Sende-Ordner der \"PSABox Soft\" f\u00fcr diesen Mandanten und Hersteller</html>");
                            label56.setFont(label56.getFont().deriveFont(label56.getFont().getSize() - 1f));
                            peugeotBoxSoftPath.add(label56, "cell 2 1,grow");

                            //---- label34 ----
                            label34.setText("Empfangsordner");
                            peugeotBoxSoftPath.add(label34, "cell 0 2");

                            //---- label57 ----
                            label57.setText("<html>Der vollst\u00e4ndige absolute Pfad zum Empfangs-Ordner der \"PSABox Soft\" f\u00fcr diesen Mandanten und Hersteller</html>");
                            label57.setFont(label57.getFont().deriveFont(label57.getFont().getSize() - 1f));
                            peugeotBoxSoftPath.add(label57, "cell 2 3,grow");

                            //======== panel20 ========
                            {
                                // panel20 holds the Peugeot receive path row and has the same
                                // column rules as panel19.
                                panel20.setLayout(new TableLayout(new double[][] {
                                    {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                                    {TableLayout.FILL}}));
                                ((TableLayout)panel20.getLayout()).setHGap(10);

                                //---- peugeotBoxSoftReceivePath ----
                                peugeotBoxSoftReceivePath.setEditable(false);
                                panel20.add(peugeotBoxSoftReceivePath, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- peugeotBoxSoftReceivePathRevertButton ----
                                peugeotBoxSoftReceivePathRevertButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/undo.png")));
                                peugeotBoxSoftReceivePathRevertButton.setToolTipText("Verzeichnis leeren");
                                panel20.add(peugeotBoxSoftReceivePathRevertButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- peugeotBoxSoftReceivePathSelectButton ----
                                peugeotBoxSoftReceivePathSelectButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/folder_open.png")));
                                peugeotBoxSoftReceivePathSelectButton.setToolTipText("Verzeichnis ausw\u00e4hlen");
                                panel20.add(peugeotBoxSoftReceivePathSelectButton, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
                            }
                            peugeotBoxSoftPath.add(panel20, "cell 2 2,growx");
                        }
                        peugeotPSABoxSoftEinstellungen.add(peugeotBoxSoftPath, "cell 0 1");
                    }
                    // The Peugeot PSA Box Soft group goes in row 1, spanning the three columns.
                    peugeotSettings.add(peugeotPSABoxSoftEinstellungen, "cell 0 1 3 1,growx");

                    //---- label37 ----
                    label37.setText("Speeder");
                    peugeotSettings.add(label37, "cell 0 2");

                    //---- peugeotSpeeder ----
                    peugeotSpeeder.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    peugeotSettings.add(peugeotSpeeder, "cell 2 2");

                    //---- label38 ----
                    label38.setText("<html><body>Kommunikation via PSA Box Soft</body></html>");
                    peugeotSettings.add(label38, "cell 2 3 3 1");

                    //---- label39 ----
                    label39.setText("Lieferscheine");
                    peugeotSettings.add(label39, "cell 0 4");

                    //---- peugeotDeliveryNote ----
                    peugeotDeliveryNote.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    peugeotSettings.add(peugeotDeliveryNote, "cell 2 4");

                    //---- label40 ----
                    label40.setText("<html><body>Kommunikation via PSA Box Soft</body></html>");
                    peugeotSettings.add(label40, "cell 2 5 3 1");

                    //---- label2 ----
                    label2.setText("Fahrzeug-Bestellungen");
                    peugeotSettings.add(label2, "cell 0 6");

                    //---- peugeotVehicleOrderStatus ----
                    peugeotVehicleOrderStatus.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    peugeotSettings.add(peugeotVehicleOrderStatus, "cell 2 6");

                    //---- label58 ----
                    label58.setText("Datenaustausch");
                    peugeotSettings.add(label58, "cell 0 7");

                    //---- peugeotMasterData ----
                    peugeotMasterData.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    peugeotSettings.add(peugeotMasterData, "cell 2 7");

                    //---- label59 ----
                    label59.setText("<html><body>Datenaustausch f\u00fcr Teile und Arbeitswerte<br>Kommunikation via PSA Box Soft</body></html>");
                    peugeotSettings.add(label59, "cell 2 8");

                    //---- label60 ----
                    label60.setText("DDC");
                    peugeotSettings.add(label60, "cell 0 9");

                    //---- peugeotDDC ----
                    peugeotDDC.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    // Routes item events of peugeotDDC to its handler, which reads the selected
                    // index and enables the Peugeot history button only at index 1.
                    peugeotDDC.addItemListener(e -> peugeotDDCItemStateChanged(e));
                    peugeotSettings.add(peugeotDDC, "cell 2 9");

                    //---- peugeotDDCHistory ----
                    peugeotDDCHistory.setText("Historienmeldung\u00b9");
                    // The Peugeot history button starts disabled, consistent with Deaktiviert at
                    // index 0.
                    peugeotDDCHistory.setEnabled(false);
                    // It shares cell 2 9 with peugeotDDC, so it sits to the right of the choice.
                    peugeotSettings.add(peugeotDDCHistory, "cell 2 9");

                    //---- label61 ----
                    label61.setText("<html><body>Schnittstelle \"Dealer Data Consolidation\" (DDC) zur \u00dcbertragung von Rechnungen und Kundendaten.<br>Kommunikation via PSA Box Soft und ben\u00f6tigt alle Angaben aus den Grundeinstellungen<br/> \u00b9) Die Historienmeldung wird f\u00fcr das Onboaring ben\u00f6tigt, oder nach Absprache mit PSA</body></html>");
                    peugeotSettings.add(label61, "cell 2 10");
                }
                // Peugeot is added as tab index 1.
                herstellerabhaengig.addTab("Peugeot", peugeotSettings);

                //======== opelSettings ========
                {
                    // The Opel tab has the same structure; its path rows use panel21 and panel22.
                    opelSettings.setBorder(new EmptyBorder(10, 10, 10, 10));
                    opelSettings.setLayout(new MigLayout(
                        "hidemode 3,gap 10 10",
                        // columns
                        "[150px!,label]" +
                        "[16px!,fill]" +
                        "[400px,grow,left]",
                        // rows
                        "[]" +
                        "[shrink 0,fill]" +
                        "[]0[]" +
                        "[]0[]" +
                        "[]" +
                        "[]" +
                        "[]" +
                        "[]" +
                        "[]"));

                    //======== opelGrundeinstellungen ========
                    {
                        opelGrundeinstellungen.setBorder(new CompoundBorder(
                            new TitledBorder("Grundeinstellung"),
                            new EmptyBorder(5, 5, 5, 5)));
                        opelGrundeinstellungen.setLayout(new MigLayout(
                            "hidemode 3,gap 10 10",
                            // columns
                            "[150px!,label]" +
                            "[16px!,fill]" +
                            "[400px,grow,left]",
                            // rows
                            "[shrink 0,fill]0" +
                            "[]" +
                            "[]0[]" +
                            "[]0[]"));

                        //---- label16 ----
                        label16.setText("H\u00e4ndlernummer");
                        opelGrundeinstellungen.add(label16, "cell 0 0");

                        //---- opelDealerNumber ----
                        opelDealerNumber.setColumns(20);
                        opelGrundeinstellungen.add(opelDealerNumber, "cell 2 0");

                        //---- label62 ----
                        label62.setText("<html>Die H\u00e4ndlernummer wird f\u00fcr die verschiedenen Schnittstellen ben\u00f6tigt und ist maximal 20-stellig alphanumerisch. Sie ist auch manchmal als <b>RRDI-Code</b> bekannt</html>");
                        label62.setFont(label62.getFont().deriveFont(label62.getFont().getSize() - 1f));
                        opelGrundeinstellungen.add(label62, "cell 2 1,grow");

                        //---- label41 ----
                        label41.setText("GeositeCode");
                        opelGrundeinstellungen.add(label41, "cell 0 2");

                        //---- opelGeositeCode ----
                        opelGeositeCode.setColumns(20);
                        opelGrundeinstellungen.add(opelGeositeCode, "cell 2 2");

                        //---- label63 ----
                        label63.setText("<html>Der GeositeCode wird f\u00fcr manche Schnittstellen ben\u00f6tigt und ist maximal 20-stellig alphanumerisch.</html>");
                        label63.setFont(label63.getFont().deriveFont(label63.getFont().getSize() - 1f));
                        opelGrundeinstellungen.add(label63, "cell 2 3,grow");

                        //---- label17 ----
                        label17.setText("Herstellercode");
                        opelGrundeinstellungen.add(label17, "cell 0 4");

                        //---- opelHerstellerCode ----
                        opelHerstellerCode.setColumns(2);
                        opelGrundeinstellungen.add(opelHerstellerCode, "cell 2 4");

                        //---- label64 ----
                        label64.setText("<html>Herstellercode im DMS f\u00fcr diese Marke</html>");
                        label64.setFont(label64.getFont().deriveFont(label64.getFont().getSize() - 1f));
                        opelGrundeinstellungen.add(label64, "cell 2 5,grow");
                    }
                    opelSettings.add(opelGrundeinstellungen, "cell 0 0 3 1,growx");

                    //======== opelPSABoxSoftEinstellungen ========
                    {
                        opelPSABoxSoftEinstellungen.setBorder(new CompoundBorder(
                            new TitledBorder("PSA Box Soft"),
                            new EmptyBorder(5, 5, 5, 5)));
                        opelPSABoxSoftEinstellungen.setLayout(new MigLayout(
                            "hidemode 3,gap 10 10",
                            // columns
                            "[fill]",
                            // rows
                            "[shrink 0,fill]" +
                            "[]"));

                        //---- label42 ----
                        label42.setText("<html>Die PSABox Soft kommuniziert selbstst\u00e4ndig mit PSA und l\u00e4dt bzw versendet die Dateien selbstst\u00e4ndig zum Konzern. Aus unserer Sicht m\u00fcssen wir nur die f\u00fcr uns relevanten Dateien aus dem Empfangsordner ziehen und Dateien die f\u00fcr PSA bestimmt sind in den Sendeornder legen.</html>");
                        opelPSABoxSoftEinstellungen.add(label42, "cell 0 0");

                        //======== opelBoxSoftPath ========
                        {
                            opelBoxSoftPath.setLayout(new MigLayout(
                                "hidemode 3,gap 10 10",
                                // columns
                                "[]" +
                                "[16px!,fill]" +
                                "[400px,grow,left]",
                                // rows
                                "[shrink 0]0" +
                                "[shrink 0]" +
                                "[]0" +
                                "[]0"));

                            //---- label43 ----
                            label43.setText("Sendeordner");
                            opelBoxSoftPath.add(label43, "cell 0 0");

                            //======== panel21 ========
                            {
                                // panel21 holds the Opel send path row, with the path field taking
                                // the space the buttons and gaps leave.
                                panel21.setLayout(new TableLayout(new double[][] {
                                    {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                                    {TableLayout.FILL}}));
                                ((TableLayout)panel21.getLayout()).setHGap(10);

                                //---- opelBoxSoftSendPath ----
                                opelBoxSoftSendPath.setEditable(false);
                                panel21.add(opelBoxSoftSendPath, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- opelBoxSoftSendPathRevertButton ----
                                opelBoxSoftSendPathRevertButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/undo.png")));
                                opelBoxSoftSendPathRevertButton.setToolTipText("Verzeichnis leeren");
                                panel21.add(opelBoxSoftSendPathRevertButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- opelBoxSoftSendPathSelectButton ----
                                opelBoxSoftSendPathSelectButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/folder_open.png")));
                                opelBoxSoftSendPathSelectButton.setToolTipText("Verzeichnis ausw\u00e4hlen");
                                panel21.add(opelBoxSoftSendPathSelectButton, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
                            }
                            opelBoxSoftPath.add(panel21, "cell 2 0,growx");

                            //---- label65 ----
                            label65.setText("<html>Der vollst\u00e4ndige absolute Pfad zum Sende-Ordner der \"PSABox Soft\" f\u00fcr diesen Mandanten und Hersteller</html>");
                            label65.setFont(label65.getFont().deriveFont(label65.getFont().getSize() - 1f));
                            opelBoxSoftPath.add(label65, "cell 2 1,grow");

                            //---- label66 ----
                            label66.setText("Empfangsordner");
                            opelBoxSoftPath.add(label66, "cell 0 2");

                            //---- label67 ----
                            label67.setText("<html>Der vollst\u00e4ndige absolute Pfad zum Empfangs-Ordner der \"PSABox Soft\" f\u00fcr diesen Mandanten und Hersteller</html>");
                            label67.setFont(label67.getFont().deriveFont(label67.getFont().getSize() - 1f));
                            opelBoxSoftPath.add(label67, "cell 2 3,grow");

                            //======== panel22 ========
                            {
                                // panel22 holds the Opel receive path row.
                                panel22.setLayout(new TableLayout(new double[][] {
                                    {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                                    {TableLayout.FILL}}));
                                ((TableLayout)panel22.getLayout()).setHGap(10);

                                //---- opelBoxSoftReceivePath ----
                                opelBoxSoftReceivePath.setEditable(false);
                                panel22.add(opelBoxSoftReceivePath, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- opelBoxSoftReceivePathRevertButton ----
                                opelBoxSoftReceivePathRevertButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/undo.png")));
                                opelBoxSoftReceivePathRevertButton.setToolTipText("Verzeichnis leeren");
                                panel22.add(opelBoxSoftReceivePathRevertButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                                //---- opelBoxSoftReceivePathSelectButton ----
                                opelBoxSoftReceivePathSelectButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/folder_open.png")));
                                opelBoxSoftReceivePathSelectButton.setToolTipText("Verzeichnis ausw\u00e4hlen");
                                panel22.add(opelBoxSoftReceivePathSelectButton, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
                            }
                            opelBoxSoftPath.add(panel22, "cell 2 2,growx");
                        }
                        opelPSABoxSoftEinstellungen.add(opelBoxSoftPath, "cell 0 1");
                    }
                    opelSettings.add(opelPSABoxSoftEinstellungen, "cell 0 1 3 1,growx");

                    //---- label68 ----
                    label68.setText("Speeder");
                    opelSettings.add(label68, "cell 0 2");

                    //---- opelSpeeder ----
                    opelSpeeder.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    // The Opel Speeder choice is created disabled and, in this class, is never
                    // enabled again. Its displayed value is still the model's index 0 unless code
                    // selects another entry.
                    opelSpeeder.setEnabled(false);
                    opelSettings.add(opelSpeeder, "cell 2 2");

                    //---- label69 ----
                    label69.setText("<html><body>Kommunikation via PSA Box Soft</body></html>");
                    opelSettings.add(label69, "cell 2 3 3 1");

                    //---- label70 ----
                    label70.setText("Lieferscheine");
                    opelSettings.add(label70, "cell 0 4");

                    //---- opelDeliveryNote ----
                    opelDeliveryNote.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    // The Opel delivery note choice is disabled like the Opel Speeder.
                    opelDeliveryNote.setEnabled(false);
                    opelSettings.add(opelDeliveryNote, "cell 2 4");

                    //---- label71 ----
                    label71.setText("<html><body>Kommunikation via PSA Box Soft</body></html>");
                    opelSettings.add(label71, "cell 2 5 3 1");

                    //---- label3 ----
                    label3.setText("Fahrzeug-Bestellungen");
                    opelSettings.add(label3, "cell 0 6");

                    //---- opelVehicleOrderStatus ----
                    opelVehicleOrderStatus.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    opelSettings.add(opelVehicleOrderStatus, "cell 2 6");

                    //---- label72 ----
                    label72.setText("Datenaustausch");
                    opelSettings.add(label72, "cell 0 7");

                    //---- opelMasterData ----
                    opelMasterData.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    opelSettings.add(opelMasterData, "cell 2 7");

                    //---- label73 ----
                    label73.setText("<html><body>Datenaustausch f\u00fcr Teile und Arbeitswerte<br>Kommunikation via PSA Box Soft</body></html>");
                    opelSettings.add(label73, "cell 2 8");

                    //---- label74 ----
                    label74.setText("DDC");
                    opelSettings.add(label74, "cell 0 9");

                    //---- opelDDC ----
                    opelDDC.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Deaktiviert",
                        "Aktiviert"
                    }));
                    // Routes item events of opelDDC to opelDDCItemStateChanged. This choice stays
                    // enabled, unlike the two disabled Opel choices above it.
                    opelDDC.addItemListener(e -> opelDDCItemStateChanged(e));
                    opelSettings.add(opelDDC, "cell 2 9");

                    //---- opelDDCHistory ----
                    opelDDCHistory.setText("Historienmeldung\u00b9");
                    // The Opel history button starts disabled and follows opelDDC from then on.
                    opelDDCHistory.setEnabled(false);
                    opelSettings.add(opelDDCHistory, "cell 2 9");

                    //---- label75 ----
                    label75.setText("<html><body>Schnittstelle \"Dealer Data Consolidation\" (DDC) zur \u00dcbertragung von Rechnungen und Kundendaten.<br>Kommunikation via PSA Box Soft und ben\u00f6tigt alle Angaben aus den Grundeinstellungen<br/> \u00b9) Die Historienmeldung wird f\u00fcr das Onboaring ben\u00f6tigt, oder nach Absprache mit PSA</body></html>");
                    opelSettings.add(label75, "cell 2 10");
                }
                // Opel is added as the third tab, index 2.
                herstellerabhaengig.addTab("Opel", opelSettings);
            }
            // Puts the tabbed pane in row 1 of panel7, below the EDMS section, although it is
            // built first.
            panel7.add(herstellerabhaengig, new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            //======== herstellerunabhaeng ========
            {
                // Titled border for the brand-independent EDMS section, using the same 5 px inner
                // padding as the other groups.
                herstellerunabhaeng.setBorder(new CompoundBorder(
                    new TitledBorder("EDMS (Markenunabh\u00e4ngige Schnittstelle)"),
                    new EmptyBorder(5, 5, 5, 5)));
                // Uses the same three columns as the brand tabs, so the EDMS caption lines up with
                // the 150 px label column below. Row 0 is aligned to the top for the long
                // explanation, and row 1 holds caption, status icon and choice.
                herstellerunabhaeng.setLayout(new MigLayout(
                    "hidemode 3,gap 10 10",
                    // columns
                    "[150px!,label]" +
                    "[16px!,fill]" +
                    "[400px,grow,left]",
                    // rows
                    "[top]" +
                    "[]"));

                //---- label8 ----
                label8.setText("<html><body>EDMS ist die Schnittstelle zum Service-Portal. Sie liefert Kunden, Teile und Auftragsdaten und nimmt Positionen f\u00fcr einen Werkstattauftrag entgegen.<br/>\nDiese Schnittstelle wird markenunabh\u00e4ngig aktiviert, da die Ziel-Zuordnung f\u00fcr das DMS innerhalb der Schnittstelle seitens PSA kommuniziert wird.</body></html>");
                // The explanation spans all three columns of row 0.
                herstellerunabhaeng.add(label8, "cell 0 0 3 1");

                //---- label9 ----
                label9.setText("Aktivit\u00e4tszustand");
                // The Aktivitätszustand caption goes in column 0 of row 1.
                herstellerunabhaeng.add(label9, "cell 0 1");

                //---- statusIcon6 ----
                statusIcon6.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
                // The error icon starts hidden. With hidemode 3, an invisible component takes no
                // part in the layout at all.
                statusIcon6.setVisible(false);
                // The name is stored with setName, and nothing in this class reads it back.
                // statusIcon6 is the only component here that gets a name.
                statusIcon6.setName("company[{company}].edms.enabled");
                // Column 1, the fixed 16 px column, exists in this layout to hold this icon
                // between the caption and the choice.
                herstellerunabhaeng.add(statusIcon6, "cell 1 1");

                //---- edmsEnabled ----
                edmsEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
                    "Deaktiviert",
                    "Aktiviert"
                }));
                // The EDMS choice uses the same two entries, so index 1 means Aktiviert; unlike
                // the DDC choices, it has no listener in this class.
                herstellerunabhaeng.add(edmsEnabled, "cell 2 1");
            }
            // Puts the EDMS section in row 0, above the brand tabs.
            panel7.add(herstellerunabhaeng, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
        }
        // Called last, after panel7 holds both sections; it makes panel7 the scrolled content of
        // this pane.
        setViewportView(panel7);
    }

    /**
     * The root content panel shown in the viewport.
     */
    private JPanel panel7;
    /**
     * A tabbed pane with one tab per brand, in the order Citroen, Peugeot, Opel.
     */
    private JTabbedPane herstellerabhaengig;
    private JPanel citroenSettings;
    private JPanel citroenGrundeinstellungen;
    private JLabel label12;
    /**
     * Input components are protected, so subclasses and classes in the same package can reach them
     * as well as through the getters. Captions, help labels and container panels are private.
     */
    protected JTextField citroenDealerNumber;
    private JLabel label46;
    private JLabel label27;
    protected JTextField citroenGeositeCode;
    private JLabel label48;
    private JLabel label13;
    protected JTextField citroenHerstellerCode;
    private JLabel label47;
    private JPanel citroenPSABoxSoftEinstellungen;
    private JLabel label28;
    private JPanel citroenBoxSoftPath;
    private JLabel label29;
    private JPanel panel17;
    /**
     * The send path field is non-editable and is held inside panel17.
     */
    protected JTextField citroenBoxSoftSendPath;
    protected JButton citroenBoxSoftSendPathRevertButton;
    protected JButton citroenBoxSoftSendPathSelectButton;
    private JLabel label44;
    private JLabel label30;
    private JLabel label45;
    private JPanel panel18;
    protected JTextField citroenBoxSoftReceivePath;
    protected JButton citroenBoxSoftReceivePathRevertButton;
    protected JButton citroenBoxSoftReceivePathSelectButton;
    private JLabel label26;
    /**
     * Citroen Speeder choice, with Deaktiviert at index 0 and Aktiviert at index 1.
     */
    protected JComboBox<String> citroenSpeeder;
    private JLabel label25;
    private JLabel label36;
    protected JComboBox<String> citroenDeliveryNote;
    private JLabel label35;
    private JLabel label1;
    protected JComboBox<String> citroenVehicleOrderStatus;
    private JLabel label51;
    protected JComboBox<String> citroenMasterData;
    private JLabel label50;
    private JLabel label55;
    /**
     * Its selected index drives the enabled state of citroenDDCHistory.
     */
    protected JComboBox<String> citroenDDC;
    /**
     * Enabled only while citroenDDC shows index 1, as long as only this class changes it.
     */
    protected JButton citroenDDCHistory;
    private JLabel label54;
    private JPanel peugeotSettings;
    private JPanel peugeotGrundeinstellungen;
    private JLabel label14;
    protected JTextField peugeotDealerNumber;
    private JLabel label49;
    private JLabel label31;
    protected JTextField peugeotGeositeCode;
    private JLabel label52;
    private JLabel label15;
    protected JTextField peugeotHerstellerCode;
    private JLabel label53;
    private JPanel peugeotPSABoxSoftEinstellungen;
    private JLabel label32;
    private JPanel peugeotBoxSoftPath;
    private JLabel label33;
    private JPanel panel19;
    protected JTextField peugeotBoxSoftSendPath;
    protected JButton peugeotBoxSoftSendPathRevertButton;
    protected JButton peugeotBoxSoftSendPathSelectButton;
    private JLabel label56;
    private JLabel label34;
    private JLabel label57;
    private JPanel panel20;
    protected JTextField peugeotBoxSoftReceivePath;
    protected JButton peugeotBoxSoftReceivePathRevertButton;
    protected JButton peugeotBoxSoftReceivePathSelectButton;
    private JLabel label37;
    protected JComboBox<String> peugeotSpeeder;
    private JLabel label38;
    private JLabel label39;
    protected JComboBox<String> peugeotDeliveryNote;
    private JLabel label40;
    private JLabel label2;
    protected JComboBox<String> peugeotVehicleOrderStatus;
    private JLabel label58;
    protected JComboBox<String> peugeotMasterData;
    private JLabel label59;
    private JLabel label60;
    /**
     * Peugeot DDC choice, paired with peugeotDDCHistory through peugeotDDCItemStateChanged.
     */
    protected JComboBox<String> peugeotDDC;
    protected JButton peugeotDDCHistory;
    private JLabel label61;
    private JPanel opelSettings;
    private JPanel opelGrundeinstellungen;
    private JLabel label16;
    protected JTextField opelDealerNumber;
    private JLabel label62;
    private JLabel label41;
    protected JTextField opelGeositeCode;
    private JLabel label63;
    private JLabel label17;
    protected JTextField opelHerstellerCode;
    private JLabel label64;
    private JPanel opelPSABoxSoftEinstellungen;
    private JLabel label42;
    private JPanel opelBoxSoftPath;
    private JLabel label43;
    private JPanel panel21;
    protected JTextField opelBoxSoftSendPath;
    protected JButton opelBoxSoftSendPathRevertButton;
    protected JButton opelBoxSoftSendPathSelectButton;
    private JLabel label65;
    private JLabel label66;
    private JLabel label67;
    private JPanel panel22;
    protected JTextField opelBoxSoftReceivePath;
    protected JButton opelBoxSoftReceivePathRevertButton;
    protected JButton opelBoxSoftReceivePathSelectButton;
    private JLabel label68;
    /**
     * Disabled from creation, as is opelDeliveryNote.
     */
    protected JComboBox<String> opelSpeeder;
    private JLabel label69;
    private JLabel label70;
    protected JComboBox<String> opelDeliveryNote;
    private JLabel label71;
    private JLabel label3;
    protected JComboBox<String> opelVehicleOrderStatus;
    private JLabel label72;
    protected JComboBox<String> opelMasterData;
    private JLabel label73;
    private JLabel label74;
    /**
     * Opel DDC choice, paired with opelDDCHistory.
     */
    protected JComboBox<String> opelDDC;
    protected JButton opelDDCHistory;
    private JLabel label75;
    private JPanel herstellerunabhaeng;
    private JLabel label8;
    private JLabel label9;
    /**
     * Hidden error icon placed beside edmsEnabled.
     */
    private JLabel statusIcon6;
    /**
     * The EDMS on/off choice, shared by all brands.
     */
    protected JComboBox<String> edmsEnabled;
}
