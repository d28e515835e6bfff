/*
 * A request addressed to a module by name, with a method and a JSONObject of parameters. toJSON
 * writes the three fields, and build(JSONObject) reads them back. params is never null: it starts
 * as an empty object, and build replaces it only with a non-null one.
 */
package de.lanvotix.generic;

import de.lanvotix.ErrorCode;

import org.json.JSONObject;

/**
 * Generische Anfrage an ein Modul: Modulname, Methode und Parameter als JSON-Objekt.
 */
public class GenericRequest {

    private final String module;
    private String method;
    private JSONObject params = new JSONObject();

    public GenericRequest(String module) {
        this.module = module;
    }

    public static GenericRequest build(String module, String method, JSONObject params) {
        GenericRequest request = new GenericRequest(module);
        request.setMethod(method);
        if (params != null) {
            request.params = params;
        }
        return request;
    }

    /**
     * Baut eine Anfrage aus ihrer JSON-Form ({@link #toJSON()}).
     */
    public static GenericRequest build(JSONObject json) {
        // module is required, and getString throws a JSONException when it is missing; method and
        // params may be absent.
        return build(json.getString("module"), json.optString("method", null), json.optJSONObject("params"));
    }

    public String getModule() {
        return module;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * @throws GenericException wenn der Parameter fehlt oder JSON-null ist
     */
    public GenericRequest requireParameterNonNull(String name) throws GenericException {
        // isNull is true both for a missing key and for a JSON null value, so either raises
        // MISSING_PARAMETER. Returning this lets checks for several names be chained.
        if (params.isNull(name)) {
            throw new GenericException(ErrorCode.MISSING_PARAMETER, "Parameter fehlt: " + name);
        }
        return this;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("module", module);
        // put drops a null method from the JSON, and build reads it back as null.
        json.put("method", method);
        json.put("params", params);
        return json;
    }
}
