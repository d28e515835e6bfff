package de.bravania.client.ui;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

/**
 * Startet JavaFX kontrolliert innerhalb des klassischen Swing-Clients.
 */
public final class ClientJavaFx {

    /**
     * Set once under the class lock and never reset, so the platform is started at most once per
     * JVM.
     */
    private static CompletableFuture<Void> startup;
    private static volatile boolean stopping;

    private ClientJavaFx() {
        // Diese Helferklasse darf nicht instanziiert werden.
    }

    /**
     * Zeigt an, ob die JavaFX-Plattform in dieser Java-Installation verfügbar ist.
     *
     * @return true, wenn javafx.controls im Boot-Layer vorhanden ist
     */
    public static boolean isAvailable() {
        // Only a javafx.controls module in the boot layer counts. JavaFX classes reached any other
        // way make this false.
        return ModuleLayer.boot().findModule("javafx.controls").isPresent();
    }

    /**
     * Führt eine UI-Anfrage nach dem Start von JavaFX auf seinem Application Thread aus.
     *
     * @param action auszufuehrende UI-Funktion
     * @return future, das nach Ausführung abgeschlossen wird
     */
    public static CompletableFuture<Void> run(Runnable action) {
        return start().thenCompose(ignored -> {
            CompletableFuture<Void> result = new CompletableFuture<>();
            // Checking stopping under the same lock as shutdown means every accepted action is
            // queued before the exit request.
            synchronized (ClientJavaFx.class) {
                if (stopping) {
                    return CompletableFuture.failedFuture(new IllegalStateException(
                            "Der Client wird beendet."));
                }
                Platform.runLater(() -> {
                    try {
                        // Only RuntimeException and LinkageError complete the future
                        // exceptionally.
                        action.run();
                        result.complete(null);
                    } catch (RuntimeException | LinkageError failure) {
                        result.completeExceptionally(failure);
                    }
                });
            }
            return result;
        });
    }

    /**
     * Beendet die JavaFX-Plattform vollständig, sobald ihr Start abgeschlossen ist.
     */
    public static synchronized void shutdown() {
        // Das implizite Beenden ist beim Start abgeschaltet, daher wird die Plattform hier
        // explizit beendet.
        stopping = true;
        if (startup != null) {
            // If JavaFX was never requested, nothing is started and nothing needs to exit.
            startup.thenRun(() -> Platform.runLater(Platform::exit));
        }
    }

    /**
     * Startet die JavaFX-Plattform genau einmal und liefert das Startsignal zurück.
     *
     * @return future für den asynchronen Plattformstart
     */
    private static synchronized CompletableFuture<Void> start() {
        if (stopping) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Der Client wird beendet."));
        }
        if (startup == null) {
            CompletableFuture<Void> started = new CompletableFuture<>();
            startup = started;
            Thread thread = new Thread(() -> {
                try {
                    Platform.startup(() -> {
                        // Closing the last JavaFX window must not end the platform.
                        // Platform.startup cannot be called a second time in the same JVM.
                        Platform.setImplicitExit(false);
                        started.complete(null);
                    });
                } catch (RuntimeException | LinkageError failure) {
                    started.completeExceptionally(failure);
                }
            }, "DMSClient JavaFX startup");
            // As a daemon thread it never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
        return startup;
    }
}
