/*
 * Wraps caller-supplied content in a BorderPane, with a header row on top and the content in the
 * centre. The header holds a fixed-size icon slot, a stretching title and a logo. The title and
 * icon are fields, so setHeaderTitle and setLeftHeaderIcon can change them after construction.
 * Every image and stylesheet loads through resource(), so any missing file makes the constructor
 * throw IllegalArgumentException. A default stage icon is added once the scene is attached to a
 * Stage.
 */
package de.bravania.client.ui.dialog;

import de.bravania.client.ui.JavaFxUIUtils;

import java.net.URL;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * KFZ3000+ JavaFX Scene wrapper.
 *
 */
public class StandardScene extends Scene {

    private final Label headerTitle = new Label();
    private final ImageView leftHeaderIcon = new ImageView();

    /**
     * Creates a new Scene object with the requested width and height using the requested content.
     *
     * @param content The content for the new scene
     * @param width The width of the scene
     * @param height The height of the scene
     */
    public StandardScene(final Parent content, final double width, final double height) {
        // Scene needs a root at super() time, so an empty BorderPane is passed here and read back
        // through getRoot() below.
        super(new BorderPane(), width, height);

        final BorderPane root = (BorderPane) getRoot();
        root.getStyleClass().add("standard-scene");

        this.leftHeaderIcon.setFitWidth(32);
        this.leftHeaderIcon.setFitHeight(32);
        this.leftHeaderIcon.setPreserveRatio(true);

        final StackPane leftHeaderIconContainer = new StackPane(this.leftHeaderIcon);
        // Pinning min, pref and max to 32 keeps the title from shifting when the icon is null or
        // replaced.
        leftHeaderIconContainer.setMinSize(32, 32);
        leftHeaderIconContainer.setPrefSize(32, 32);
        leftHeaderIconContainer.setMaxSize(32, 32);

        this.headerTitle.getStyleClass().add("standard-scene-header-title");
        // A zero minimum width plus ALWAYS grow lets the title fill the spare width and also
        // shrink, rather than pushing the logo out of the header.
        this.headerTitle.setMinWidth(0);
        this.headerTitle.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(this.headerTitle, Priority.ALWAYS);

        final ImageView rightHeaderImage = new ImageView(loadImage("/pics/StandardFrame_logo.png"));

        final HBox header = new HBox(8, leftHeaderIconContainer, this.headerTitle, rightHeaderImage);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("standard-scene-header");

        final BorderPane body = new BorderPane(content);
        body.getStyleClass().add("standard-scene-content");

        root.setTop(header);
        root.setCenter(body);

        getStylesheets().add(resource("/de/bravania/client/ui/dialog/standard-scene.css").toExternalForm());
        JavaFxUIUtils.installStandardScrollSpeed(this);

        // Loaded eagerly, so a missing icon fails here rather than when a window is attached.
        final Image stageIcon = loadImage("/icons/cps-fernau.png");
        // Fires on every window change, so moving the scene to another empty-icon Stage adds the
        // icon there too.
        windowProperty().addListener((obs, oldWindow, newWindow) -> {
            // only apply the default icon when the stage has no icon yet
            if (newWindow instanceof final Stage stage && stage.getIcons().isEmpty()) {
                stage.getIcons().add(stageIcon);
            }
        });
    }

    public void setHeaderTitle(final String title) {
        this.headerTitle.setText(title);
    }

    public void setLeftHeaderIcon(final Image image) {
        this.leftHeaderIcon.setImage(image);
    }

    private static Image loadImage(final String path) {
        return new Image(resource(path).toExternalForm());
    }

    private static URL resource(final String path) {
        // The leading slash resolves the path from the classpath root, not this package.
        final URL resource = StandardScene.class.getResource(path);
        if (resource == null) {
            throw new IllegalArgumentException("StandardScene-Ressource fehlt: " + path);
        }
        return resource;
    }
}
