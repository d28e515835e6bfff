/*
 * Stand-in for the DMS server framework's API (outside code, not available here): the exception
 * its remote endpoints raise when a call to the server fails.
 */
package de.dmsserver.api.comm.endpoint;

public class RemoteException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
