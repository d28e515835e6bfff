/*
 * Loads Swing icons from the class path and keeps each one found in a static map that all threads
 * share, so repeated calls for the same path return the same ImageIcon instance. loadImage goes
 * through the same cache and only unwraps the image.
 */
package de.bravania.client.ui;

import java.awt.Image;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lädt Icons und Bilder aus dem Klassenpfad (Swing).
 */
public final class IconUtils {

    private static final Logger LOG = LoggerFactory.getLogger(IconUtils.class);

    /**
     * Einmal geladene Icons, je absolutem Klassenpfad.
     */
    private static final Map<String, ImageIcon> ICONS = new ConcurrentHashMap<>();

    private IconUtils() {
    }

    /**
     * Lädt ein Icon aus dem Klassenpfad.
     *
     * @param classpathPath absoluter Pfad, z.B. "/icons/16x16/actions/dialog-ok.png"
     * @return das Icon oder null, wenn die Ressource fehlt
     */
    public static ImageIcon loadIcon(String classpathPath) {
        // ConcurrentHashMap rejects a null key, so a null path ends in a NullPointerException
        // here.
        ImageIcon icon = ICONS.get(classpathPath);
        if (icon == null) {
            // A path without a leading slash is resolved relative to this class's package.
            URL url = IconUtils.class.getResource(classpathPath);
            if (url == null) {
                LOG.error("Icon nicht gefunden: {}", classpathPath);
                // Missing resources are not cached, so each later call looks them up and logs the
                // error again.
                return null;
            }
            icon = new ImageIcon(url);
            ICONS.put(classpathPath, icon);
        }
        return icon;
    }

    /**
     * Lädt ein Bild aus dem Klassenpfad, z.B. für {@link java.awt.Window#setIconImage(Image)}.
     *
     * @return das Bild oder null, wenn die Ressource fehlt
     */
    public static Image loadImage(String classpathPath) {
        ImageIcon icon = loadIcon(classpathPath);
        return icon == null ? null : icon.getImage();
    }
}
