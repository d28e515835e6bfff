/*
 * Receives the server host from ServerEngine after each connect and after each loss or shutdown.
 */
package de.bravania.client.server;

/**
 * Wird benachrichtigt, wenn die Verbindung zum Server steht oder abreißt.
 */
public interface ServerConnectionListener {

    void serverConnected(String remoteHost);

    void serverDisconnected(String remoteHost);
}
