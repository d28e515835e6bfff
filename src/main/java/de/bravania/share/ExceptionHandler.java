/*
 * Shows a modal error dialog for any Throwable. The header says what failed, a label gives the
 * exception's message, and a collapsible text area holds the full stack trace. It builds on
 * StandardDialog, ButtonPanel and UIUtils.installEscapeCloseOperation, and always creates the
 * dialog on the event dispatch thread.
 */
package de.bravania.share;

import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Zeigt unerwartete Fehler dem Anwender an.
 */
public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    /**
     * Zeigt einen unerwarteten Fehler mit seiner Meldung und dem Stacktrace (aufklappbar) an.
     */
    public static void showUnexpectedErrordialog(Component parent, Throwable t) {
        // Null title and message select the default title and header text.
        showUnexpectedErrordialog(parent, t, null, null);
    }

    /**
     * Zeigt einen unerwarteten Fehler an.
     *
     * @param parent  Besitzer oder null
     * @param t       der Fehler
     * @param title   Fenstertitel; null für "Unerwarteter Fehler"
     * @param message Beschreibung, was fehlgeschlagen ist; null für eine allgemeine Beschreibung
     */
    public static void showUnexpectedErrordialog(Component parent, Throwable t, String title, String message) {
        // Calls from other threads are queued and return at once, without waiting for the dialog.
        // On the event dispatch thread the call blocks until the dialog is closed, because the
        // dialog is application modal.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> showUnexpectedErrordialog(parent, t, title, message));
            return;
        }
        final StandardDialog dialog = new StandardDialog();
        dialog.setTitle(title != null ? title : "Unerwarteter Fehler");
        dialog.setHeaderTitle(message != null ? message : "Es ist ein unerwarteter Fehler aufgetreten");
        dialog.setMainIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-error.png"));

        // Falls back to the simple class name when the throwable has no message; a
        // NullPointerException created without text shows "NullPointerException".
        String reason = t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.getClass().getSimpleName();
        JLabel reasonLabel = new JLabel("<html><body style='width:400px'>"
                + reason.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</body></html>");

        StringWriter trace = new StringWriter();
        // printStackTrace writes the whole trace, including the causes, into the string.
        t.printStackTrace(new PrintWriter(trace));
        JTextArea traceArea = new JTextArea(trace.toString());
        traceArea.setEditable(false);
        traceArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, traceArea.getFont().getSize()));
        // Putting the caret at 0 keeps the trace scrolled to its first line when it is shown.
        traceArea.setCaretPosition(0);
        final JScrollPane traceScroll = new JScrollPane(traceArea);
        traceScroll.setPreferredSize(new Dimension(500, 200));
        // The trace is hidden at first. The Details button toggles it and packs again, so the
        // dialog grows or shrinks to fit.
        traceScroll.setVisible(false);

        JPanel main = new JPanel(new BorderLayout(0, 10));
        main.add(reasonLabel, BorderLayout.NORTH);
        main.add(traceScroll, BorderLayout.CENTER);

        ButtonPanel buttons = new ButtonPanel();
        buttons.getButton1().setText("Details");
        buttons.getButton1().setVisible(true);
        buttons.getButton1().addActionListener(e -> {
            traceScroll.setVisible(!traceScroll.isVisible());
            dialog.pack();
        });
        buttons.getButton2().setText("Schließen");
        buttons.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        buttons.getButton2().setVisible(true);
        // The Close button, Escape and the title bar all end in dispose, which ends the modal
        // wait.
        buttons.getButton2().addActionListener(e -> dialog.dispose());

        dialog.setMainComponent(main);
        dialog.setButtonPanel(buttons);
        dialog.setDefaultCloseOperation(StandardDialog.DISPOSE_ON_CLOSE);
        UIUtils.installEscapeCloseOperation(dialog);
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }
}
