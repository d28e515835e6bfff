/*
 * Single callback; AbstractDMSSession.shutdown invokes it once per listener after stopping the
 * programs.
 */
package de.bravania.client.dms.session;

/**
 * Wird benachrichtigt, wenn eine DMS-Sitzung endet.
 */
public interface DMSSessionListener {

    void dmsSessionStopped(DMSSession session);
}
