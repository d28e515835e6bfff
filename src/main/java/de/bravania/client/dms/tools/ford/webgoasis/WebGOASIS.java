/*
 * Queries the DMS server for a vehicle's open service campaigns, its vehicle history and its
 * vehicle information, and shows the results in Swing windows. Each public query first checks that
 * the server engine is online and that the VIN passes Utils.checkVinFormat. It then sends a
 * GenericRequest through the generic service and parses the reply into a proxy response object.
 * Campaign results and campaign errors are filled into shared HTML templates with MessageFormat,
 * while history and information replies go through VehicleHistoryHtmlRenderer. Every window is
 * built on the event dispatch thread, so the queries can run on worker threads, as
 * genericMessageReceived does for incoming campaign checks.
 */
package de.bravania.client.dms.tools.ford.webgoasis;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.fernausoft.commons.FormatException;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.bravania.client.Client;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.LoggerUtils;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.service.manufacturer.ford.ProxyFSARequest;
import de.bravania.shared.service.manufacturer.ford.ProxyFSAResponse;
import de.bravania.shared.service.manufacturer.ford.ProxyVehicleHistoryRequest;
import de.bravania.shared.service.manufacturer.ford.ProxyVehicleHistoryResponse;
import de.bravania.shared.service.manufacturer.ford.ProxyVehicleInfoRequest;
import de.bravania.shared.service.manufacturer.ford.ProxyVehicleInfoResponse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines an instance receiver for incoming generic messages with static query and display
 * helpers; the only instance state is the client used to reach the server engine.
 */
public class WebGOASIS implements GenericMessageReceiver
{
	public static final String ServiceName = "Ford::WebGOASIS";
	
	private static final Logger LOG = LoggerFactory.getLogger(WebGOASIS.class);
	
	/**
	 * Bit flags combined into the displayControl argument, where each set bit enables one kind of
	 * dialog. For example 5 (errors plus hits) shows errors and found campaigns but stays silent
	 * when none are found, because 5 & DISPLAY_NO_HIT is 0.
	 */
	public static final int DISPLAY_ERRORS = 0x01;
	public static final int DISPLAY_NO_HIT = 0x02;
	public static final int DISPLAY_HITS = 0x04;
	
	/**
	 * Read only by the receiver thread to obtain the server engine; the static query methods take
	 * the engine as a parameter instead.
	 */
	private Client client;

	
	/**
	 * Prueft, ob zur uebergebenen FIN Servicekampagnen vorliegen.
	 * 
	 * @param orderNr
	 *            Auftragsnr.
	 * @param fin
	 *            FIN
	 * @return Liste der gefundenen Kampagnen. NULL bei Fehlern.
	 */
	public static ProxyFSAResponse.FSA[] checkClaimsForVin(ServerEngine serverEngine, LoginSession dmsSession, String fin, int orderNr, int displayControl, boolean sendResponse)
	{
		// Returns null when the server is offline, the VIN is invalid, the server reports an error
		// or the call throws. A non-null array, possibly empty, means the query succeeded, so
		// callers can tell "no campaigns" apart from "query failed".
		LoggerUtils.info(LOG, "Prüfe FSA für VIN {0}. Auftragsnummer: {1}, DisplayControl: {2}, WriteToOrder: {3}", fin, orderNr + "", displayControl, sendResponse);
		
		// Checked before anything is built or sent; a dialog appears only when the DISPLAY_ERRORS
		// bit is set, otherwise the failure is only logged.
		if (!serverEngine.isOnline())
		{
			LOG.error("Die Ford-FSA-Abfrage kann nicht durchgeführt werden da keine Verbindung mit dem DMS-Server besteht");
			if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
				showError(fin, orderNr,
					"Sie sind derzeit nicht mit dem DMS-Server verbunden. Eine FSA-Abfrage kann daher nicht durchgeführt werden");
			return null;
		}
		
		try
		{
			// Validating locally means a malformed VIN never reaches the server and produces a
			// dialog that names the format problem.
			Utils.checkVinFormat(fin);
		}
		catch (FormatException e)
		{
			LOG.error("Die VIN '" + fin + "' hat kein gültigs Format: " + e.getLocalizedMessage());
			if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
				showError(fin, orderNr, "Die angegebene VIN hat kein gültiges Format: " + e.getLocalizedMessage());
			return null;
		}
		
		ProxyFSAResponse.FSA[] campaigns = null;
		ProxyFSARequest fsaRequest = new ProxyFSARequest();
		fsaRequest.setVin(fin);
		// The order number and the write flag travel with the VIN in the same request object,
		// which is serialized with genericToJSON below.
		fsaRequest.setWriteToDMS(sendResponse);
		fsaRequest.setOrderNr(orderNr);
		try
		{
			GenericRequest gr = GenericRequest.build("Ford::FSA", "getFSA", fsaRequest.genericToJSON());
			GenericResponse gres = serverEngine.getGenericService().sendMessageWithReturn(dmsSession, gr);
			ProxyFSAResponse response = ProxyFSAResponse.parse(gres.getResponse());
			
			// In the error branch campaigns stays null, so the caller sees the same result as for
			// an offline server or an exception.
			if (response.isError())
			{
				LOG.error("Ford Etis meldet einen Fehler: " + response.getErrorMessage());
				if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
					showError(fin, orderNr, response.getErrorCode(), response.getErrorMessage());
			}
			else
			{
				campaigns = response.getFsaList().toArray(new ProxyFSAResponse.FSA[0]);
				// Hits and no-hits are enabled by separate bits, but both open the same window;
				// showCampaigns picks the wording from the number of campaigns.
				if (campaigns != null && campaigns.length > 0)
				{
					if ((displayControl & DISPLAY_HITS) == DISPLAY_HITS)
					{
						showCampaigns(response, fin, orderNr);
					}
				}
				else
				{
					if ((displayControl & DISPLAY_NO_HIT) == DISPLAY_NO_HIT)
					{
						showCampaigns(response, fin, orderNr);
					}
				}
			}
			
		}
		catch (GenericException | ServiceException e)
		{
			// Only these two exception types are caught here; any other runtime exception
			// propagates to the caller, which for genericMessageReceived is the worker thread.
			LOG.error("Der FSA-Aufruf auf dem Server schlug fehl: " + e.getLocalizedMessage(), e);
			
			if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
				showError(fin, orderNr, e);
		}
		
		return campaigns;
		
		
	}

	/**
	 * Ruft die server-seitige Ford GOASIS Fahrzeughistorie ab und zeigt sie auf dem Client an.
	 *
	 * @param serverEngine Verbindung zum DMS-Server
	 * @param dmsSession eingeloggte DMS-Session
	 * @param fin zu pruefende FIN/VIN
	 * @param symptomCode optionaler Ford-Symptomcode
	 * @return vollstaendige Antwort des Servers oder NULL im Fehlerfall
	 */
	public static ProxyVehicleHistoryResponse getVehicleHistory(ServerEngine serverEngine, LoginSession dmsSession, String fin, String symptomCode)
	{
		// Unlike checkClaimsForVin there are no display flags: every failure opens a message
		// dialog, and every success opens the information window.
		LoggerUtils.info(LOG, "Ford-GOASIS-Fahrzeughistorie fuer VIN {0} abrufen", fin);

		if (!serverEngine.isOnline())
		{
			LOG.error("Die Ford-GOASIS-Fahrzeughistorie kann nicht abgerufen werden, da keine Verbindung mit dem DMS-Server besteht");
			showVehicleInformationError("Keine Verbindung zum DMS-Server",
					"Die Ford-GOASIS-Fahrzeuginformation kann derzeit nicht abgerufen werden.");
			return null;
		}

		try
		{
			Utils.checkVinFormat(fin);
		}
		catch (FormatException e)
		{
			LOG.error("Die VIN '" + fin + "' hat kein gueltiges Format: " + e.getLocalizedMessage());
			showVehicleInformationError("Ungültige VIN", e.getLocalizedMessage());
			return null;
		}

		ProxyVehicleHistoryRequest requestParams = new ProxyVehicleHistoryRequest();
		// Blank or null codes become null and others are stripped, so "  AB12 " is sent as "AB12"
		// and "   " is sent as no code at all.
		String normalizedSymptomCode = symptomCode != null && !symptomCode.isBlank() ? symptomCode.strip() : null;
		requestParams.setVin(fin);
		requestParams.setSymptomCd(normalizedSymptomCode);

		try
		{
			GenericRequest gr = GenericRequest.build("Ford::FSA", "getVehicleHistory", requestParams.genericToJSON());
			GenericResponse gres = serverEngine.getGenericService().sendMessageWithReturn(dmsSession, gr);
			ProxyVehicleHistoryResponse response = ProxyVehicleHistoryResponse.parse(gres.getResponse());

			LOG.info("Ford-GOASIS-Fahrzeughistorie fuer VIN " + fin + ", HTTP-Status "
					+ response.getHttpStatus() + ":\n" + response.getRawResponse());

			// Rendering failures are caught separately so that a reply which cannot be displayed
			// still leads to the response being returned below.
			try
			{
				String html = VehicleHistoryHtmlRenderer.render(
						response.getHttpStatus(),
						response.getRawResponse(),
						fin,
						normalizedSymptomCode);
				showVehicleInformation(html);
			}
			catch (IOException e)
			{
				LOG.error("Die Ford-GOASIS-Antwort konnte nicht f\u00fcr die Anzeige aufbereitet werden", e);
				showVehicleInformationError("Ford-GOASIS-Antwort nicht lesbar", e.getLocalizedMessage());
			}

			// The parsed response is returned whatever its HTTP status, so callers receive the raw
			// data even when it could not be rendered.
			return response;
		}
		catch (GenericException | ServiceException e)
		{
			LOG.error("Der Aufruf der Ford-GOASIS-Fahrzeughistorie schlug fehl: " + e.getLocalizedMessage(), e);
			showVehicleInformationError("Ford-GOASIS-Abfrage fehlgeschlagen", e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Ruft die Ford GOASIS Fahrzeuginformation ab und zeigt sie mit demselben Renderer wie die
	 * Fahrzeughistorie an.
	 */
	public static ProxyVehicleInfoResponse getVehicleInfo(ServerEngine serverEngine, LoginSession dmsSession, String fin)
	{
		// Follows the same steps as getVehicleHistory, with no symptom code and a different server
		// method name.
		LoggerUtils.info(LOG, "Ford-GOASIS-Fahrzeuginformation fuer VIN {0} abrufen", fin);

		if (!serverEngine.isOnline())
		{
			LOG.error("Die Ford-GOASIS-Fahrzeuginformation kann nicht abgerufen werden, da keine Verbindung mit dem DMS-Server besteht");
			showVehicleInformationError("Keine Verbindung zum DMS-Server",
					"Die Ford-GOASIS-Fahrzeuginformation kann derzeit nicht abgerufen werden.");
			return null;
		}

		try
		{
			Utils.checkVinFormat(fin);
		}
		catch (FormatException e)
		{
			LOG.error("Die VIN '" + fin + "' hat kein gueltiges Format: " + e.getLocalizedMessage());
			showVehicleInformationError("Ungültige VIN", e.getLocalizedMessage());
			return null;
		}

		ProxyVehicleInfoRequest requestParams = new ProxyVehicleInfoRequest();
		requestParams.setVin(fin);

		try
		{
			GenericRequest gr = GenericRequest.build("Ford::FSA", "getVehicleInfo", requestParams.genericToJSON());
			GenericResponse gres = serverEngine.getGenericService().sendMessageWithReturn(dmsSession, gr);
			ProxyVehicleInfoResponse response = ProxyVehicleInfoResponse.parse(gres.getResponse());

			LOG.info("Ford-GOASIS-Fahrzeuginformation fuer VIN " + fin + ", HTTP-Status "
					+ response.getHttpStatus() + ":\n" + response.getRawResponse());

			try
			{
				// A null symptom code is passed because this query has none; the renderer is the
				// same one used for the history.
				String html = VehicleHistoryHtmlRenderer.render(
						response.getHttpStatus(),
						response.getRawResponse(),
						fin,
						null);
				showVehicleInformation(html);
			}
			catch (IOException e)
			{
				LOG.error("Die Ford-GOASIS-Antwort konnte nicht f\u00fcr die Anzeige aufbereitet werden", e);
				showVehicleInformationError("Ford-GOASIS-Antwort nicht lesbar", e.getLocalizedMessage());
			}

			return response;
		}
		catch (GenericException | ServiceException e)
		{
			LOG.error("Der Aufruf der Ford-GOASIS-Fahrzeuginformation schlug fehl: " + e.getLocalizedMessage(), e);
			showVehicleInformationError("Ford-GOASIS-Abfrage fehlgeschlagen", e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Builds and shows a resizable frame holding the rendered HTML. All work is queued with
	 * invokeLater, even when the caller is already on the event dispatch thread.
	 */
	private static void showVehicleInformation(String html)
	{
		SwingUtilities.invokeLater(() ->
		{
			StandardFrame frame = new StandardFrame();
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setTitle("Ford GOASIS Fahrzeuginformation");
			frame.setHeaderTitle("Ford GOASIS Fahrzeuginformation");
			frame.setLeftHeaderIcon(IconUtils.loadIcon("/pics/ford-logo.png"));

			ButtonPanel buttonPanel = new ButtonPanel();
			buttonPanel.getButton1().setText("Schlie\u00dfen");
			buttonPanel.getButton1().setVisible(true);
			buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
			buttonPanel.getButton1().addActionListener(e -> frame.dispose());
			frame.setButtonPanel(buttonPanel);
			UIUtils.installEscapeCloseOperation(frame);

			JEditorPane htmlPane = new JEditorPane();
			htmlPane.setEditable(false);
			htmlPane.setContentType("text/html");
			htmlPane.setText(html);
			// Moves the caret back to the start after setText, so the scroll pane opens at the top
			// of the document.
			htmlPane.setCaretPosition(0);
			UIUtils.installStandardRightClickMenu(htmlPane);
			frame.setMainComponent(new JScrollPane(htmlPane));

			frame.setSize(850, 650);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			UIUtils.bringToFrontNative(frame);
			buttonPanel.getButton1().requestFocusInWindow();
		});
	}

	/**
	 * Queued on the event dispatch thread; a null or blank message is replaced by a generic
	 * fallback so the dialog never shows an empty body.
	 */
	private static void showVehicleInformationError(String title, String message)
	{
		SwingUtilities.invokeLater(() -> UIUtils.showMessageDialog(null,
			message != null && !message.isBlank() ? message : "Unbekannter Fehler",
			title, JOptionPane.INFORMATION_MESSAGE));
	}

	/**
	 * Fehler bei der Prüfung auf Servicekampagnen.
	 */
	private static void _showError(String fin, int orderNr, String meldung)
	{
		// Callers may run on a worker thread; the dialog is built on the event dispatch thread.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> _showError(fin, orderNr, meldung));
			return;
		}
		try
		{
			// This is the same skeleton used for campaign results. If the template cannot be read,
			// the failure is only logged below and no dialog appears at all.
			String geruest = Utils.getResourceStringContent("/res/templates/ford/webgoasis/campaigns_result_skeleton.html");

			StandardDialog dialog;
			ButtonPanel buttonPanel;
			JEditorPane htmlPane;

			SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			// Skeleton arguments are {0} timestamp, {1} VIN, {2} order number, {3} message, {4}
			// table, {5} additional vehicle information (none here). orderNr is passed as a String
			// because MessageFormat would format an int with grouping, e.g. 12345 as "12.345" in a
			// German locale.
			geruest = MessageFormat.format(geruest, f.format(new Date()) + " Uhr", fin, orderNr + "", meldung, "", "");

			dialog = new StandardDialog();
			dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			buttonPanel = new ButtonPanel();
			buttonPanel.getButton1().setText("Schließen");
			buttonPanel.getButton1().setVisible(true);
			buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
			ActionListener listener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dialog.dispose();
				}
			};
			buttonPanel.getButton1().addActionListener(listener);
			// Pressing Escape runs the same listener as the close button, so both paths dispose
			// the dialog.
			UIUtils.installEscapeOperation(dialog, listener);
			dialog.setButtonPanel(buttonPanel);

			dialog.setTitle("Abfrage Ford Serviceaktionen");
			dialog.setHeaderTitle("Abfrage Ford Serviceaktionen");
			dialog.setLeftHeaderIcon(IconUtils.loadIcon("/pics/ford-logo.png"));

			htmlPane = new JEditorPane();
			htmlPane.setEditable(false);
			htmlPane.setContentType("text/html");
			htmlPane.setText(geruest);
			UIUtils.installStandardRightClickMenu(htmlPane);

			dialog.setMainComponent(new JScrollPane(htmlPane));

			dialog.setSize(530, 480);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			UIUtils.bringToFrontNative(dialog);

			buttonPanel.getButton1().requestFocusInWindow();

		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException gets the same treatment as other IOExceptions: the error is
			// logged and no window is shown.
			LOG.error(e.getLocalizedMessage(), e);
		}
		catch (IOException e)
		{
			LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Zeigt die gefundenen Kampagnen an.
	 * 
	 * @param response
	 *            {@link ProxyFSAResponse}
	 * @param fin
	 *            FIN
	 */
	private static void showCampaigns(ProxyFSAResponse response, String fin, int orderNr)
	{
		// Callers may run on a worker thread; the frame is built on the event dispatch thread.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> showCampaigns(response, fin, orderNr));
			return;
		}
		try
		{
			// The campaign list is read again from the response instead of being passed in, so
			// both the hit and the no-hit paths start from the same data.
			ProxyFSAResponse.FSA[] campaigns = response.getFsaList().toArray(new ProxyFSAResponse.FSA[0]);

			// Three templates are used: the page skeleton, a table wrapper whose {0} takes all
			// rows, and a row whose {0} is the campaign number and whose {1} is the linked message
			// text.
			String geruest = Utils.getResourceStringContent("/res/templates/ford/webgoasis/campaigns_result_skeleton.html");
			String table = Utils.getResourceStringContent("/res/templates/ford/webgoasis/campaigns_result_success_table.html");
			String row = Utils.getResourceStringContent("/res/templates/ford/webgoasis/campaigns_result_success_row.html");

			StandardFrame dialog;
			ButtonPanel buttonPanel;
			JEditorPane htmlPane;
			if (campaigns != null && campaigns.length > 0)
			{
				StringBuffer buf = new StringBuffer();
				for (ProxyFSAResponse.FSA campaign : campaigns)
				{
					StringBuilder icons = new StringBuilder();
					// Escaped once and reused in both the link target and the cell, so markup
					// characters in a campaign number cannot break the generated HTML.
					String campNbr = escapeHtml(campaign.getCampNbr());
					
					icons.append("<a href='type:1,code:" + campNbr + "'><img border='0' src='"
							+ Utils.getResourceAsURL("/pics/ford/fsa/haendleranschreiben.png").toString()
							+ "'></a>");
					
					icons.append("&nbsp;&nbsp;<a href='type:2,code:" + campNbr + "'><img border='0' src='"
							+ Utils.getResourceAsURL("/pics/ford/fsa/kundenanschreiben.png").toString()
							+ "'></a>");
					
					// The "code:" prefix in the link description is what the hyperlink listener
					// below looks for before it opens the article page.
					buf.append(MessageFormat.format(row, campNbr, "<a href='code:" + campNbr + "'>" + escapeHtml(campaign.getCampMsgText()) + "</a>"));
				}

				table = MessageFormat.format(table, buf.toString());

				String foundString = "";
				// One campaign gives "Es liegt 1 offene Service Aktion vor:", while three give "Es
				// liegen 3 offene Service Aktionen vor:".
				if (campaigns.length == 1)
				{
					foundString = "Es liegt 1 offene Service Aktion vor:";
				}
				else
				{
					foundString = "Es liegen " + campaigns.length + " offene Service Aktionen vor:";
				}

				SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				// The skeleton arguments follow the same order as in _showError, except that here
				// the table and the additional vehicle information are filled in.
				geruest = MessageFormat.format(geruest, f.format(new Date()) + " Uhr", fin, orderNr + "", foundString,
						table, buildAdditionalFsaInformation(response));
			}
			else
			{
				// With no campaigns the table slot stays empty, but any additional vehicle
				// information from the response is still shown.
				String foundString = "Es liegt keine offene Service Aktion vor";
				SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				geruest = MessageFormat.format(geruest, f.format(new Date()) + " Uhr", fin, orderNr + "", foundString, "",
						buildAdditionalFsaInformation(response));
			}

			dialog = new StandardFrame();
			dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			dialog.setAlwaysOnTop(false);

			buttonPanel = new ButtonPanel();
			buttonPanel.getButton1().setText("Schließen");
			buttonPanel.getButton1().setVisible(true);
			buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
			ActionListener listener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dialog.dispose();
				}
			};
			buttonPanel.getButton1().addActionListener(listener);
			UIUtils.installEscapeCloseOperation(dialog);
			dialog.setButtonPanel(buttonPanel);

			dialog.setTitle("Abfrage Ford Serviceaktionen");
			dialog.setHeaderTitle("Abfrage Ford Serviceaktionen");
			dialog.setLeftHeaderIcon(IconUtils.loadIcon("/pics/ford-logo.png"));

			// Anonymous subclass whose tooltip depends on the document offset under the mouse
			// rather than being a fixed text.
			htmlPane = new JEditorPane()
			{
				@Override
				public String getToolTipText(MouseEvent event)
				{
					// viewToModel maps the mouse point to a document offset; a tooltip is returned
					// only when that offset matches one of the icon positions.
					int index = viewToModel(event.getPoint());
					if (index > 0)
					{
						try
						{
							// The whole document text is read again on every tooltip query, and
							// every occurrence of the marker is checked, one per campaign.
							String content = getDocument().getText(0, getDocument().getLength());
							int pos = 0;
							while ((pos = content.indexOf("Weitere Links:", pos)) != -1)
							{
								// Die beiden Icons folgen direkt hinter "Weitere Links:"
								int icon1 = pos + 14 + 1;
								// "Weitere Links:" is 14 characters, and one separator position
								// follows it, so the first icon sits at pos + 15. The two &nbsp;
								// between the icons take one position each, so the second icon is
								// 3 further on. For example, pos 100 gives icons at 115 and 118.
								int icon2 = icon1 + 3;

								if (index == icon1)
									return "Händleranschreiben";
	
								if (index == icon2)
									return "Kundenanschreiben";
								// Advancing past the marker makes the next indexOf find the
								// following occurrence; without it the loop would keep finding the
								// same position.
								pos = pos + 14;
							}

							return null;
						}
						catch (BadLocationException e)
						{
							return null;
						}
					}
					else
						return null;
				}
	        };
			htmlPane.setEditable(false);
			// A non-null tooltip text registers the pane with Swing's ToolTipManager, which is
			// what causes the overridden getToolTipText to be consulted at all.
			htmlPane.setToolTipText(" ");
			htmlPane.setContentType("text/html");
			HyperlinkListener l = new HyperlinkListener()
			{
				@Override
				public void hyperlinkUpdate(HyperlinkEvent event)
				{
					// Only clicks (ACTIVATED events) count, not hovering, and only links whose
					// description starts with "code:"; every other link is ignored.
					if (HyperlinkEvent.EventType.ACTIVATED == event.getEventType() && event.getDescription().startsWith("code:"))
					{
						// Removes the five-character "code:" prefix, so "code:12A34" yields
						// "12A34".
						String code = event.getDescription().substring(5);

						// The VIN and the code are URL-encoded as UTF-8, so characters such as "&"
						// or spaces cannot split or alter the query string.
						String url = "https://www.fordtechservice.dealerconnection.com/vdirs/protech/global/publications/frames.asp?content=/vdirsnet/TSB_SSM/DisplayArticle.aspx&vin="
								+ URLEncoder.encode(fin, StandardCharsets.UTF_8) + "&id=" + URLEncoder.encode(code, StandardCharsets.UTF_8) + "&type=FSA";
						try
						{
							UIUtils.browse(url);
						}
						catch (Exception e)
						{
							// The error dialog is parented to the campaign frame, so it appears
							// over the window the user clicked in.
							ExceptionHandler.showUnexpectedErrordialog(dialog, e);
						}
					}
				}
			};
			htmlPane.addHyperlinkListener(l);
			htmlPane.setText(geruest);

			dialog.setMainComponent(new JScrollPane(htmlPane));
			dialog.setSize(530, 480);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			UIUtils.bringToFrontNative(dialog);
			
		}
		catch (FileNotFoundException e)
		{
			LOG.error(e.getLocalizedMessage(), e);
		}
		catch (IOException e)
		{
			LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Produces one table row for each of the three response fields that has a non-blank value. It
	 * returns "" when none do, which leaves the skeleton's last slot empty without an orphaned
	 * heading.
	 */
	private static String buildAdditionalFsaInformation(ProxyFSAResponse response)
	{
		StringBuilder rows = new StringBuilder();
		appendAdditionalFsaInformationRow(rows, response.getLastKnownCountryLit(), "Letztes bekanntes Land",
			response.getLastKnownCountry());
		appendAdditionalFsaInformationRow(rows, response.getOwnerEffectiveDateLit(), "Stichtag des Eigent\u00fcmers",
			response.getOwnerEffectiveDate());
		appendAdditionalFsaInformationRow(rows, response.getVehicleRepairHistoryLit(), "Bereits durchgef\u00fchrte Reparaturen",
			response.getVehicleRepairHistoryMessage());

		if (rows.length() == 0)
			return "";

		return "<p><b>Zus\u00e4tzliche Fahrzeuginformationen</b></p>"
			+ "<table style='font-family:tahoma;font-size:12pt;' cellpadding='0' cellspacing='0'>"
			+ rows + "</table>";
	}

	/**
	 * Blank values add no row. A label supplied by the response is preferred, so a label of "  "
	 * falls back to the German default while a non-blank one is used as given.
	 */
	private static void appendAdditionalFsaInformationRow(StringBuilder rows, String fordLabel, String fallbackLabel, String value)
	{
		if (value == null || value.isBlank())
			return;

		String label = fordLabel != null && !fordLabel.isBlank() ? fordLabel : fallbackLabel;
		rows.append("<tr><td width='230' valign='top'>")
			.append(escapeHtml(label))
			.append(":</td><td><b>")
			.append(escapeHtml(value))
			.append("</b></td></tr>");
	}

	/**
	 * Null becomes "", so missing fields render as empty cells rather than the text "null".
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
			return "";

		// "&" must be replaced first. Otherwise the entities produced by the later replacements
		// would be escaped again, e.g. "<" would become "&amp;lt;".
		return value.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&#39;");
	}

	/**
	 * Zeigt eine Fehlermeldung an.
	 * 
	 * @param fin
	 *            FIN
	 * @param meldung
	 *            Meldung
	 */
	private static void showError(String fin, int orderNr, String meldung)
	{
		// Angle brackets are escaped before "<br>" is inserted, so the line breaks added next stay
		// markup while brackets in the message are displayed as text.
		meldung = meldung.replace(">", "&gt;");
		meldung = meldung.replace("<", "&lt;");
		
		meldung = meldung.replace("\n", "<br>");
		// replaceAll takes a regex, but two spaces match literally. Each non-overlapping pair
		// becomes " &nbsp;" so HTML does not collapse the run: four spaces become " &nbsp;
		// &nbsp;".
		meldung = meldung.replaceAll("  ", " &nbsp;");

		String errorString = "<span style='color:red'>Die Abfrage ergab einen Fehler:</span><br><span style='color:red'>" + meldung + "</span>";

		_showError(fin, orderNr, errorString);
	}
	
	private static void showError(String fin, int orderNr, String errorCode, String errorMessage)
	{
		// Both values are escaped before the line breaks and spaces are replaced; doing it the
		// other way round would turn the inserted "<br>" into visible "&lt;br&gt;".
		errorCode = escapeHtml(errorCode);
		errorMessage = escapeHtml(errorMessage);
		errorMessage = errorMessage.replace("\n", "<br>");
		errorMessage = errorMessage.replaceAll("  ", " &nbsp;");

		StringBuilder errorString = new StringBuilder();
		
		// The dialog shows a red header followed by a two-row table holding the error code and the
		// message exactly as the server reported them.
		errorString.append("<span style='color:red'>ETIS meldete einen Fehler bei der Abfrage.<br>Die nachfolgende Meldung kommt direkt von Ford:<br><br></span>");
		
		errorString.append("<table>");
		errorString.append("<tr><td valign=\"top\">Fehlercode:</td><td>" + errorCode + "</td></tr>");
		errorString.append("<tr><td valign=\"top\">Fehlermeldung:</td><td>" + errorMessage + "</td></tr>");
		errorString.append("</table>");

		_showError(fin, orderNr, errorString.toString());
	}

	/**
	 * Zeigt eine abgefangene Exception an.
	 * 
	 * @param fin
	 *            FIN
	 * @param t
	 *            Exception
	 */
	private static void showError(String fin, int orderNr, Throwable t)
	{
		// A message "A" whose cause reads "B" gives "Fehler: A (B)"; without a cause only "Fehler:
		// A" is shown.
		String meldung = "Fehler: " + t.getLocalizedMessage();
		if (t.getCause() != null)
		{
			meldung += " (" + t.getCause().getLocalizedMessage() + ")";
		}
		// Escaping happens after the cause has been appended, so the cause's text is escaped as
		// well.
		meldung = escapeHtml(meldung);

		String errorString = "<span style='color:red'>Die Abfrage ergab einen Fehler:</span><br><span style='color:red'>" + meldung + "</span>";

		_showError(fin, orderNr, errorString);
	}
	
	/**
	 * Keeps the client so that incoming requests can reach its server engine later.
	 */
	public WebGOASIS(Client client)
	{
		this.client = client;
	}
	
	/**
	 * Handles only the method "checkClaimsForVin"; the check itself runs asynchronously, and the
	 * reply carries no result.
	 */
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		if ("checkClaimsForVin".equals(request.getMethod()))
		{
			// All four parameters are checked on the calling thread, before any worker thread is
			// started.
			request.requireParameterNonNull("vin").requireParameterNonNull("auftrag").requireParameterNonNull("displayControl").requireParameterNonNull("sendResult");

			final JSONObject params = request.getParams();
			// The worker thread is named after the VIN. The campaign array it produces is
			// discarded, so results reach the user only through the dialogs that displayControl
			// enables.
			new Thread("FSA-Abfrage " + params.getString("vin"))
			{
				@Override
				public void run()
				{
					checkClaimsForVin(client.getServerEngine(), dmsSession.getLoginSession(), params.getString("vin"), params.getInt("auftrag"), params.getInt("displayControl"),
							params.getBoolean("sendResult"));
				}
			}.start();

			// Returned immediately, without waiting for the server query started above.
			return GenericResponse.EMPTY_RESPONSE;
		}
		
		// Any other method name is rejected with NO_SUCH_METHOD, and the requested name is passed
		// along in the exception.
		throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
	}
	

}
