/*
 * Holds a VIN and an optional symptom code as a request and converts it to and from a JSONObject.
 * genericToJSON and parse work as a pair, so a request written by one is read back by the other
 * with the same field values, including null for a symptom code that was never set.
 */
package de.bravania.shared.service.manufacturer.ford;

import org.json.JSONObject;

/**
 * Anfrage an den DMS-Server: Ford GOASIS Fahrzeughistorie zu einer VIN, optional zu einem
 * Symptomcode.
 */
public class ProxyVehicleHistoryRequest {

    private String vin;
    private String symptomCd;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    /**
     * @return der Symptomcode oder {@code null}, wenn keiner angegeben ist
     */
    public String getSymptomCd() {
        return symptomCd;
    }

    public void setSymptomCd(String symptomCd) {
        this.symptomCd = symptomCd;
    }

    public JSONObject genericToJSON() {
        JSONObject json = new JSONObject();
        json.put("vin", vin);
        // JSONObject.put lässt den Schlüssel bei null weg; parse liest ihn dann wieder als null.
        json.put("symptomCd", symptomCd);
        return json;
    }

    public static ProxyVehicleHistoryRequest parse(JSONObject json) {
        ProxyVehicleHistoryRequest request = new ProxyVehicleHistoryRequest();
        // optString with a null default yields null both for a missing key and for a JSON null
        // value, so an absent vin stays null and never becomes an empty string.
        request.setVin(json.optString("vin", null));
        request.setSymptomCd(json.optString("symptomCd", null));
        return request;
    }
}
