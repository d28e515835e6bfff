/*
 * Builds a Swing form for an FSA test: an HTML hint at the top, a two-column grid with three text
 * inputs and four on/off toggles, and a right-aligned row of three buttons. The panel wires no
 * actions to the buttons or reads its own inputs; callers take the live components through the
 * getters and attach behaviour themselves. Each toggle's caption follows its selection state
 * through toggleButtonSwitched, starting at "Aus" to match the unselected default. The constructor
 * runs initComponents, so every field is set before any getter can be called.
 */
package de.bravania.client.tools.tests;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Bean class representing UI for FSA tests.
 **/
public class FSATestPanel extends JPanel {

	public FSATestPanel() {
		initComponents();
	}

	/**
	 * One handler serves all four toggles because it takes the button from the event; pressing
	 * showErrors once delivers SELECTED and its caption becomes "An", pressing again returns it to
	 * "Aus".
	 */
	private void toggleButtonSwitched(ItemEvent e) {
		JToggleButton button = (JToggleButton) e.getItemSelectable();
		button.setText(e.getStateChange() == ItemEvent.SELECTED ? "An" : "Aus");
	}

	private void sendDMSItemStateChanged(ItemEvent e) {
	}

	/**
	 * The getters return the components themselves, so callers read text, change state or add
	 * listeners directly on the displayed widgets.
	 */
	public JTextField getVin() {
		return vin;
	}

	public JTextField getOrderNumber() {
		return orderNumber;
	}

	public JTextField getSymptomCd() {
		return symptomCd;
	}

	public JToggleButton getShowCampaigns() {
		return showCampaigns;
	}

	public JToggleButton getShowEmptyResults() {
		return showEmptyResults;
	}

	public JToggleButton getShowErrors() {
		return showErrors;
	}

	public JToggleButton getSendDMS() {
		return sendDMS;
	}

	public JButton getStartButton() {
		return startButton;
	}

	public JButton getVehicleHistoryButton() {
		return vehicleHistoryButton;
	}

	public JButton getVehicleInfoButton() {
		return vehicleInfoButton;
	}

	private void initComponents() {
		label1 = new JLabel();
		panel1 = new JPanel();
		label2 = new JLabel();
		vin = new JTextField();
		label8 = new JLabel();
		symptomCd = new JTextField();
		label6 = new JLabel();
		orderNumber = new JTextField();
		label3 = new JLabel();
		showCampaigns = new JToggleButton();
		label5 = new JLabel();
		showEmptyResults = new JToggleButton();
		label4 = new JLabel();
		showErrors = new JToggleButton();
		label7 = new JLabel();
		sendDMS = new JToggleButton();
		panel9 = new JPanel();
		vehicleInfoButton = new JButton();
		vehicleHistoryButton = new JButton();
		startButton = new JButton();

		// ======== this ========
		setLayout(new BorderLayout());

		// ---- label1 ----
		label1.setText(
				"<html><body><p>Dieser Test führt eine Ford-GOASIS-Abfrage durch.<p>\n" +
						"Bitte die unten stehenden Eingaben vervollständigen und absenden.</body></html>");
		// The hint text is HTML so the label wraps into two paragraphs in the NORTH slot above the
		// form.
		add(label1, BorderLayout.NORTH);

		// ======== panel1 ========
		{
			// Columns are label, gap, left-aligned field; the row spec expands to 13 rows where
			// odd rows 1 to 13 hold the seven label/field pairs and even rows are gaps, so an
			// added pair needs the repeat count raised and the next odd row.
			panel1.setLayout(new FormLayout(
					"default, $lcgap, left:default",
					"6*(default, $lgap), default"));

			// ---- label2 ----
			label2.setText("VIN:");
			panel1.add(label2, CC.xy(1, 1));

			// ---- vin ----
			vin.setColumns(20);
			panel1.add(vin, CC.xy(3, 1));

			// ---- label8 ----
			label8.setText("Symptomcode:");
			panel1.add(label8, CC.xy(1, 3));

			// ---- symptomCd ----
			symptomCd.setColumns(20);
			panel1.add(symptomCd, CC.xy(3, 3));

			// ---- label6 ----
			label6.setText("Auftragsnummer:");
			panel1.add(label6, CC.xy(1, 5));

			// ---- orderNumber ----
			orderNumber.setColumns(7);
			panel1.add(orderNumber, CC.xy(3, 5));

			// ---- label3 ----
			label3.setText("Anzeige von Treffern:");
			panel1.add(label3, CC.xy(1, 7));

			// ---- showCampaigns ----
			showCampaigns.setText("Aus");
			showCampaigns.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					toggleButtonSwitched(e);
				}
			});
			panel1.add(showCampaigns, CC.xy(3, 7));

			// ---- label5 ----
			label5.setText("Anzeige von \"nicht Treffern\":");
			panel1.add(label5, CC.xy(1, 9));

			// ---- showEmptyResults ----
			showEmptyResults.setText("Aus");
			showEmptyResults.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					toggleButtonSwitched(e);
				}
			});
			panel1.add(showEmptyResults, CC.xy(3, 9));

			// ---- label4 ----
			label4.setText("Anzeige von Fehlern:");
			panel1.add(label4, CC.xy(1, 11));

			// ---- showErrors ----
			showErrors.setText("Aus");
			showErrors.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					toggleButtonSwitched(e);
				}
			});
			panel1.add(showErrors, CC.xy(3, 11));

			// ---- label7 ----
			label7.setText("Übertragung DMS:");
			panel1.add(label7, CC.xy(1, 13));

			// ---- sendDMS ----
			sendDMS.setText("Aus");
			// sendDMS runs sendDMSItemStateChanged before the caption update, so that hook sees
			// the event while the caption still shows the previous state.
			sendDMS.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					sendDMSItemStateChanged(e);
					toggleButtonSwitched(e);
				}
			});
			panel1.add(sendDMS, CC.xy(3, 13));
		}
		add(panel1, BorderLayout.CENTER);

		// ======== panel9 ========
		{
			// Buttons appear left to right in the order added, pushed to the right edge of the
			// SOUTH area.
			panel9.setLayout(new FlowLayout(FlowLayout.RIGHT));

			// ---- vehicleInfoButton ----
			vehicleInfoButton.setText("Fahrzeugkenndaten");
			panel9.add(vehicleInfoButton);

			// ---- vehicleHistoryButton ----
			vehicleHistoryButton.setText("Fahrzeughistorie");
			panel9.add(vehicleHistoryButton);

			// ---- startButton ----
			startButton.setText("Test starten");
			panel9.add(startButton);
		}
		add(panel9, BorderLayout.SOUTH);
	}

	/**
	 * These fields are assigned only in initComponents and never replaced afterwards.
	 */
	private JLabel label1;
	private JPanel panel1;
	private JLabel label2;
	private JTextField vin;
	private JLabel label8;
	private JTextField symptomCd;
	private JLabel label6;
	private JTextField orderNumber;
	private JLabel label3;
	private JToggleButton showCampaigns;
	private JLabel label5;
	private JToggleButton showEmptyResults;
	private JLabel label4;
	private JToggleButton showErrors;
	private JLabel label7;
	private JToggleButton sendDMS;
	private JPanel panel9;
	private JButton vehicleInfoButton;
	private JButton vehicleHistoryButton;
	private JButton startButton;
}
