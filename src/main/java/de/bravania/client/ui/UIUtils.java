/*
 * Collects static helpers for Swing windows: modal messages and confirmations built on
 * StandardDialog, Escape bindings on a window's root pane, a text-edit popup menu, bringing
 * windows to the front, opening the browser and choosing file-type icons. showMessageDialog,
 * showConfirmDialog and showSupportDialog pass their text through htmlLabel, which wraps plain
 * text in HTML. showConfirmDialog relies on installEscapeCloseOperation, so Escape acts like
 * closing the window. Icons come from IconUtils.
 */
package de.bravania.client.ui;

import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Komfortfunktionen für Swing-Oberflächen.
 */
public final class UIUtils {

    private static final Logger LOG = LoggerFactory.getLogger(UIUtils.class);

    /** Schaltflächen von {@link #showConfirmDialog}: nur "OK". */
    public static final int OPTIONS_OK = 1;
    /** Schaltflächen von {@link #showConfirmDialog}: "OK", "Abbrechen". */
    public static final int OPTIONS_OK_CANCEL = 2;
    /** Schaltflächen von {@link #showConfirmDialog}: "Ja", "Nein". */
    public static final int OPTIONS_YES_NO = 3;
    /** Schaltflächen von {@link #showConfirmDialog}: "Ja", "Nein", "Abbrechen". */
    public static final int OPTIONS_YES_NO_CANCEL = 4;

    /** Symbol von {@link #showConfirmDialog}: Fehler. */
    public static final int ICON_ERROR = 1;
    /** Symbol von {@link #showConfirmDialog}: Information. */
    public static final int ICON_INFORMATION = 2;
    /** Symbol von {@link #showConfirmDialog}: Warnung. */
    public static final int ICON_WARNING = 3;
    /** Symbol von {@link #showConfirmDialog}: Frage. */
    public static final int ICON_QUESTION = 4;

    /**
     * The same key goes into both the input map and the action map of the root pane, so installing
     * a second Escape operation on the same window replaces the first.
     */
    private static final String ESCAPE_ACTION = "UIUtils.escape";

    private UIUtils() {
    }

    /**
     * Zeigt eine Meldung modal an.
     *
     * @param parent  Besitzer oder null
     * @param message Text, HTML erlaubt (mit oder ohne umschließendes &lt;html&gt;)
     * @param title   Fenstertitel
     * @param type    Art der Meldung wie bei {@link JOptionPane}: ERROR_MESSAGE (0), INFORMATION_MESSAGE (1),
     *                WARNING_MESSAGE (2), QUESTION_MESSAGE (3), PLAIN_MESSAGE (-1)
     */
    public static void showMessageDialog(Component parent, String message, String title, int type) {
        // The message is passed as a JLabel rather than a string, so htmlLabel's HTML wrapping and
        // 400-pixel width apply. type is handed to JOptionPane unchanged.
        JOptionPane.showMessageDialog(parent, htmlLabel(message), title, type);
    }

    /**
     * Zeigt eine Rückfrage als {@link StandardDialog} und wartet auf die Antwort.
     *
     * @param parent  Besitzer oder null
     * @param message Text, HTML erlaubt
     * @param title   Fenstertitel
     * @param header  Titel im Kopf des Dialogs
     * @param options angebotene Schaltflächen: {@link #OPTIONS_OK}, {@link #OPTIONS_OK_CANCEL},
     *                {@link #OPTIONS_YES_NO}, {@link #OPTIONS_YES_NO_CANCEL}
     * @param icon    Symbol: {@link #ICON_ERROR}, {@link #ICON_INFORMATION}, {@link #ICON_WARNING},
     *                {@link #ICON_QUESTION}
     * @return Nummer der gedrückten Schaltfläche ab 1 (1 = "Ja" bzw. "OK"), 0 wenn der Dialog ohne Auswahl
     *         geschlossen wurde
     */
    public static int showConfirmDialog(Component parent, String message, String title, String header, int options, int icon) {
        // Maps the option code to captions in slot order, so the first caption always lands on
        // button 1, which answers 1. For OPTIONS_YES_NO_CANCEL, pressing "Nein" returns 2 and
        // "Abbrechen" returns 3. Any other code throws before a dialog is built.
        String[] captions;
        switch (options) {
            case OPTIONS_OK:
                captions = new String[] { "OK" };
                break;
            case OPTIONS_OK_CANCEL:
                captions = new String[] { "OK", "Abbrechen" };
                break;
            case OPTIONS_YES_NO:
                captions = new String[] { "Ja", "Nein" };
                break;
            case OPTIONS_YES_NO_CANCEL:
                captions = new String[] { "Ja", "Nein", "Abbrechen" };
                break;
            default:
                throw new IllegalArgumentException("Unbekannte Schaltflächenauswahl: " + options);
        }
        // The icon code picks a key in the current look and feel's UIManager table. If no icon is
        // stored there, UIManager.getIcon gives null and setMainIcon hides the icon label.
        String iconKey;
        switch (icon) {
            case ICON_ERROR:
                iconKey = "OptionPane.errorIcon";
                break;
            case ICON_INFORMATION:
                iconKey = "OptionPane.informationIcon";
                break;
            case ICON_WARNING:
                iconKey = "OptionPane.warningIcon";
                break;
            case ICON_QUESTION:
                iconKey = "OptionPane.questionIcon";
                break;
            default:
                throw new IllegalArgumentException("Unbekanntes Symbol: " + icon);
        }

        final StandardDialog dialog = new StandardDialog();
        dialog.setTitle(title);
        dialog.setHeaderTitle(header);
        dialog.setMainIcon(UIManager.getIcon(iconKey));
        dialog.setMainComponent(htmlLabel(message));
        // A one-element array lets the button lambdas write the result. Only button clicks set it,
        // so it stays 0 when the dialog is closed by the title bar or Escape.
        final int[] answer = { 0 };
        ButtonPanel buttons = new ButtonPanel();
        JButton[] slots = { buttons.getButton1(), buttons.getButton2(), buttons.getButton3() };
        // Only as many slots as there are captions are filled and shown. The rest stay invisible,
        // as ButtonPanel leaves them, and take no room in its FlowLayout.
        for (int i = 0; i < captions.length; i++) {
            final int number = i + 1;
            slots[i].setText(captions[i]);
            slots[i].setVisible(true);
            slots[i].addActionListener(e -> {
                answer[0] = number;
                dialog.dispose();
            });
        }
        dialog.setButtonPanel(buttons);
        // Escape sends WINDOW_CLOSING, and DISPOSE_ON_CLOSE turns that into dispose, which ends
        // the modal wait with answer 0.
        dialog.setDefaultCloseOperation(StandardDialog.DISPOSE_ON_CLOSE);
        installEscapeCloseOperation(dialog);
        // With application modality, setVisible below blocks until the dialog is disposed, which
        // is why answer[0] can be read right after it.
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Enter presses the first button, which is "OK" or "Ja".
        dialog.getRootPane().setDefaultButton(buttons.getButton1());
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        return answer[0];
    }

    /**
     * Escape schließt das Fenster wie der Schließen-Knopf der Titelleiste (es gilt die DefaultCloseOperation).
     */
    public static <W extends Window & RootPaneContainer> void installEscapeCloseOperation(final W window) {
        // Sending WINDOW_CLOSING instead of calling dispose lets the window's own default close
        // operation and its window listeners decide what happens.
        installEscapeOperation(window,
                e -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    /**
     * Escape ruft im ganzen Fenster den angegebenen Listener auf; ist ein Menü offen, schließt Escape
     * nur das Menü.
     */
    public static <W extends Window & RootPaneContainer> void installEscapeOperation(W window, final ActionListener listener) {
        JComponent root = window.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Escape fire no matter which child component of the window
        // has focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_ACTION);
        root.getActionMap().put(ESCAPE_ACTION, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                MenuSelectionManager menus = MenuSelectionManager.defaultManager();
                // A non-empty selected path means a menu or popup is open. Clearing it closes that
                // menu, and the listener is not called for this key press.
                if (menus.getSelectedPath().length > 0) {
                    menus.clearSelectedPath();
                    return;
                }
                listener.actionPerformed(e);
            }
        });
    }

    /**
     * Hängt ein Rechtsklickmenü mit den üblichen Bearbeitungsaktionen an eine Textkomponente.
     */
    public static void installStandardRightClickMenu(final JTextComponent component) {
        // Each text component gets its own UndoManager, which records only edits made after this
        // call.
        final UndoManager undoManager = new UndoManager();
        component.getDocument().addUndoableEditListener(undoManager);

        final JMenuItem undo = menuItem("Rückgängig", "/icons/16x16/actions/edit-undo.png", e -> undoManager.undo());
        final JMenuItem redo = menuItem("Wiederholen", "/icons/16x16/actions/edit-redo.png", e -> undoManager.redo());
        final JMenuItem cut = menuItem("Ausschneiden", "/icons/16x16/actions/edit-cut.png", e -> component.cut());
        final JMenuItem copy = menuItem("Kopieren", "/icons/16x16/actions/edit-copy.png", e -> component.copy());
        final JMenuItem paste = menuItem("Einfügen", "/icons/16x16/actions/edit-paste.png", e -> component.paste());
        final JMenuItem selectAll = menuItem("Alles markieren", "/icons/16x16/actions/edit-select-all.png",
                e -> component.selectAll());

        final JPopupMenu menu = new JPopupMenu();
        menu.add(undo);
        menu.add(redo);
        menu.addSeparator();
        menu.add(cut);
        menu.add(copy);
        menu.add(paste);
        menu.addSeparator();
        menu.add(selectAll);

        // Both press and release are checked because the popup trigger arrives on press on some
        // platforms and on release on others.
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                show(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                show(e);
            }

            private void show(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                // The enabled states are worked out again each time the menu opens, from the
                // current editability, selection and undo history.
                boolean editable = component.isEnabled() && component.isEditable();
                boolean selection = component.getSelectionStart() != component.getSelectionEnd();
                // Kennworttext darf nie in die Zwischenablage gelangen.
                boolean password = component instanceof JPasswordField;
                undo.setEnabled(editable && undoManager.canUndo());
                redo.setEnabled(editable && undoManager.canRedo());
                cut.setEnabled(editable && selection && !password);
                copy.setEnabled(component.isEnabled() && selection && !password);
                paste.setEnabled(editable);
                // Select all needs only a non-empty document, not editability, so it also works in
                // read-only fields.
                selectAll.setEnabled(component.isEnabled() && component.getDocument().getLength() > 0);
                component.requestFocusInWindow();
                menu.show(component, e.getX(), e.getY());
            }
        });
    }

    /**
     * Holt ein Fenster nach vorn, auch wenn das Fenstersystem ein einfaches toFront() ignoriert: das Fenster
     * wird kurz über alle anderen gelegt.
     */
    public static void bringToFrontNative(Window window) {
        // The earlier always-on-top state is saved and restored, so a window that was already
        // always on top stays that way.
        boolean alwaysOnTop = window.isAlwaysOnTop();
        window.setAlwaysOnTop(true);
        window.toFront();
        window.requestFocus();
        window.setAlwaysOnTop(alwaysOnTop);
    }

    /**
     * Holt ein (auch minimiertes) Fenster nach vorn.
     */
    public static void bringToFront(Frame frame) {
        // Only the ICONIFIED bit is cleared, so the other bits survive. A frame in state
        // ICONIFIED|MAXIMIZED_BOTH (1|6 = 7) becomes 6 and comes back maximized.
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        }
        frame.setVisible(true);
        bringToFrontNative(frame);
    }

    /**
     * Öffnet eine Adresse im Standardbrowser.
     */
    public static void browse(String url) throws IOException, URISyntaxException {
        // Parsing first means a malformed address throws URISyntaxException before any browser is
        // started.
        URI uri = new URI(url);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
        } else if (Utils.getOS() == Utils.OS_LINUX) {
            // This is the fallback for Linux desktops without Desktop support. The process is
            // started and not waited for, so a failure to open the page is not reported here.
            new ProcessBuilder("xdg-open", uri.toString()).inheritIO().start();
        } else {
            throw new IOException("Kein Browser zum Öffnen von " + url + " verfügbar");
        }
    }

    /**
     * Zeigt, wie der Support erreicht wird, mit den Angaben zu diesem Arbeitsplatz, die der Support braucht.
     */
    public static void showSupportDialog(Component owner) {
        String host;
        // InetAddress.getLocalHost throws UnknownHostException, a subclass of IOException, when
        // the local name cannot be resolved; the dialog then shows "unbekannt".
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            LOG.warn("Rechnername konnte nicht ermittelt werden", e);
            host = "unbekannt";
        }
        // Every value taken from the system passes through escapeHtml before it goes into the
        // markup. The text starts with <html>, so htmlLabel keeps it as is and the 380-pixel width
        // set here applies.
        String message = "<html><body style='width:380px'>"
                + "Bitte wenden Sie sich an unseren Support. Halten Sie dafür folgende Angaben bereit:<ul>"
                + "<li>Arbeitsplatz: <b>" + escapeHtml(host) + "</b></li>"
                + "<li>Windows-/Linux-Benutzer: <b>" + escapeHtml(System.getProperty("user.name")) + "</b></li>"
                + "<li>Betriebssystem: <b>" + escapeHtml(System.getProperty("os.name") + " " + System.getProperty("os.version")) + "</b></li>"
                + "<li>Java: <b>" + escapeHtml(System.getProperty("java.version")) + "</b></li>"
                + "</ul>Für eine Fernwartung starten Sie nach der Anmeldung <i>Hilfe → Fernwartung</i>.</body></html>";
        showMessageDialog(owner, message, "Support", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * @return ob der Punkt auf einem der angeschlossenen Bildschirme liegt
     */
    public static boolean isLocationInScreenBounds(Point point) {
        // The bounds are in the shared virtual screen coordinates, so a point in a gap between
        // monitors of different sizes counts as outside.
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            if (device.getDefaultConfiguration().getBounds().contains(point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Icon zum Dateityp: "/icons/16x16/mimetypes/&lt;typ&gt;-&lt;untertyp&gt;.png", falls vorhanden, sonst das Icon
     * des Systems für die Datei.
     *
     * @throws IOException wenn der Dateityp nicht ermittelt werden kann
     */
    public static Icon getMimetypeIconForFile(File file) throws IOException {
        // probeContentType may return null for an unknown type, and the system icon is used then.
        // For example, "application/pdf" becomes "/icons/16x16/mimetypes/application-pdf.png".
        String mimetype = Files.probeContentType(file.toPath());
        if (mimetype != null) {
            String path = "/icons/16x16/mimetypes/" + mimetype.replace('/', '-') + ".png";
            // The resource is checked here so that a missing file-type icon falls back quietly
            // instead of making IconUtils log an error.
            URL url = UIUtils.class.getResource(path);
            if (url != null) {
                return IconUtils.loadIcon(path);
            }
        }
        return FileSystemView.getFileSystemView().getSystemIcon(file);
    }

    private static JMenuItem menuItem(String caption, String icon, ActionListener action) {
        // A missing icon resource gives a null icon, and the item then shows only its caption.
        JMenuItem item = new JMenuItem(caption, IconUtils.loadIcon(icon));
        item.addActionListener(action);
        return item;
    }

    private static JLabel htmlLabel(String message) {
        String text = message == null ? "" : message;
        // This is a case-insensitive check of the first six characters, so "<HTML>" also counts as
        // HTML already. Plain text is wrapped and its newlines become <br>. A null message becomes
        // an empty wrapped label.
        if (!text.regionMatches(true, 0, "<html>", 0, 6)) {
            text = "<html><body style='width:400px'>" + text.replace("\n", "<br>") + "</body></html>";
        }
        return new JLabel(text);
    }

    private static String escapeHtml(String s) {
        // The ampersand is replaced first; otherwise the ampersands of the entities added by the
        // later replacements would be escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
