/*
 * Wraps the JSONObject given to the constructor as the response content. EMPTY_RESPONSE is a
 * single shared instance for replies that have no content.
 */
package de.lanvotix.generic;

import org.json.JSONObject;

/**
 * Antwort auf eine generische Anfrage; ihr Inhalt ist ein JSON-Objekt.
 */
public class GenericResponse {

    /** Antwort ohne Inhalt. */
    public static final GenericResponse EMPTY_RESPONSE = new GenericResponse(new JSONObject());

    private final JSONObject response;

    public GenericResponse(JSONObject response) {
        this.response = response;
    }

    public JSONObject getResponse() {
        return response;
    }
}
