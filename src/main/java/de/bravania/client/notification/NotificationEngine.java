/*
 * Keeps the open notifications in a bottom-to-top list and places their windows in a column at the
 * lower right of the screen, above the taskbar. All list access and window work is moved onto the
 * event dispatch thread by onEventThread, and callers on other threads block until it is done.
 * addNotification appends and restacks; Notification.close calls removed, which restacks so
 * windows above a closed one move down. A minimized flag hides all windows and keeps new ones
 * hidden until restore.
 */
package de.bravania.client.notification;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Zeigt Benachrichtigungen als kleine rahmenlose Fenster unten rechts über der Taskleiste an; jede neue
 * erscheint über den vorhandenen, beim Schließen rücken die darüber liegenden nach unten.
 */
public class NotificationEngine {

    /**
     * Art der Benachrichtigung (bestimmt das Symbol).
     */
    public enum NotificationType {
        Information, Warning
    }

    /** Abstand zum rechten Bildschirmrand und zwischen den Benachrichtigungen. */
    static final int GAP = 10;
    /** Angenommene Höhe der Taskleiste, wenn das System keine meldet. */
    static final int DEFAULT_TASKBAR_HEIGHT = 45;

    /** Von unten nach oben; nur auf dem Event-Dispatch-Thread verwendet. */
    private final List<Notification> notifications = new ArrayList<>();
    private boolean minimized;

    public NotificationEngine() {
    }

    /**
     * Zeigt eine Benachrichtigung an.
     *
     * @param timeout   Anzeigedauer in ms; &lt;= 0 bleibt bis zum Schließen
     * @param closeable mit Schließen-Knopf
     */
    public Notification addNotification(NotificationType type, String title, String text, int timeout, boolean closeable) {
        return onEventThread(() -> {
            // Null title or text become empty strings, since Notification escapes the text with
            // String.replace and would fail on null.
            Notification notification = new Notification(this, type, title == null ? "" : title, text == null ? "" : text,
                    timeout, closeable);
            notifications.add(notification);
            layout();
            // layout runs before the window is shown, so it appears directly at its final place;
            // while minimized it is stacked but stays hidden.
            notification.getWindow().setVisible(!minimized);
            return notification;
        });
    }

    /**
     * Blendet alle Benachrichtigungen aus; neue bleiben bis {@link #restore()} ausgeblendet.
     */
    public void minimize() {
        onEventThread(() -> setAllVisible(false));
    }

    /**
     * Zeigt alle ausgeblendeten Benachrichtigungen wieder an.
     */
    public void restore() {
        onEventThread(() -> setAllVisible(true));
    }

    /**
     * Wird von einer geschlossenen Benachrichtigung gerufen; die darüber liegenden rücken nach.
     */
    void removed(Notification notification) {
        notifications.remove(notification);
        layout();
    }

    List<Notification> getNotifications() {
        return notifications;
    }

    private void setAllVisible(boolean visible) {
        // Remembered so addNotification also hides notifications created while minimized.
        minimized = !visible;
        for (Notification notification : notifications) {
            notification.getWindow().setVisible(visible);
        }
    }

    /**
     * Stapelt die Fenster rechtsbündig von der Unterkante des Arbeitsbereichs (über der Taskleiste) nach oben.
     */
    private void layout() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle usable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Taskbar height is screen height minus usable height, with 45 assumed when that is 0.
        // Example: screen 1920x1080 and usable height 1040 give 40, so bottom starts at 1040. A
        // 300x80 window then goes to x 1610, y 950, 10 pixels above the taskbar, and the next one
        // sits 10 pixels above that.
        int taskBarHeight = screen.height - usable.height;
        if (taskBarHeight == 0) {
            taskBarHeight = DEFAULT_TASKBAR_HEIGHT;
        }
        int bottom = screen.height - taskBarHeight;
        for (Notification notification : notifications) {
            JWindow window = notification.getWindow();
            bottom -= GAP + window.getHeight();
            window.setLocation(screen.width - GAP - window.getWidth(), bottom);
        }
    }

    static void onEventThread(Runnable runnable) {
        onEventThread(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Führt auf dem Event-Dispatch-Thread aus und wartet auf das Ergebnis.
     */
    static <T> T onEventThread(Supplier<T> supplier) {
        // Runs directly when already on the event thread, because invokeAndWait from that thread
        // throws.
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        // A one-element list carries the supplier's result out of the lambda, where a local
        // variable cannot be assigned.
        List<T> result = new ArrayList<>(1);
        try {
            SwingUtilities.invokeAndWait(() -> result.add(supplier.get()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Unterbrochen beim Anzeigen einer Benachrichtigung", e);
        } catch (InvocationTargetException e) {
            // Runtime exceptions from the supplier are rethrown unchanged, so callers see the same
            // exception as on the event thread; other causes are wrapped.
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            }
            throw new IllegalStateException(e.getCause());
        }
        return result.get(0);
    }
}
