package de.bravania.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bravania.client.ui.dialog.StandardDialog;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import tests.ManualProgramsTest;

/**
 * showConfirmDialog answers with the number of the button pressed, 0 when closed without a choice.
 */
class UIUtilsTest {

    private static int answer(int options, Consumer<StandardDialog> user) throws Exception {
        CompletableFuture<Integer> result = CompletableFuture.supplyAsync(
                () -> UIUtils.showConfirmDialog(null, "Wirklich?", "Bitte bestätigen", "Kopf", options, UIUtils.ICON_QUESTION));
        StandardDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            dialog = (StandardDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof StandardDialog && w.isVisible()).findFirst().orElse(null);
        }
        StandardDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> user.accept(shown));
        return result.get(5, TimeUnit.SECONDS);
    }

    private static Consumer<StandardDialog> press(String caption) {
        return d -> ManualProgramsTest.all(d, AbstractButton.class).stream()
                .filter(b -> b.isVisible() && caption.equals(b.getText())).findFirst().get().doClick();
    }

    @Test
    void answerIsTheOneBasedButtonOrZeroWhenClosed() throws Exception {
        assertEquals(1, answer(UIUtils.OPTIONS_YES_NO, press("Ja")));
        assertEquals(2, answer(UIUtils.OPTIONS_YES_NO, press("Nein")));
        assertEquals(3, answer(UIUtils.OPTIONS_YES_NO_CANCEL, press("Abbrechen")));
        assertEquals(0, answer(UIUtils.OPTIONS_YES_NO, d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING))));
    }
}
