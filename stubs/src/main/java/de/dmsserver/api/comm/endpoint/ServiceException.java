/*
 * Stand-in for the DMS server framework's API (outside code, not available here): the exception a
 * service call raises; it carries the service's error code (DMSServiceStatics.ERROR_*).
 */
package de.dmsserver.api.comm.endpoint;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public ServiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ServiceException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
