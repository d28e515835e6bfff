/*
 * Keeps settings in a Properties object that the constructor loads once from a file and that is
 * written back in full after every change. All public accessors synchronise on the instance, so a
 * write and the save that follows it never interleave with another thread. Read and write failures
 * are only logged, so callers always get a value, but the in-memory state can differ from the
 * file.
 */
package de.fernausoft.commons.config;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Einstellungen in einer Properties-Datei. Jede Änderung wird sofort gespeichert; ein fehlender
 * Schlüssel liest sich als {@code null}, {@code false} bzw. als der übergebene Vorgabewert.
 */
public class Config {

    private static final Logger LOG = LoggerFactory.getLogger(Config.class);

    private final File file;
    private final Properties properties = new Properties();

    /**
     * Lädt die Einstellungen aus der Datei, sofern sie existiert.
     *
     * @param file die Properties-Datei
     */
    public Config(File file) {
        this.file = file;
        // A missing file is not an error. The settings start empty, and the first save creates the
        // file.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                LOG.error("Konfiguration {} konnte nicht gelesen werden", file, e);
            }
        }
    }

    public synchronized String getString(String key) {
        return properties.getProperty(key);
    }

    public synchronized void setString(String key, String value) {
        if (value == null) {
            // A null value deletes the key, because Properties cannot hold null values.
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        save();
    }

    public synchronized boolean getBoolean(String key) {
        // A missing key gives parseBoolean(null), which is false. Any text other than true,
        // ignoring case, also reads as false.
        return Boolean.parseBoolean(properties.getProperty(key));
    }

    public synchronized void setBoolean(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    /**
     * @return der gespeicherte Punkt ("x,y") oder {@code defaultValue}, wenn er fehlt oder nicht lesbar ist
     */
    public synchronized Point getPoint(String key, Point defaultValue) {
        String value = properties.getProperty(key);
        if (value != null) {
            String[] parts = value.split(",");
            // Exactly two comma-separated parts are required. "10, 20" reads as (10,20) because
            // each part is trimmed, while "10,20,30" or "abc,1" fall back to defaultValue.
            if (parts.length == 2) {
                try {
                    return new Point(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException e) {
                    LOG.warn("Ungültiger Punkt {}={} in {}", key, value, file);
                }
            }
        }
        return defaultValue;
    }

    public synchronized void setPoint(String key, Point value) {
        setString(key, value == null ? null : value.x + "," + value.y);
    }

    public synchronized void delete(String key) {
        // The file is saved only when the key existed, so deleting an absent key leaves it
        // untouched.
        if (properties.remove(key) != null) {
            save();
        }
    }

    private void save() {
        try {
            // getAbsoluteFile ensures that a bare relative file name still has a parent directory
            // that can be created.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                // store rewrites the whole file from the in-memory properties, so comments or
                // ordering in the file are not kept.
                properties.store(out, null);
            }
        } catch (IOException e) {
            LOG.error("Konfiguration {} konnte nicht gespeichert werden", file, e);
        }
    }
}
