/*
 * Callback pair for the start and end of sessions, both typed to AbstractDMSSession.
 */
package de.bravania.client.dms.session;

/**
 * Wird benachrichtigt, wenn im {@link DMSSessionContext} eine DMS-Sitzung startet oder endet.
 */
public interface DMSSessionContextListener {

    void dmsSessionStarted(AbstractDMSSession session);

    void dmsSessionClosed(AbstractDMSSession session);
}
