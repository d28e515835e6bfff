/*
 * Result of an FSA lookup, written to JSON by genericToJSON and rebuilt by parse from the same
 * keys. The error flag, the FSA list and the labelled vehicle fields are independent: setError
 * clears neither the list nor the fields, so a response can carry both. Each extra field has a
 * label partner ending in Lit, and all of them are plain strings copied as they are. parse
 * tolerates missing keys and fails only on list entries that are not objects.
 */
package de.bravania.shared.service.manufacturer.ford;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Antwort des DMS-Servers auf eine {@link ProxyFSARequest}: entweder ein Fehler des Ford Dienstes
 * (Code und Meldung) oder die offenen Service Aktionen mit zusätzlichen Fahrzeuginformationen.
 * Zu jeder Zusatzinformation liefert Ford eine Beschriftung ("...Lit"), die leer sein kann.
 */
public class ProxyFSAResponse {

    /**
     * Eine offene Service Aktion: Kampagnennummer und Beschreibung.
     */
    public static class FSA {

        /**
         * Set only through the constructor; either may be null when parse found no value.
         */
        private final String campNbr;
        private final String campMsgText;

        public FSA(String campNbr, String campMsgText) {
            this.campNbr = campNbr;
            this.campMsgText = campMsgText;
        }

        public String getCampNbr() {
            return campNbr;
        }

        public String getCampMsgText() {
            return campMsgText;
        }

        /**
         * Used by the outer genericToJSON; null values are left out of the object by put.
         */
        JSONObject genericToJSON() {
            JSONObject json = new JSONObject();
            json.put("campNbr", campNbr);
            json.put("campMsgText", campMsgText);
            return json;
        }

        /**
         * A missing key yields null rather than an exception.
         */
        static FSA parse(JSONObject json) {
            return new FSA(json.optString("campNbr", null), json.optString("campMsgText", null));
        }
    }

    /**
     * Becomes true only through setError; nothing in this class resets it.
     */
    private boolean error;
    private String errorCode;
    private String errorMessage;
    /**
     * Final and only grown by addFsa, so entries are never removed or replaced.
     */
    private final List<FSA> fsaList = new ArrayList<>();
    private String lastKnownCountryLit;
    private String lastKnownCountry;
    private String ownerEffectiveDateLit;
    private String ownerEffectiveDate;
    private String vehicleRepairHistoryLit;
    private String vehicleRepairHistoryMessage;

    public boolean isError() {
        return error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Kennzeichnet die Antwort als Fehler des Ford Dienstes.
     */
    public void setError(String errorCode, String errorMessage) {
        // The FSA list and the vehicle fields are left as they are.
        this.error = true;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * @return die offenen Service Aktionen; leer, wenn keine vorliegen
     */
    public Collection<FSA> getFsaList() {
        // A read-only view of the live list: later addFsa calls show through it, but callers
        // cannot change it.
        return Collections.unmodifiableList(fsaList);
    }

    public void addFsa(FSA fsa) {
        fsaList.add(fsa);
    }

    public String getLastKnownCountryLit() {
        return lastKnownCountryLit;
    }

    public void setLastKnownCountryLit(String lastKnownCountryLit) {
        this.lastKnownCountryLit = lastKnownCountryLit;
    }

    public String getLastKnownCountry() {
        return lastKnownCountry;
    }

    public void setLastKnownCountry(String lastKnownCountry) {
        this.lastKnownCountry = lastKnownCountry;
    }

    public String getOwnerEffectiveDateLit() {
        return ownerEffectiveDateLit;
    }

    public void setOwnerEffectiveDateLit(String ownerEffectiveDateLit) {
        this.ownerEffectiveDateLit = ownerEffectiveDateLit;
    }

    public String getOwnerEffectiveDate() {
        return ownerEffectiveDate;
    }

    public void setOwnerEffectiveDate(String ownerEffectiveDate) {
        this.ownerEffectiveDate = ownerEffectiveDate;
    }

    public String getVehicleRepairHistoryLit() {
        return vehicleRepairHistoryLit;
    }

    public void setVehicleRepairHistoryLit(String vehicleRepairHistoryLit) {
        this.vehicleRepairHistoryLit = vehicleRepairHistoryLit;
    }

    public String getVehicleRepairHistoryMessage() {
        return vehicleRepairHistoryMessage;
    }

    public void setVehicleRepairHistoryMessage(String vehicleRepairHistoryMessage) {
        this.vehicleRepairHistoryMessage = vehicleRepairHistoryMessage;
    }

    /**
     * put drops keys whose value is null, so absent strings vanish from the JSON and parse
     * restores them as null. fsaList is always written, as an empty array when there are no
     * entries.
     */
    public JSONObject genericToJSON() {
        JSONObject json = new JSONObject();
        json.put("error", error);
        json.put("errorCode", errorCode);
        json.put("errorMessage", errorMessage);
        JSONArray list = new JSONArray();
        for (FSA fsa : fsaList) {
            list.put(fsa.genericToJSON());
        }
        json.put("fsaList", list);
        json.put("lastKnownCountryLit", lastKnownCountryLit);
        json.put("lastKnownCountry", lastKnownCountry);
        json.put("ownerEffectiveDateLit", ownerEffectiveDateLit);
        json.put("ownerEffectiveDate", ownerEffectiveDate);
        json.put("vehicleRepairHistoryLit", vehicleRepairHistoryLit);
        json.put("vehicleRepairHistoryMessage", vehicleRepairHistoryMessage);
        return json;
    }

    public static ProxyFSAResponse parse(JSONObject json) {
        ProxyFSAResponse response = new ProxyFSAResponse();
        // Code and message are read only when error is true: {"error":false,"errorCode":"E1"}
        // yields a response with a null error code.
        if (json.optBoolean("error")) {
            response.setError(json.optString("errorCode", null), json.optString("errorMessage", null));
        }
        // optJSONArray returns null when the key is missing or not an array, which leaves the list
        // empty.
        JSONArray list = json.optJSONArray("fsaList");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object.
                response.addFsa(FSA.parse(list.getJSONObject(i)));
            }
        }
        response.setLastKnownCountryLit(json.optString("lastKnownCountryLit", null));
        response.setLastKnownCountry(json.optString("lastKnownCountry", null));
        response.setOwnerEffectiveDateLit(json.optString("ownerEffectiveDateLit", null));
        response.setOwnerEffectiveDate(json.optString("ownerEffectiveDate", null));
        response.setVehicleRepairHistoryLit(json.optString("vehicleRepairHistoryLit", null));
        response.setVehicleRepairHistoryMessage(json.optString("vehicleRepairHistoryMessage", null));
        return response;
    }
}
