/*
 * Provides JavaFX helpers that each reject null and throw unless called on the JavaFX Application
 * Thread. installStandardScrollSpeed wraps a scene's event dispatcher once and enlarges plain
 * mouse-wheel steps. installStandardRightClickMenu builds an edit menu whose items come from
 * menuItem, which loads icons through loadIcon. loadIcon caches images by path in an
 * unsynchronized HashMap, which the thread check keeps to a single thread.
 */
package de.bravania.client.ui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.event.EventDispatcher;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ScrollEvent;
import javafx.stage.WindowEvent;

/**
 * Komfortfunktionen für JavaFX-Oberflächen.
 */
public final class JavaFxUIUtils {

    /**
     * Verstärkungsfaktor für einzelne Mausradimpulse.
     */
    private static final double MOUSE_WHEEL_SCROLL_FACTOR = 3.0;
    /**
     * Marker key stored in each scene's properties; being a private identity object, it cannot
     * collide with keys set elsewhere.
     */
    private static final Object STANDARD_SCROLL_SPEED = new Object();
    /**
     * Image cache keyed by normalized path; entries are added on first use and never removed.
     */
    private static final Map<String, Image> ICONS = new HashMap<>();

    private JavaFxUIUtils() {
    }

    /**
     * Führt je Szene einen Scrollfilter ein, der unkorrigierte JavaFX-Mausradimpulse verstärkt.
     *
     * @param scene Szene, deren Mausradgeschwindigkeit angepasst wird
     */
    public static void installStandardScrollSpeed(Scene scene) {
        Objects.requireNonNull(scene, "scene");
        requireFxThread();
        // putIfAbsent returns the earlier marker on a repeated call, so the dispatcher is wrapped
        // only once; wrapping twice would multiply each wheel step by 9 instead of 3.
        if (scene.getProperties().putIfAbsent(STANDARD_SCROLL_SPEED, Boolean.TRUE) != null) {
            return;
        }
        // Per-scene flag captured by the lambda; it is true between SCROLL_STARTED and
        // SCROLL_FINISHED so that touchpad gesture scrolls are left alone.
        BooleanProperty gestureActive = new SimpleBooleanProperty(false);
        EventDispatcher dispatcher = scene.getEventDispatcher();
        // The new dispatcher always delegates to the previous one, so every event is still
        // delivered, whether or not it was replaced.
        scene.setEventDispatcher((event, tail) -> {
            Event dispatched = event;
            if (event instanceof ScrollEvent scroll) {
                if (scroll.getEventType() == ScrollEvent.SCROLL_STARTED) {
                    gestureActive.set(true);
                } else if (scroll.getEventType() == ScrollEvent.SCROLL_FINISHED) {
                    gestureActive.set(false);
                } else if (scroll.getEventType() == ScrollEvent.SCROLL
                        && !gestureActive.get()
                        && !scroll.isDirect()
                        && !scroll.isInertia()
                        && scroll.getTouchCount() == 0
                        && scroll.getTotalDeltaX() == 0.0
                        && scroll.getTotalDeltaY() == 0.0
                        && scroll.getTextDeltaYUnits() != ScrollEvent.VerticalTextScrollUnits.PAGES) {
                    // Only an event that passes all the checks is treated as a plain wheel step:
                    // no running gesture, not direct or inertial, no touches, zero total deltas,
                    // and not page-wise text scrolling.
                    dispatched = accelerateMouseWheel(scroll);
                }
            }
            return dispatcher.dispatchEvent(dispatched, tail);
        });
    }

    /**
     * Rebuilds the event with deltaX, deltaY and both text deltas multiplied by 3 and every other
     * value copied; a wheel step of deltaY 40 becomes 120, and textDeltaY 3 becomes 9. copyFor
     * gives the copy the original's source and target.
     */
    private static ScrollEvent accelerateMouseWheel(ScrollEvent event) {
        return new ScrollEvent(event.getEventType(),
                event.getSceneX(), event.getSceneY(),
                event.getScreenX(), event.getScreenY(),
                event.isShiftDown(), event.isControlDown(),
                event.isAltDown(), event.isMetaDown(),
                event.isDirect(), event.isInertia(),
                event.getDeltaX() * MOUSE_WHEEL_SCROLL_FACTOR,
                event.getDeltaY() * MOUSE_WHEEL_SCROLL_FACTOR,
                event.getTotalDeltaX(), event.getTotalDeltaY(),
                event.getMultiplierX(), event.getMultiplierY(),
                event.getTextDeltaXUnits(),
                event.getTextDeltaX() * MOUSE_WHEEL_SCROLL_FACTOR,
                event.getTextDeltaYUnits(),
                event.getTextDeltaY() * MOUSE_WHEEL_SCROLL_FACTOR,
                event.getTouchCount(), event.getPickResult())
                .copyFor(event.getSource(), event.getTarget());
    }

    /**
     * Hängt ein Rechtsklickmenü mit den üblichen Bearbeitungsaktionen an ein Textfeld oder
     * einen Textbereich.
     *
     * @param component Textfeld oder Textbereich
     */
    public static void installStandardRightClickMenu(TextInputControl component) {
        Objects.requireNonNull(component, "component");
        requireFxThread();

        // Any menu already attached is hidden before it is replaced, so a visible old menu does
        // not stay open.
        if (component.getContextMenu() != null) {
            component.getContextMenu().hide();
        }

        // Disabled or read-only blocks undo, redo, cut and paste; copy and select all check only
        // disabled, so they still work in read-only fields.
        BooleanBinding editingBlocked = component.disabledProperty()
                .or(component.editableProperty().not());
        BooleanBinding noSelection = component.selectedTextProperty().isEmpty();
        // The clipboard is not observed, so this flag is refreshed only when the menu opens.
        BooleanProperty pasteAvailable = new SimpleBooleanProperty(false);

        MenuItem undo = menuItem("Rückgängig", "/icons/16x16/actions/edit-undo.png", component::undo);
        undo.disableProperty().bind(editingBlocked.or(component.undoableProperty().not()));

        MenuItem redo = menuItem("Wiederholen", "/icons/16x16/actions/edit-redo.png", component::redo);
        redo.disableProperty().bind(editingBlocked.or(component.redoableProperty().not()));

        MenuItem cut = menuItem("Ausschneiden", "/icons/16x16/actions/edit-cut.png", component::cut);
        MenuItem copy = menuItem("Kopieren", "/icons/16x16/actions/edit-copy.png", component::copy);
        // In password fields, cut and copy are disabled permanently instead of being bound, so the
        // hidden text cannot be moved to the clipboard.
        if (component instanceof PasswordField) {
            cut.setDisable(true);
            copy.setDisable(true);
        } else {
            cut.disableProperty().bind(editingBlocked.or(noSelection));
            copy.disableProperty().bind(component.disabledProperty().or(noSelection));
        }

        MenuItem paste = menuItem("Einfügen", "/icons/16x16/actions/edit-paste.png", component::paste);
        paste.disableProperty().bind(editingBlocked.or(pasteAvailable.not()));

        MenuItem selectAll = menuItem("Alles markieren", "/icons/16x16/actions/edit-select-all.png",
                component::selectAll);
        selectAll.disableProperty().bind(component.disabledProperty().or(component.textProperty().isEmpty()));

        ContextMenu menu = new ContextMenu(undo, redo, new SeparatorMenuItem(),
                cut, copy, paste, new SeparatorMenuItem(), selectAll);
        // Beim Öffnen prüfen, ob die Zwischenablage Text zum Einfügen enthält.
        menu.addEventHandler(WindowEvent.WINDOW_SHOWING, event -> {
            component.requestFocus();
            // Each opening re-reads the system clipboard, so text copied in another application is
            // offered for pasting.
            pasteAvailable.set(Clipboard.getSystemClipboard().hasString());
        });
        component.setContextMenu(menu);
    }

    /**
     * Lädt ein Icon aus dem Klassenpfad als JavaFX-Bild; geladene Bilder werden zwischengespeichert.
     *
     * @param resourcePath klassenpfadrelativer Ressourcenverweis
     * @return auf 16x16 skalierte JavaFX-ImageView
     */
    public static ImageView loadIcon(String resourcePath) {
        Objects.requireNonNull(resourcePath, "resourcePath");
        requireFxThread();
        // Adding a leading slash makes "icons/a.png" and "/icons/a.png" resolve from the classpath
        // root and share one cache entry.
        String path = resourcePath.startsWith("/") ? resourcePath : "/" + resourcePath;
        // If loadImage throws, computeIfAbsent stores nothing and the exception reaches the
        // caller.
        Image image = ICONS.computeIfAbsent(path, JavaFxUIUtils::loadImage);
        ImageView view = new ImageView(image);
        view.setFitWidth(16.0);
        view.setFitHeight(16.0);
        // With both fit sizes at 16 and the ratio preserved, a 32x16 image is shown as 16x8.
        view.setPreserveRatio(true);
        return view;
    }

    private static MenuItem menuItem(String caption, String icon, Runnable action) {
        MenuItem item = new MenuItem(caption, loadIcon(icon));
        item.setOnAction(event -> {
            // The action is skipped if the item is disabled when the event arrives, which matches
            // the bound disable state.
            if (!item.isDisable()) {
                action.run();
            }
        });
        return item;
    }

    private static Image loadImage(String path) {
        URL resource = JavaFxUIUtils.class.getResource(path);
        if (resource == null) {
            // A missing resource throws at once rather than returning an image with no content.
            throw new IllegalArgumentException("JavaFX-Icon fehlt: " + path);
        }
        return new Image(resource.toExternalForm());
    }

    private static void requireFxThread() {
        // Calls from another thread are rejected, not moved onto the JavaFX thread; callers go
        // through Platform.runLater or ClientJavaFx.run.
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "JavaFX-UI-Helfer müssen auf dem JavaFX Application Thread aufgerufen werden.");
        }
    }
}
