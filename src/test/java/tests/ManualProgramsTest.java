/*
 * Starts the manual programs of package tests through their main methods in this JVM and drives
 * their Swing windows. It finds components in the window tree and clicks or types into them. All
 * component access goes through onEdt, which runs a call on the event dispatch thread, waits for
 * it and passes back its result or exception. Windows are found as the first visible one of a
 * type, and every window is disposed after each test, so the next test starts with none visible.
 * The tests need a display, and the tray test also needs a system tray.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.bravania.client.print.PrinterOptionPanel;
import de.bravania.client.tools.paint.PaintComponent;
import de.bravania.client.tools.tests.FSATestPanel;
import de.bravania.client.ui.components.KFZFrame;
import de.bravania.client.ui.dialog.FadeoutAttentionFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The manual programs of package tests, run as a user would start them, driven through their own widgets.
 */
public class ManualProgramsTest {

    @AfterEach
    void disposeWindows() throws Exception {
        // visible() returns the first match, so a window left over from an earlier test could
        // otherwise be picked.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    @Test
    void informationPanelAddsANotificationThatAClickCloses() throws Exception {
        // The program needs a system tray: without one under this display, start trayer (scripts/pg-env installs it).
        Process tray = null;
        // trayer is started and support is polled up to 50 times at 100 ms, about five seconds in
        // all.
        if (!SystemTray.isSupported()) {
            try {
                tray = new ProcessBuilder("trayer", "--edge", "bottom", "--align", "right").start();
                for (int i = 0; i < 50 && !SystemTray.isSupported(); i++) {
                    Thread.sleep(100);
                }
            } catch (java.io.IOException e) {
                // kein trayer vorhanden
            }
        }
        try {
            // Without a tray the test is skipped, not failed, and the finally still stops a
            // started trayer.
            assumeTrue(SystemTray.isSupported(), "braucht eine Taskleiste mit Systray (z.B. trayer)");
            runInformationPanel();
        } finally {
            // tray stays null when a tray was already supported or trayer could not be started.
            if (tray != null) {
                tray.destroy();
            }
        }
    }

    private void runInformationPanel() throws Exception {
        InformationPanelTest.main(new String[0]);
        KFZFrame frame = onEdt(() -> (KFZFrame) visible(w -> w instanceof KFZFrame));
        // Fields are addressed by their order in the component tree, so a changed layout changes
        // which field gets which text.
        onEdt(() -> {
            all(frame, JTextField.class).get(0).setText("Titel der Meldung");
            all(frame, JTextArea.class).get(0).setText("Text der Meldung");
            all(frame, JTextField.class).get(1).setText("60");
            button(frame, "Hinzufügen").doClick();
            return null;
        });
        // The notification is taken as the first visible JWindow.
        JWindow notification = onEdt(() -> (JWindow) visible(w -> w instanceof JWindow));
        assertTrue(onEdt(() -> all(notification, JLabel.class).stream().anyMatch(l -> "Titel der Meldung".equals(l.getText()))));
        // The message text may sit inside longer label text, so only containment is checked.
        assertTrue(onEdt(() -> all(notification, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().contains("Text der Meldung"))));
        onEdt(() -> {
            // mini must hide the notification and maxi must show it again, while it stays
            // displayable throughout.
            button(frame, "mini").doClick();
            return null;
        });
        assertFalse(onEdt(notification::isVisible));
        onEdt(() -> {
            button(frame, "maxi").doClick();
            return null;
        });
        assertTrue(onEdt(notification::isVisible));
        // The program vetoes about half of the closings: click until it gives way.
        for (int i = 0; i < 40 && onEdt(notification::isDisplayable); i++) {
            // With about half the clicks vetoed, the chance that all 40 are vetoed is about
            // 0.5^40, under one in a trillion.
            onEdt(() -> {
                JPanel content = (JPanel) notification.getContentPane();
                // The click at 5,5 is dispatched straight to the content pane, so no real mouse or
                // screen position is involved.
                content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
                return null;
            });
        }
        assertFalse(onEdt(notification::isDisplayable));
    }

    @Test
    void jFrameTestKeepsTheBottomEdgeOnTheAnchor() throws Exception {
        JFrameTest.main(new String[0]);
        KFZFrame frame = onEdt(() -> (KFZFrame) visible(w -> w instanceof KFZFrame));
        // The anchor is the bottom edge, y plus height, taken before any button is pressed.
        int anchor = onEdt(() -> frame.getY() + frame.getHeight());
        for (String action : new String[] { "grow", "grow", "shrink", "location" }) {
            onEdt(() -> {
                button(frame, action).doClick();
                return null;
            });
            assertEquals(anchor, (int) onEdt(() -> frame.getY() + frame.getHeight()), action);
        }
        // After grow, grow, shrink and location, the height is 200 and the left edge is 550 pixels
        // from the right screen border.
        assertEquals(200, (int) onEdt(frame::getHeight));
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width - 550, (int) onEdt(frame::getX));
    }

    @Test
    void layoutTestSwapsTheCenteredPanelAfterTwoSeconds() throws Exception {
        // main runs on its own thread, so the check at one second can see the blue panel before
        // the swap. join waits for main to end, and the extra 500 ms gives queued event-thread
        // work time to run.
        Thread main = new Thread(() -> LayoutTest.main(new String[0]));
        main.start();
        Thread.sleep(1000);
        KFZFrame frame = onEdt(() -> (KFZFrame) visible(w -> w instanceof KFZFrame));
        assertEquals(Color.BLUE, onEdt(() -> centerPanel(frame).getBackground()));
        main.join();
        Thread.sleep(500);
        assertEquals(Color.GREEN, onEdt(() -> centerPanel(frame).getBackground()));
        assertEquals(400, (int) onEdt(() -> centerPanel(frame).getWidth()));
    }

    @Test
    void layoutTestVariantsRunAndTheAttentionFrameFadesOutWhenClosed() throws Exception {
        LayoutTest.test1(new String[0]);
        LayoutTest.test2(new String[0]);
        // 500 ms gives the attention frame time to appear.
        Thread.sleep(500);
        FadeoutAttentionFrame attention = onEdt(() -> (FadeoutAttentionFrame) visible(w -> w instanceof FadeoutAttentionFrame));
        assertTrue(onEdt(() -> all(attention, JPanel.class).stream().anyMatch(p -> Color.GREEN.equals(p.getBackground()))));
        onEdt(() -> {
            // After one second the frame must no longer be displayable, and its opacity must be
            // 1.0 again.
            attention.dispose();
            return null;
        });
        Thread.sleep(1000);
        assertFalse(onEdt(attention::isDisplayable));
        assertEquals(1.0f, (float) onEdt(attention::getOpacity));
    }

    @Test
    void paintTestDrawsWhereTheMouseIsDragged() throws Exception {
        PaintTest.main(new String[0]);
        // The frame's content pane is the paint component itself.
        PaintComponent paint = onEdt(() -> (PaintComponent) ((KFZFrame) visible(w -> w instanceof KFZFrame)).getContentPane());
        BufferedImage image = onEdt(() -> {
            // Press, drag and release from (20,20) to (120,20) draw a horizontal stroke; (70,20)
            // lies on it and (70,60), 40 pixels below, must stay white.
            mouse(paint, MouseEvent.MOUSE_PRESSED, 20, 20);
            mouse(paint, MouseEvent.MOUSE_DRAGGED, 120, 20);
            mouse(paint, MouseEvent.MOUSE_RELEASED, 120, 20);
            // Painting into an image reads the pixels without a screen capture.
            BufferedImage img = new BufferedImage(paint.getWidth(), paint.getHeight(), BufferedImage.TYPE_INT_RGB);
            paint.paint(img.getGraphics());
            return img;
        });
        assertEquals(Color.BLACK.getRGB(), image.getRGB(70, 20));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(70, 60));
    }

    @Test
    void printPanelTestListsTheMachinesPrintServicesInEachPanel() throws Exception {
        PrintPanelTest.main(new String[0]);
        // Three panels are expected, each with a combo box listing every print service of this
        // machine.
        List<PrinterOptionPanel> panels = onEdt(() -> all((Container) visible(w -> w instanceof KFZFrame), PrinterOptionPanel.class));
        assertEquals(3, panels.size());
        int services = PrintServiceLookup.lookupPrintServices(null, null).length;
        for (PrinterOptionPanel panel : panels) {
            assertEquals(services, (int) onEdt(() -> all(panel, JComboBox.class).get(0).getItemCount()));
        }
        PrinterOptionPanel row = panels.get(0);
        onEdt(() -> {
            // The logical name comes back trimmed, a service name unknown on this machine is kept
            // as given, and a copy count of 0 throws.
            row.setLogicalName(" Rechnung ");
            row.setPrintServiceName("Drucker eines anderen Arbeitsplatzes");
            row.setCopies(3);
            return null;
        });
        assertEquals("Rechnung", row.getLogicalName());
        assertEquals("Drucker eines anderen Arbeitsplatzes", row.getPrintServiceName());
        assertEquals(3, row.getCopies());
        assertThrows(IllegalArgumentException.class, () -> row.setCopies(0));
        // With no print services at all, an untouched panel has no service name.
        if (services == 0) {
            assertNull(panels.get(1).getPrintServiceName());
        }
    }

    @Test
    void fsaTestPanelTogglesReadAnAndAus() throws Exception {
        // The panel is created directly, without a window. For each of its four toggles, the first
        // click must give An and the second Aus.
        List<JToggleButton> toggles = onEdt(() -> all(new FSATestPanel(), JToggleButton.class));
        assertEquals(4, toggles.size());
        for (JToggleButton toggle : toggles) {
            onEdt(() -> {
                toggle.doClick();
                return null;
            });
            assertEquals("An", toggle.getText());
            onEdt(() -> {
                toggle.doClick();
                return null;
            });
            assertEquals("Aus", toggle.getText());
        }
    }

    /**
     * The content pane holds a container whose first child is the centered panel; the casts fail
     * if that structure changes.
     */
    private static JPanel centerPanel(KFZFrame frame) {
        JPanel container = (JPanel) frame.getContentPane().getComponent(0);
        return (JPanel) container.getComponent(0);
    }

    private static void mouse(Component c, int id, int x, int y) {
        // Pressed and dragged events carry the left-button-down modifier and released does not, as
        // a real mouse reports them.
        int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Returns null when no visible window matches, so the caller's cast still passes and the
     * failure shows at first use.
     */
    private static Window visible(Predicate<Window> filter) {
        return Arrays.stream(Window.getWindows()).filter(Window::isVisible).filter(filter).findFirst().orElse(null);
    }

    private static AbstractButton button(Container root, String text) {
        // get() throws NoSuchElementException when no button has exactly this text.
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * Searches depth first in component order, so index 0 is the first match in the tree; the root
     * itself is never included.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container container) {
                found.addAll(all(container, type));
            }
        }
        return found;
    }

    /**
     * Unlike Runnable, the call can return a value and throw checked exceptions.
     */
    interface EdtCall<T> {
        T call() throws Exception;
    }

    /**
     * invokeAndWait cannot be called from the event thread itself, and the one-element arrays
     * carry the result and the error out of the lambda.
     */
    private static <T> T onEdt(EdtCall<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        // Only Exceptions are caught above; an Error such as a failed assertion inside the call
        // reaches invokeAndWait, which wraps it in an InvocationTargetException.
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
