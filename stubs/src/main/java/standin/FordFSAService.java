/*
 * Stand-in: steht für den Ford FSA Webdienst (Service Aktionen, GOASIS Fahrzeughistorie und
 * Fahrzeuginformation), den der DMS-Server im Modul "Ford::FSA" für den Client abfragt. Die
 * Antworten kommen aus einer JSON-Datendatei (standin.ford-data, z.B. stubs/ford-data.json):
 *
 *   { "<VIN>": { "campaigns": [ { "campNbr": "...", "campMsgText": "..." } ],
 *                "extra": { "lastKnownCountryLit": "...", "lastKnownCountry": "...", ... },
 *                "history": { ... }, "info": { ... } },
 *     "<VIN>": { "error": { "code": "...", "message": "..." } } }
 *
 * Eine unbekannte VIN hat keine Service Aktionen; Historie und Information beantwortet der
 * Dienst dann mit HTTP-Status 404. Ein Ergebnis, das in einen Auftrag geschrieben werden soll
 * (writeToDMS), wird an die Datei ford-fsa-auftraege.log neben der Datendatei angehängt.
 */
package standin;

import de.bravania.shared.service.manufacturer.ford.ProxyFSARequest;
import de.bravania.shared.service.manufacturer.ford.ProxyFSAResponse;
import de.bravania.shared.service.manufacturer.ford.ProxyVehicleHistoryRequest;
import de.bravania.shared.service.manufacturer.ford.ProxyVehicleHistoryResponse;
import de.bravania.shared.service.manufacturer.ford.ProxyVehicleInfoRequest;
import de.bravania.shared.service.manufacturer.ford.ProxyVehicleInfoResponse;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FordFSAService {

    private static final Logger LOG = LoggerFactory.getLogger(FordFSAService.class);

    /** Datei neben der Datendatei, an die die in Aufträge zu schreibenden Ergebnisse angehängt werden. */
    public static final String ORDER_LOG = "ford-fsa-auftraege.log";

    // Jackson behält die Reihenfolge der Felder aus der Datendatei in den Antworten bei.
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path dataFile;

    public FordFSAService(Path dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * Beantwortet eine Anfrage des Moduls "Ford::FSA".
     *
     * @param method getFSA, getVehicleHistory oder getVehicleInfo
     * @param params die Parameter der Anfrage (JSON der Proxy*Request-Klassen)
     * @return die Antwort (JSON der Proxy*Response-Klassen)
     * @throws GenericException bei einer unbekannten Methode, fehlender VIN oder unlesbarer Datendatei
     */
    public JSONObject handle(String method, JSONObject params) throws GenericException {
        switch (String.valueOf(method)) {
            case "getFSA":
                return getFSA(ProxyFSARequest.parse(params)).genericToJSON();
            case "getVehicleHistory":
                return getVehicleHistory(ProxyVehicleHistoryRequest.parse(params)).genericToJSON();
            case "getVehicleInfo":
                return getVehicleInfo(ProxyVehicleInfoRequest.parse(params)).genericToJSON();
            default:
                throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Ford::FSA kennt die Methode nicht: " + method);
        }
    }

    private ProxyFSAResponse getFSA(ProxyFSARequest request) throws GenericException {
        String vin = requireVin(request.getVin());
        JsonNode vehicle = loadVehicle(vin);
        ProxyFSAResponse response = new ProxyFSAResponse();
        JsonNode error = vehicle.get("error");
        if (error != null) {
            response.setError(text(error, "code"), text(error, "message"));
            LOG.info("FSA-Abfrage VIN {}: Fehler {}", vin, response.getErrorCode());
            return response;
        }
        for (JsonNode campaign : vehicle.path("campaigns")) {
            response.addFsa(new ProxyFSAResponse.FSA(text(campaign, "campNbr"), text(campaign, "campMsgText")));
        }
        JsonNode extra = vehicle.path("extra");
        response.setLastKnownCountryLit(text(extra, "lastKnownCountryLit"));
        response.setLastKnownCountry(text(extra, "lastKnownCountry"));
        response.setOwnerEffectiveDateLit(text(extra, "ownerEffectiveDateLit"));
        response.setOwnerEffectiveDate(text(extra, "ownerEffectiveDate"));
        response.setVehicleRepairHistoryLit(text(extra, "vehicleRepairHistoryLit"));
        response.setVehicleRepairHistoryMessage(text(extra, "vehicleRepairHistoryMessage"));
        LOG.info("FSA-Abfrage VIN {}: {} Service Aktion(en)", vin, response.getFsaList().size());
        if (request.isWriteToDMS()) {
            writeToOrder(vin, request.getOrderNr(), response);
        }
        return response;
    }

    private ProxyVehicleHistoryResponse getVehicleHistory(ProxyVehicleHistoryRequest request) throws GenericException {
        String vin = requireVin(request.getVin());
        JsonNode vehicle = loadVehicle(vin);
        JsonNode error = vehicle.get("error");
        if (error != null) {
            return new ProxyVehicleHistoryResponse(500, error.toString());
        }
        JsonNode history = vehicle.get("history");
        if (history == null) {
            return new ProxyVehicleHistoryResponse(404, notFound(vin));
        }
        String symptomCd = request.getSymptomCd();
        if (symptomCd != null && history.path("repairs").isArray()) {
            // Mit Symptomcode liefert der Dienst nur die Reparaturen zu diesem Symptom.
            ArrayNode matching = MAPPER.createArrayNode();
            for (JsonNode repair : history.get("repairs")) {
                if (symptomCd.equalsIgnoreCase(repair.path("symptomCode").asText())) {
                    matching.add(repair);
                }
            }
            history = ((ObjectNode) history.deepCopy()).set("repairs", matching);
        }
        return new ProxyVehicleHistoryResponse(200, history.toString());
    }

    private ProxyVehicleInfoResponse getVehicleInfo(ProxyVehicleInfoRequest request) throws GenericException {
        String vin = requireVin(request.getVin());
        JsonNode vehicle = loadVehicle(vin);
        JsonNode error = vehicle.get("error");
        if (error != null) {
            return new ProxyVehicleInfoResponse(500, error.toString());
        }
        JsonNode info = vehicle.get("info");
        if (info == null) {
            return new ProxyVehicleInfoResponse(404, notFound(vin));
        }
        return new ProxyVehicleInfoResponse(200, info.toString());
    }

    private static String requireVin(String vin) throws GenericException {
        if (vin == null || vin.isBlank()) {
            throw new GenericException(ErrorCode.MISSING_PARAMETER, "Parameter fehlt: vin");
        }
        return vin.strip().toUpperCase(Locale.ROOT);
    }

    private static String notFound(String vin) {
        return MAPPER.createObjectNode().put("status", 404).put("message", "No vehicle found for VIN " + vin).toString();
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Liest die Datendatei bei jeder Anfrage, damit Änderungen ohne Neustart gelten.
     *
     * @return die Daten der VIN; ein leeres Objekt, wenn die VIN unbekannt ist
     */
    private JsonNode loadVehicle(String vin) throws GenericException {
        try {
            JsonNode vehicle = MAPPER.readTree(dataFile.toFile()).get(vin);
            return vehicle != null && vehicle.isObject() ? vehicle : MAPPER.createObjectNode();
        } catch (IOException e) {
            LOG.error("Ford-Datendatei {} nicht lesbar", dataFile, e);
            throw new GenericException(ErrorCode.INTERNAL_ERROR, "Ford-Datendatei nicht lesbar: " + e.getMessage());
        }
    }

    private void writeToOrder(String vin, int orderNr, ProxyFSAResponse response) throws GenericException {
        List<String> numbers = new ArrayList<>();
        for (ProxyFSAResponse.FSA fsa : response.getFsaList()) {
            numbers.add(fsa.getCampNbr());
        }
        String line = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " Auftrag " + orderNr + " VIN " + vin
                + " Service Aktionen: " + (numbers.isEmpty() ? "keine" : String.join(";", numbers)) + System.lineSeparator();
        Path orderLog = dataFile.toAbsolutePath().resolveSibling(ORDER_LOG);
        try {
            Files.writeString(orderLog, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.error("FSA-Ergebnis für Auftrag {} nicht geschrieben", orderNr, e);
            throw new GenericException(ErrorCode.INTERNAL_ERROR, "FSA-Ergebnis nicht in den Auftrag geschrieben: " + e.getMessage());
        }
        LOG.info("FSA-Ergebnis in Auftrag {} geschrieben: {}", orderNr, line.strip());
    }
}
