/*
 * Checks Config, a properties-file wrapper that saves on every change, so a second instance on the
 * same file sees each change at once. Points must round-trip, including negative coordinates, and
 * setting null must remove a key. Missing keys, an absent file and unreadable values must read as
 * null, false or the given fallback.
 */
package de.fernausoft.commons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    Path dir;

    @Test
    void valuesAreSavedOnEveryChangeAndReadByANewInstance() throws Exception {
        // The config subdirectory does not exist in the fresh temp directory, so the first save
        // has to create it.
        File file = dir.resolve("config/user-abc.properties").toFile();
        Config config = new Config(file);
        config.setString("menu.position", "links äöü");
        config.setBoolean("main.running", true);
        config.setPoint("frame.location", new Point(-20, 300));
        config.setString("gone", "x");
        // Setting null removes the key, so it reads back as null rather than as an empty string.
        config.setString("gone", null);

        Config reread = new Config(file);
        assertEquals("links äöü", reread.getString("menu.position"));
        assertTrue(reread.getBoolean("main.running"));
        assertEquals(new Point(-20, 300), reread.getPoint("frame.location", null));
        assertNull(reread.getString("gone"));
        // delete also saves at once, as the fresh instance below shows.
        reread.delete("main.running");
        assertFalse(new Config(file).getBoolean("main.running"));
    }

    @Test
    void missingOrUnreadableKeysReadAsAbsent() throws Exception {
        Path file = dir.resolve("client.properties");
        Files.writeString(file, "bad.point=1;2\nflag=yes\n");
        Config config = new Config(file.toFile());
        Point fallback = new Point(5, 6);
        assertNull(config.getString("missing"));
        assertFalse(config.getBoolean("missing"));
        // The value yes does not read as true.
        assertFalse(config.getBoolean("flag"));
        assertEquals(fallback, config.getPoint("missing", fallback));
        // 1;2 is not in the stored point format, so the fallback comes back instead of an
        // exception.
        assertEquals(fallback, config.getPoint("bad.point", fallback));
        // A file that does not exist reads as empty instead of failing.
        assertNull(new Config(dir.resolve("absent.properties").toFile()).getString("x"));
    }
}
