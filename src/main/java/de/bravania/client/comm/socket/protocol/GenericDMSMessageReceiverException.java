/*
 * Thrown by GenericDMSMessageReceiver implementations. It has only a message constructor, so no
 * cause travels with it.
 */
package de.bravania.client.comm.socket.protocol;

/**
 * Eine Nachricht eines DMS-Programms konnte nicht bearbeitet werden; die Meldung geht als Antwort
 * an das Programm zurück.
 */
public class GenericDMSMessageReceiverException extends Exception {

    private static final long serialVersionUID = 1L;

    public GenericDMSMessageReceiverException(String message) {
        super(message);
    }
}
