/*
 * Stand-in for the DMS server framework's API (outside code, not available here): marker interface
 * for the constants of a service.
 */
package de.dmsserver.api.comm.endpoint.service;

public interface ServiceStatics {
}
