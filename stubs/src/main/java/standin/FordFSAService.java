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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FordFSAService {

    private static final Logger LOG = LoggerFactory.getLogger(FordFSAService.class);

    /** Datei neben der Datendatei, an die die in Aufträge zu schreibenden Ergebnisse angehängt werden. */
    public static final String ORDER_LOG = "ford-fsa-auftraege.log";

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
        JSONObject vehicle = loadVehicle(vin);
        ProxyFSAResponse response = new ProxyFSAResponse();
        JSONObject error = vehicle.optJSONObject("error");
        if (error != null) {
            response.setError(error.optString("code", null), error.optString("message", null));
            LOG.info("FSA-Abfrage VIN {}: Fehler {}", vin, response.getErrorCode());
            return response;
        }
        JSONArray campaigns = vehicle.optJSONArray("campaigns");
        if (campaigns != null) {
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject campaign = campaigns.getJSONObject(i);
                response.addFsa(new ProxyFSAResponse.FSA(campaign.optString("campNbr", null),
                        campaign.optString("campMsgText", null)));
            }
        }
        JSONObject extra = vehicle.optJSONObject("extra");
        if (extra != null) {
            response.setLastKnownCountryLit(extra.optString("lastKnownCountryLit", null));
            response.setLastKnownCountry(extra.optString("lastKnownCountry", null));
            response.setOwnerEffectiveDateLit(extra.optString("ownerEffectiveDateLit", null));
            response.setOwnerEffectiveDate(extra.optString("ownerEffectiveDate", null));
            response.setVehicleRepairHistoryLit(extra.optString("vehicleRepairHistoryLit", null));
            response.setVehicleRepairHistoryMessage(extra.optString("vehicleRepairHistoryMessage", null));
        }
        LOG.info("FSA-Abfrage VIN {}: {} Service Aktion(en)", vin, response.getFsaList().size());
        if (request.isWriteToDMS()) {
            writeToOrder(vin, request.getOrderNr(), response);
        }
        return response;
    }

    private ProxyVehicleHistoryResponse getVehicleHistory(ProxyVehicleHistoryRequest request) throws GenericException {
        String vin = requireVin(request.getVin());
        JSONObject vehicle = loadVehicle(vin);
        JSONObject error = vehicle.optJSONObject("error");
        if (error != null) {
            return new ProxyVehicleHistoryResponse(500, error.toString());
        }
        JSONObject history = vehicle.optJSONObject("history");
        if (history == null) {
            return new ProxyVehicleHistoryResponse(404, notFound(vin));
        }
        String symptomCd = request.getSymptomCd();
        JSONArray repairs = history.optJSONArray("repairs");
        if (symptomCd != null && repairs != null) {
            // Mit Symptomcode liefert der Dienst nur die Reparaturen zu diesem Symptom.
            JSONArray matching = new JSONArray();
            for (int i = 0; i < repairs.length(); i++) {
                JSONObject repair = repairs.optJSONObject(i);
                if (repair != null && symptomCd.equalsIgnoreCase(repair.optString("symptomCode"))) {
                    matching.put(repair);
                }
            }
            history = new JSONObject(history.toString()).put("repairs", matching);
        }
        return new ProxyVehicleHistoryResponse(200, history.toString());
    }

    private ProxyVehicleInfoResponse getVehicleInfo(ProxyVehicleInfoRequest request) throws GenericException {
        String vin = requireVin(request.getVin());
        JSONObject vehicle = loadVehicle(vin);
        JSONObject error = vehicle.optJSONObject("error");
        if (error != null) {
            return new ProxyVehicleInfoResponse(500, error.toString());
        }
        JSONObject info = vehicle.optJSONObject("info");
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
        return new JSONObject().put("status", 404).put("message", "No vehicle found for VIN " + vin).toString();
    }

    /**
     * Liest die Datendatei bei jeder Anfrage, damit Änderungen ohne Neustart gelten.
     *
     * @return die Daten der VIN; ein leeres Objekt, wenn die VIN unbekannt ist
     */
    private JSONObject loadVehicle(String vin) throws GenericException {
        try {
            JSONObject data = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
            JSONObject vehicle = data.optJSONObject(vin);
            return vehicle != null ? vehicle : new JSONObject();
        } catch (IOException | JSONException e) {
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
