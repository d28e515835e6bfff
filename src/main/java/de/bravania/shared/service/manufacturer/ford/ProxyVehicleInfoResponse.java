/*
 * Immutable pair of an HTTP status and an unparsed response body, with genericToJSON and parse
 * converting it to and from a JSONObject. A null body is omitted on write and read back as null.
 */
package de.bravania.shared.service.manufacturer.ford;

import org.json.JSONObject;

/**
 * Antwort des DMS-Servers auf eine {@link ProxyVehicleInfoRequest}: der HTTP-Status des Ford
 * Dienstes und dessen unveränderte Antwort (JSON-Text).
 */
public class ProxyVehicleInfoResponse {

    private final int httpStatus;
    private final String rawResponse;

    public ProxyVehicleInfoResponse(int httpStatus, String rawResponse) {
        this.httpStatus = httpStatus;
        this.rawResponse = rawResponse;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public JSONObject genericToJSON() {
        JSONObject json = new JSONObject();
        json.put("httpStatus", httpStatus);
        json.put("rawResponse", rawResponse);
        return json;
    }

    public static ProxyVehicleInfoResponse parse(JSONObject json) {
        // getInt throws a JSONException when httpStatus is absent or not a number, while an absent
        // rawResponse simply becomes null.
        return new ProxyVehicleInfoResponse(json.getInt("httpStatus"), json.optString("rawResponse", null));
    }
}
