/*
 * Drives NotificationEngine through its public calls and checks the windows it opens. A
 * notification with a positive timeout closes by itself, and one with zero or a negative timeout
 * stays open. The tests also cover a listener's veto, the originator reported to the closed
 * callback, where the windows sit on screen, and how minimize and restore switch visibility. Every
 * test adds notifications through add, which registers a listener that records originators in
 * closedBy, and then lets the event thread catch up with settle before it asserts.
 */
package de.bravania.client.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.notification.CloseEvent.CloseOriginator;
import de.bravania.client.notification.NotificationEngine.NotificationType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Rules of the notification windows: timeout, veto, who closed, stacking, minimize/restore.
 */
class NotificationEngineTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh engine and an
     * empty originator list.
     */
    private final NotificationEngine engine = new NotificationEngine();
    private final List<CloseOriginator> closedBy = new ArrayList<>();

    @AfterEach
    void closeAll() throws Exception {
        // Iterates over a copy, so disposing cannot disturb the loop if the engine drops closed
        // notifications from its own list; the work runs on the event thread like all other Swing
        // calls here.
        SwingUtilities.invokeAndWait(() -> new ArrayList<>(engine.getNotifications()).forEach(n -> n.getWindow().dispose()));
    }

    private Notification add(int timeout, boolean veto) {
        Notification n = engine.addNotification(NotificationType.Information, "Titel", "Text", timeout, true);
        n.addCloseListener(new CloseListener() {
            @Override
            public void notificationClosing(CloseEvent event) {
                // Passes the veto flag to the closing event; the tests expect true to keep the
                // window open.
                event.comsumeEvent(veto);
            }

            @Override
            public void notificationClosed(CloseEvent event) {
                // Only closes that went through reach this callback, so a vetoed close leaves no
                // entry in closedBy.
                closedBy.add(event.getCloseOriginator());
            }
        });
        return n;
    }

    /**
     * Sleeps so timers get a chance to fire, then queues an empty task and waits for it, so every
     * event queued earlier has run before the asserts read window state.
     */
    private static void settle(long millis) throws Exception {
        Thread.sleep(millis);
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void timeoutClosesAndTimeoutUpToZeroStays() throws Exception {
        Notification timed = add(200, false);
        Notification zero = add(0, false);
        Notification negative = add(-1, false);
        // 1000 ms is five times the 200 ms timeout, which leaves ample room for the timer.
        settle(1000);
        assertTrue(timed.isClosed());
        assertFalse(timed.getWindow().isDisplayable());
        // Only the timed notification closed, so the list holds exactly one TIMEOUT.
        assertEquals(List.of(CloseOriginator.TIMEOUT), closedBy);
        assertFalse(zero.isClosed());
        assertFalse(negative.isClosed());
        assertTrue(zero.getWindow().isVisible());
    }

    @Test
    void vetoedCloseStaysOpenAndListenersHearWhoClosed() throws Exception {
        Notification vetoed = add(0, true);
        vetoed.close();
        Notification byUser = add(0, false);
        // Clicking the first button found in the window counts as a user close and is reported as
        // USER.
        SwingUtilities.invokeAndWait(() -> find(byUser.getWindow(), JButton.class).doClick());
        add(0, false).close();
        settle(0);
        assertFalse(vetoed.isClosed());
        assertTrue(vetoed.getWindow().isVisible());
        // The order follows the close calls: the button click first, then the program close; the
        // vetoed notification adds nothing.
        assertEquals(List.of(CloseOriginator.USER, CloseOriginator.PROGRAM), closedBy);
    }

    @Test
    void notificationsStackUpwardsAboveTheTaskBarAndMoveDownWhenOneCloses() throws Exception {
        Notification first = add(0, false);
        Notification second = add(0, false);
        settle(0);
        JWindow w1 = first.getWindow();
        JWindow w2 = second.getWindow();
        int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
        // The window's right edge sits GAP pixels from the screen's right edge.
        assertEquals(screenWidth - NotificationEngine.GAP, w1.getX() + w1.getWidth());
        assertTrue(w1.getY() + w1.getHeight() <= Toolkit.getDefaultToolkit().getScreenSize().height - NotificationEngine.GAP);
        // The second window stacks above the first with GAP between them: its bottom edge lies GAP
        // above the first window's top.
        assertEquals(w1.getY() - NotificationEngine.GAP, w2.getY() + w2.getHeight());
        int firstY = w1.getY();
        first.close();
        settle(0);
        // After the first window closes, the second moves down into its slot, so its top equals
        // the first window's old top.
        assertEquals(firstY, w2.getY());
    }

    @Test
    void minimizeHidesAllAndRestoreShowsThemAgain() throws Exception {
        Notification shown = add(0, false);
        engine.minimize();
        // A notification added while minimized must also stay hidden, and restore must show it.
        Notification addedWhileMinimized = add(0, false);
        settle(0);
        assertFalse(shown.getWindow().isVisible());
        assertFalse(addedWhileMinimized.getWindow().isVisible());
        engine.restore();
        settle(0);
        assertTrue(shown.getWindow().isVisible());
        assertTrue(addedWhileMinimized.getWindow().isVisible());
    }

    /**
     * Searches depth-first and returns the first component of the type in tree order, or null if
     * there is none; a matching container is returned without looking inside it.
     */
    static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container container) {
                T found = find(container, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
