/*
 * Mutable request bean that is filled by setters and written to JSON by genericToJSON; parse
 * rebuilds it from the same three keys. parse never fails on missing keys: vin becomes null,
 * writeToDMS false and orderNr 0. A null vin is dropped by put, so it also comes back as null
 * after a round trip.
 */
package de.bravania.shared.service.manufacturer.ford;

import org.json.JSONObject;

/**
 * Anfrage an den DMS-Server: offene Ford Service Aktionen (FSA) zu einer VIN. Auf Wunsch schreibt
 * der Server das Ergebnis zusätzlich in den angegebenen Auftrag.
 */
public class ProxyFSARequest {

    private String vin;
    private boolean writeToDMS;
    private int orderNr;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public boolean isWriteToDMS() {
        return writeToDMS;
    }

    public void setWriteToDMS(boolean writeToDMS) {
        this.writeToDMS = writeToDMS;
    }

    public int getOrderNr() {
        return orderNr;
    }

    public void setOrderNr(int orderNr) {
        this.orderNr = orderNr;
    }

    public JSONObject genericToJSON() {
        JSONObject json = new JSONObject();
        json.put("vin", vin);
        json.put("writeToDMS", writeToDMS);
        json.put("orderNr", orderNr);
        return json;
    }

    public static ProxyFSARequest parse(JSONObject json) {
        ProxyFSARequest request = new ProxyFSARequest();
        request.setVin(json.optString("vin", null));
        request.setWriteToDMS(json.optBoolean("writeToDMS"));
        request.setOrderNr(json.optInt("orderNr"));
        return request;
    }
}
