/*
 * Turns a Ford service response into one HTML string: a header table with the VIN and optional
 * symptom code, followed by either an error section or a recursive rendering of the parsed JSON.
 * render picks the branch from the HTTP status. appendValue walks the JSON tree and chooses, for
 * each node, between a key-value table, a column table, a line list or plain text. label and
 * escapeHtml shape every key and value that is written.
 */
package de.bravania.client.dms.tools.ford.webgoasis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Bereitet die Antwort der Ford GOASIS Fahrzeughistorie bzw. Fahrzeuginformation als HTML fuer
 * die Anzeige in einem JEditorPane auf: eine Fehlerseite bei einem HTTP-Status ungleich 200,
 * sonst die JSON-Antwort als verschachtelte Tabellen.
 */
final class VehicleHistoryHtmlRenderer
{
	// Jackson behaelt die Reihenfolge der Felder aus der Antwort bei und lehnt Text nach dem
	// JSON-Wert ab.
	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

	/**
	 * Every nested table opens with this same tag, and the collapsed borders keep nested tables
	 * from showing doubled lines.
	 */
	private static final String TABLE = "<table border='1' cellspacing='0' cellpadding='3' style='border-collapse:collapse;'>";

	private VehicleHistoryHtmlRenderer()
	{
	}

	/**
	 * @param httpStatus HTTP-Status des Ford Dienstes
	 * @param rawResponse Antwort des Ford Dienstes (JSON-Text)
	 * @param vin abgefragte VIN
	 * @param symptomCode Symptomcode der Abfrage oder null
	 * @return HTML-Dokument
	 * @throws IOException wenn die Antwort bei Status 200 kein JSON-Objekt oder -Array ist
	 */
	static String render(int httpStatus, String rawResponse, String vin, String symptomCode) throws IOException
	{
		StringBuilder html = new StringBuilder("<html><body style='font-family:tahoma;font-size:11pt;'>");
		html.append("<table cellpadding='2' cellspacing='0'>");
		html.append("<tr><td>VIN:</td><td><b>").append(escapeHtml(vin)).append("</b></td></tr>");
		if (symptomCode != null)
			html.append("<tr><td>Symptomcode:</td><td><b>").append(escapeHtml(symptomCode)).append("</b></td></tr>");
		html.append("</table><br>");

		// Any status other than 200, including other 2xx codes, produces the error section, and
		// the body is never parsed. The raw text is escaped and shown inside pre so its line
		// breaks survive.
		if (httpStatus != 200)
		{
			html.append("<p style='color:red'><b>Der Ford Dienst hat die Anfrage mit HTTP-Status ").append(httpStatus)
				.append(" beantwortet.</b></p>");
			if (httpStatus == 404)
				html.append("<p>Zu dieser VIN liegen bei Ford keine Daten vor.</p>");
			if (rawResponse != null && !rawResponse.isBlank())
				html.append("<p>Antwort des Dienstes:</p><pre>").append(escapeHtml(rawResponse)).append("</pre>");
		}
		else
		{
			// readTree liefert fuer leeren Text einen MissingNode; JsonProcessingException ist eine
			// IOException.
			JsonNode root = MAPPER.readTree(rawResponse == null ? "" : rawResponse);
			// A scalar root is rejected, and so is the MissingNode from an empty body. The message
			// quotes the raw text, or says the answer was empty.
			if (!root.isContainerNode())
				throw new IOException("Die Antwort des Ford Dienstes ist kein JSON-Objekt: "
					+ (rawResponse == null || rawResponse.isBlank() ? "leere Antwort" : rawResponse));
			appendValue(html, root);
		}
		return html.append("</body></html>").toString();
	}

	private static void appendValue(StringBuilder html, JsonNode node)
	{
		// An object becomes a two-column table of label and value, with rows in field order and
		// each value rendered recursively.
		if (node.isObject())
		{
			html.append(TABLE);
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();)
			{
				Map.Entry<String, JsonNode> field = it.next();
				html.append("<tr><td valign='top' bgcolor='#e8e8e8'><b>").append(escapeHtml(label(field.getKey())))
					.append("</b></td><td valign='top'>");
				appendValue(html, field.getValue());
				html.append("</td></tr>");
			}
			html.append("</table>");
		}
		else if (node.isArray() && node.size() > 0 && allObjects(node))
		{
			// Eine Liste von Objekten wird eine Tabelle mit einer Spalte je vorkommendem Feld.
			List<String> columns = new ArrayList<>();
			// The columns are the union of all field names in order of first appearance. For
			// example, [{"a":1},{"b":2}] gives columns a and b, with rows "1, –" and "–, 2".
			for (JsonNode element : node)
				element.fieldNames().forEachRemaining(name -> {
					if (!columns.contains(name))
						columns.add(name);
				});
			html.append(TABLE).append("<tr>");
			for (String column : columns)
				html.append("<th bgcolor='#e8e8e8' valign='top'>").append(escapeHtml(label(column))).append("</th>");
			html.append("</tr>");
			for (JsonNode element : node)
			{
				html.append("<tr>");
				for (String column : columns)
				{
					html.append("<td valign='top'>");
					// path returns a MissingNode for an absent field, and appendValue renders that
					// as a dash instead of failing.
					appendValue(html, element.path(column));
					html.append("</td>");
				}
				html.append("</tr>");
			}
			html.append("</table>");
		}
		else if (node.isArray())
		{
			// An empty array shows a single dash. Arrays of scalars, or of mixed types, list their
			// elements one per line.
			if (node.size() == 0)
				html.append("&ndash;");
			for (int i = 0; i < node.size(); i++)
			{
				if (i > 0)
					html.append("<br>");
				appendValue(html, node.get(i));
			}
		}
		else if (node.isNull() || node.isMissingNode() || node.asText().isBlank())
			html.append("&ndash;");
		else if (node.isBoolean())
			html.append(node.booleanValue() ? "ja" : "nein");
		else
			html.append(escapeHtml(node.asText()));
	}

	/**
	 * This returns true for an empty array, which is why the caller checks the size first, so an
	 * empty list reaches the dash branch.
	 */
	private static boolean allObjects(JsonNode array)
	{
		for (JsonNode element : array)
			if (!element.isObject())
				return false;
		return true;
	}

	/**
	 * Macht aus einem Feldnamen eine Beschriftung: "repairOrderDate" wird zu "Repair Order Date",
	 * "repair_date" zu "Repair date".
	 */
	private static String label(String key)
	{
		// A space is inserted only where a lowercase letter or digit is followed by an uppercase
		// letter, so "VIN" stays "VIN". A key such as "_" strips to empty and is returned
		// unchanged.
		String words = key.replace('_', ' ').replaceAll("([a-z0-9])([A-Z])", "$1 $2").strip();
		return words.isEmpty() ? key : Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	private static String escapeHtml(String value)
	{
		if (value == null)
			return "";
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped a second time. A null value becomes the empty string.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
			.replace("'", "&#39;");
	}
}
