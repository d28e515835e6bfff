/*
 * Callback that Notification invokes for each mouse click on its content panel, passing the raw
 * event.
 */
package de.bravania.client.notification;

import java.awt.event.MouseEvent;

/**
 * Wird benachrichtigt, wenn der Anwender auf eine {@link Notification} klickt.
 */
@FunctionalInterface
public interface ClickListener {

    void mouseClicked(Notification notification, MouseEvent e);
}
