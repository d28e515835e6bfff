/*
 * Builds and controls one notification window: the constructor lays out icon, title, escaped text
 * and an optional close button in an always-on-top JWindow and may start a one-shot Swing timer.
 * Button, timer and the public close() all end in close(CloseOriginator) on the event dispatch
 * thread. That method asks every CloseListener, disposes the window, lets the NotificationEngine
 * restack the others and then reports notificationClosed.
 */
package de.bravania.client.notification;

import de.bravania.client.notification.CloseEvent.CloseOriginator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eine Benachrichtigung der {@link NotificationEngine}: ein kleines rahmenloses Fenster mit Symbol, Titel und
 * Text, auf Wunsch mit Schließen-Knopf und begrenzter Anzeigedauer.
 */
public class Notification {

    private static final Logger LOG = LoggerFactory.getLogger(Notification.class);

    /** Breite des Textes in Pixeln. */
    private static final int TEXT_WIDTH = 230;

    private final NotificationEngine engine;
    private final JWindow window = new JWindow();
    /**
     * Copy-on-write lists let listeners be added from any thread while the event thread iterates
     * them; a listener added twice is called twice.
     */
    private final List<CloseListener> closeListeners = new CopyOnWriteArrayList<>();
    private final List<ClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final Timer timer;
    /**
     * Set only after a successful close; makes later close calls return at once.
     */
    private boolean closed;

    /**
     * Nur auf dem Event-Dispatch-Thread aufzurufen.
     *
     * @param timeout Anzeigedauer in ms; &lt;= 0 bleibt bis zum Schließen
     */
    Notification(NotificationEngine engine, NotificationEngine.NotificationType type, String title, String text, int timeout,
            boolean closeable) {
        this.engine = engine;

        JLabel icon = new JLabel(UIManager.getIcon(type == NotificationEngine.NotificationType.Warning
                ? "OptionPane.warningIcon" : "OptionPane.informationIcon"));
        icon.setVerticalAlignment(SwingConstants.TOP);

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        // The fixed body width makes long text wrap and the label grow in height instead of width.
        JLabel textLabel = new JLabel("<html><body style='width:" + TEXT_WIDTH + "px'>" + html(text) + "</body></html>");

        JPanel head = new JPanel(new BorderLayout(5, 0));
        head.setOpaque(false);
        head.add(titleLabel, BorderLayout.CENTER);
        if (closeable) {
            JButton close = new JButton("\u00d7");
            close.setToolTipText("Schließen");
            close.setMargin(new Insets(0, 4, 0, 4));
            close.setFocusable(false);
            // Uses the same close path as the timer, so listeners can veto a user close too.
            close.addActionListener(e -> close(CloseOriginator.USER));
            head.add(close, BorderLayout.EAST);
        }

        JPanel textPanel = new JPanel(new BorderLayout(0, 4));
        textPanel.setOpaque(false);
        textPanel.add(head, BorderLayout.NORTH);
        textPanel.add(textLabel, BorderLayout.CENTER);

        JPanel content = new JPanel(new BorderLayout(8, 0));
        content.setBackground(new Color(255, 255, 225));
        content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        content.add(icon, BorderLayout.WEST);
        content.add(textPanel, BorderLayout.CENTER);
        content.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        content.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                for (ClickListener listener : clickListeners) {
                    listener.mouseClicked(Notification.this, e);
                }
            }
        });

        window.setContentPane(content);
        window.setAlwaysOnTop(true);
        // Eine Benachrichtigung soll dem Anwender nicht den Tastaturfokus wegnehmen.
        window.setFocusableWindowState(false);
        // pack fixes the size that NotificationEngine.layout reads through getWidth and getHeight
        // when stacking.
        window.pack();

        if (timeout > 0) {
            timer = new Timer(timeout, e -> close(CloseOriginator.TIMEOUT));
            // One-shot, so a timeout vetoed by a listener is not retried.
            timer.setRepeats(false);
            timer.start();
        } else {
            timer = null;
        }
    }

    public void addCloseListener(CloseListener listener) {
        closeListeners.add(listener);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /**
     * Schließt die Benachrichtigung, sofern kein {@link CloseListener} widerspricht.
     */
    public void close() {
        // Waits for the event dispatch thread when called from elsewhere, so listeners and
        // disposal always run there.
        NotificationEngine.onEventThread(() -> close(CloseOriginator.PROGRAM));
    }

    /**
     * Fragt die CloseListener; widerspricht keiner, verschwindet das Fenster und die Engine rückt die übrigen
     * Benachrichtigungen nach. Nur auf dem Event-Dispatch-Thread.
     */
    void close(CloseOriginator originator) {
        if (closed) {
            return;
        }
        // One event object goes to all listeners and later to notificationClosed, so a consume by
        // one listener is seen by the next.
        CloseEvent event = new CloseEvent(originator);
        for (CloseListener listener : closeListeners) {
            listener.notificationClosing(event);
        }
        if (event.isConsumed()) {
            LOG.debug("Schließen der Benachrichtigung ({}) wurde verhindert", originator);
            return;
        }
        closed = true;
        if (timer != null) {
            timer.stop();
        }
        // Disposing before engine.removed means notificationClosed listeners see the notification
        // already gone from the engine's stack.
        window.dispose();
        engine.removed(this);
        for (CloseListener listener : closeListeners) {
            listener.notificationClosed(event);
        }
    }

    boolean isClosed() {
        return closed;
    }

    JWindow getWindow() {
        return window;
    }

    private static String html(String text) {
        // Escapes & first so the entities added for < and > are not escaped twice; newlines become
        // <br> because HTML labels ignore them.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
}
