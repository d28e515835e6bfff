/*
 * Thin wrapper that passes generic requests to ServerEngine.callGenericService and shapes the
 * result: a JSON object becomes a GenericResponse, and anything else yields the shared empty
 * response.
 */
package de.bravania.client.server;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

import org.json.JSONObject;

/**
 * Schickt generische Anfragen (Modul, Methode, JSON-Parameter) über die Verbindung des
 * {@link ServerEngine} an den Server.
 */
public class GenericService {

    private final ServerEngine serverEngine;

    GenericService(ServerEngine serverEngine) {
        this.serverEngine = serverEngine;
    }

    /**
     * @param session die Anmeldung, in deren Namen gefragt wird, oder {@code null}
     * @return die Antwort des Moduls; {@link GenericResponse#EMPTY_RESPONSE}, wenn es nichts liefert
     */
    public GenericResponse sendMessageWithReturn(LoginSession session, GenericRequest request) throws GenericException, ServiceException {
        Object result = serverEngine.callGenericService(session, request);
        // Example: a result of null or a bare string both yield EMPTY_RESPONSE, so callers cannot
        // tell them apart.
        if (result instanceof JSONObject json) {
            return new GenericResponse(json);
        }
        return GenericResponse.EMPTY_RESPONSE;
    }

    public void sendMessageWithVoidReturn(LoginSession session, GenericRequest request) throws ServiceException, GenericException {
        // The result is discarded, but server errors still arrive as GenericException or
        // ServiceException.
        serverEngine.callGenericService(session, request);
    }
}
