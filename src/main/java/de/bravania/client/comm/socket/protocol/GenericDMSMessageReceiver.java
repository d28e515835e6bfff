package de.bravania.client.comm.socket.protocol;

import de.bravania.client.dms.session.DMSSession;
import de.fernausoft.commons.parameter.ParameterList;

/**
 * Empfänger von Nachrichten eines DMS-Programms in Kommandozeilenform ({@code --name wert}); der
 * DMSSessionContext registriert ihn unter einem Modulnamen.
 */
public interface GenericDMSMessageReceiver {

    /**
     * @param session die DMS-Session des sendenden Programms
     * @param method die aufgerufene Methode
     * @param parameterList die Parameter der Nachricht
     * @return die Antwort an das Programm
     * @throws GenericDMSMessageReceiverException wenn die Nachricht nicht bearbeitet werden kann
     */
    String messageReceived(DMSSession session, String method, ParameterList parameterList) throws GenericDMSMessageReceiverException;
}
