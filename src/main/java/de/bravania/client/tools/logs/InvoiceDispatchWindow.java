/*
 * Opens the electronic outgoing-invoice overview as a JavaFX stage owned by a Swing client,
 * passing every stage action through ClientJavaFx.run so it executes on the JavaFX thread. The
 * store is built once in the constructor and handed to each pane this window creates. The stage
 * field is set and cleared only inside those JavaFX-thread tasks, so a repeated show() brings the
 * existing stage forward instead of building a second one. closeSession sets a volatile flag that
 * show's error path, showStage and the pane's liveness supplier all read, then closes the stage.
 */
package de.bravania.client.tools.logs;

import de.bravania.client.ui.ClientJavaFx;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardScene;
import de.bravania.shared.db.Database;

import java.awt.Window;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InvoiceDispatchWindow {

    private static final Logger LOG = LoggerFactory.getLogger(InvoiceDispatchWindow.class);

    private final Window parent;
    private final int companyCode;
    private final InvoiceDispatchStore store;
    /**
     * Written from the caller's thread and read on both the JavaFX and Swing threads, hence
     * volatile; once true it is never reset.
     */
    private volatile boolean sessionClosed;
    private Stage stage;

    public InvoiceDispatchWindow(Window parent, Database database, int companyCode) {
        this.parent = parent;
        this.companyCode = companyCode;
        this.store = new InvoiceDispatchStore(database, companyCode);
    }

    public void show() {
        ClientJavaFx.run(this::showStage)
                .exceptionally(failure -> {
                    LOG.error("Rechnungsversand konnte nicht geöffnet werden", failure);
                    SwingUtilities.invokeLater(() -> {
                        if (!sessionClosed && parent.isDisplayable()) {
                            UIUtils.showMessageDialog(parent,
                                    "Das Fenster konnte nicht geöffnet werden. Details stehen im Client-Log.",
                                    "Rechnungsversand",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                    // Returning null completes the derived future normally, so the failure ends
                    // here after logging.
                    return null;
                });
    }

    public void closeSession() {
        sessionClosed = true;
        // The close runs on the JavaFX thread because stage is only touched there; an unopened
        // window leaves stage null and nothing happens.
        ClientJavaFx.run(() -> {
            if (stage != null) {
                stage.close();
            }
        });
    }

    private void showStage() {
        if (sessionClosed) {
            return;
        }
        if (stage != null) {
            stage.setIconified(false);
            stage.toFront();
            stage.requestFocus();
            return;
        }
        Stage window = new Stage();
        // The pane receives a supplier that turns false after closeSession, letting it check
        // whether the session is still open.
        InvoiceDispatchPane pane = new InvoiceDispatchPane(window, store, () -> !sessionClosed);
        StandardScene scene = new StandardScene(pane, 1560.0, 820.0);
        scene.setHeaderTitle("Übersicht der elektronischen Ausgangsrechnungen");
        scene.setLeftHeaderIcon(new Image(InvoiceDispatchWindow.class
                .getResource("/icons/Business/32x32/invoice-to_mail.png").toExternalForm()));
        window.setTitle("Ausgang E-Rechnung - Firma " + companyCode);
        window.setScene(scene);
        window.setMinWidth(1000.0);
        window.setMinHeight(720.0);
        // Hiding stops the pane and clears stage, so the next show() builds a fresh stage and pane
        // rather than reusing a closed one.
        window.setOnHidden(event -> {
            pane.stop();
            stage = null;
        });
        window.show();
        stage = window;
        // The first load is started only after the stage is shown and stored.
        pane.reload();
    }
}
