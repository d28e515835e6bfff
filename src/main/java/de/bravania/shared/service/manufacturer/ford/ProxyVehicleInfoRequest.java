/*
 * Request object that holds only a VIN. genericToJSON writes it to JSON and parse reads it back; a
 * null VIN is left out of the JSON and parses back as null.
 */
package de.bravania.shared.service.manufacturer.ford;

import org.json.JSONObject;

/**
 * Anfrage an den DMS-Server: Ford GOASIS Fahrzeuginformation (Kenndaten) zu einer VIN.
 */
public class ProxyVehicleInfoRequest {

    private String vin;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public JSONObject genericToJSON() {
        JSONObject json = new JSONObject();
        json.put("vin", vin);
        return json;
    }

    public static ProxyVehicleInfoRequest parse(JSONObject json) {
        ProxyVehicleInfoRequest request = new ProxyVehicleInfoRequest();
        request.setVin(json.optString("vin", null));
        return request;
    }
}
