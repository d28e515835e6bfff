package de.bravania.client;

import de.bravania.client.dms.session.DMSSession;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

/**
 * Empfänger generischer Nachrichten, die ein DMS-Programm an den Client schickt. Der Client
 * registriert ihn unter einem Modulnamen (z.B. {@code Ford::WebGOASIS}).
 */
public interface GenericMessageReceiver {

    /**
     * @param dmsSession die DMS-Session des sendenden Programms
     * @param request Methode und Parameter der Nachricht
     * @return die Antwort an das Programm
     * @throws GenericException wenn die Nachricht nicht bearbeitet werden kann
     */
    GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException;
}
