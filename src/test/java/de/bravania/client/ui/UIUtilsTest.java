/*
 * Checks two UIUtils behaviours from outside. answer runs showConfirmDialog on a pool thread
 * because it blocks until answered, finds the visible StandardDialog among all windows, lets the
 * user action act on it on the event thread and returns the answer. The Escape test installs the
 * operation on a frame with an open menu and calls the registered root pane action directly
 * instead of sending key events.
 */
package de.bravania.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.ui.dialog.StandardDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import tests.ManualProgramsTest;

/**
 * showConfirmDialog answers with the number of the button pressed, 0 when closed without a choice;
 * Escape closes an open menu before it runs the window's Escape action.
 */
class UIUtilsTest {

    private static int answer(int options, Consumer<StandardDialog> user) throws Exception {
        CompletableFuture<Integer> result = CompletableFuture.supplyAsync(
                () -> UIUtils.showConfirmDialog(null, "Wirklich?", "Bitte bestätigen", "Kopf", options, UIUtils.ICON_QUESTION));
        StandardDialog dialog = null;
        // Polls up to 100 times at 50 ms for the dialog. If none appears, the user action receives
        // null and fails.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            dialog = (StandardDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof StandardDialog && w.isVisible()).findFirst().orElse(null);
        }
        StandardDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> user.accept(shown));
        // Waits up to five seconds for the dialog to close and return its answer.
        return result.get(5, TimeUnit.SECONDS);
    }

    private static Consumer<StandardDialog> press(String caption) {
        // Picks the first visible button with exactly this caption. get throws when none matches.
        return d -> ManualProgramsTest.all(d, AbstractButton.class).stream()
                .filter(b -> b.isVisible() && caption.equals(b.getText())).findFirst().get().doClick();
    }

    @Test
    void answerIsTheOneBasedButtonOrZeroWhenClosed() throws Exception {
        assertEquals(1, answer(UIUtils.OPTIONS_YES_NO, press("Ja")));
        assertEquals(2, answer(UIUtils.OPTIONS_YES_NO, press("Nein")));
        assertEquals(3, answer(UIUtils.OPTIONS_YES_NO_CANCEL, press("Abbrechen")));
        // A WINDOW_CLOSING event closes the dialog without a choice and must yield 0.
        assertEquals(0, answer(UIUtils.OPTIONS_YES_NO, d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING))));
    }

    @Test
    void escapeWithAnOpenMenuOnlyClosesTheMenu() throws Exception {
        List<ActionEvent> escapes = new ArrayList<>();
        JFrame frame = new JFrame();
        JMenu menu = new JMenu("Hilfe");
        menu.add(new JMenuItem("Info"));
        SwingUtilities.invokeAndWait(() -> {
            frame.setJMenuBar(new JMenuBar());
            frame.getJMenuBar().add(menu);
            UIUtils.installEscapeOperation(frame, escapes::add);
            frame.pack();
            frame.setVisible(true);
            // Opens the menu's popup so that the first Escape has a menu to close.
            menu.doClick();
        });
        JRootPane root = frame.getRootPane();
        // Fetches the action bound to Escape for the focused window, which is where the test
        // expects installEscapeOperation to register it.
        Action escape = root.getActionMap().get(root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)));
        try {
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(menu.isPopupMenuVisible());
                escape.actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, null));
                assertFalse(menu.isPopupMenuVisible());
                assertEquals(0, escapes.size());
                // With the menu closed, the second Escape reaches the consumer exactly once.
                escape.actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, null));
                assertEquals(1, escapes.size());
            });
        } finally {
            // Disposed in finally, so a failed assertion leaves no frame open.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
