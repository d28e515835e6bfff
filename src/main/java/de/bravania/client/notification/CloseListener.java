package de.bravania.client.notification;

/**
 * Wird benachrichtigt, bevor und nachdem eine {@link Notification} geschlossen wird.
 */
public interface CloseListener {

    /**
     * Die Benachrichtigung soll geschlossen werden; {@link CloseEvent#comsumeEvent(boolean)} mit true lässt sie offen.
     */
    void notificationClosing(CloseEvent event);

    /**
     * Die Benachrichtigung wurde geschlossen.
     */
    void notificationClosed(CloseEvent event);
}
