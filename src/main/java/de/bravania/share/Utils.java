/*
 * Collects static helpers that share no state: command-line parsing handed on to the commons
 * library, operating system detection, string and colour formatting, a readable duration text, a
 * VIN character check, and class-path resource access resolved against this class.
 */
package de.bravania.share;

import de.fernausoft.commons.FormatException;
import de.fernausoft.commons.parameter.ParameterList;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hilfsfunktionen des Clients.
 */
public final class Utils {

    /** Rückgabe von {@link #getOS()}: anderes Betriebssystem. */
    public static final int OS_OTHER = 0;
    /** Rückgabe von {@link #getOS()}: Linux. */
    public static final int OS_LINUX = 1;
    /** Rückgabe von {@link #getOS()}: Windows. */
    public static final int OS_WINDOWS = 2;

    /**
     * The fixed length is checked by checkVinFormat before the per-character test.
     */
    private static final int VIN_LENGTH = 17;

    private Utils() {
    }

    /**
     * Zerlegt eine Kommandozeile in Argumente (siehe {@link de.fernausoft.commons.Utils#parseArguments(String)}).
     */
    public static String[] parseArguments(String commandLine) {
        return de.fernausoft.commons.Utils.parseArguments(commandLine);
    }

    /**
     * Baut aus zerlegten Argumenten die Parameterliste.
     */
    public static ParameterList parseParameterList(String[] args) {
        return new ParameterList(args);
    }

    /**
     * @return {@link #OS_LINUX} (1), {@link #OS_WINDOWS} (2) oder {@link #OS_OTHER} (0)
     */
    public static int getOS() {
        // Locale.ROOT keeps the lower-casing independent of the default locale. A missing property
        // gives an empty name and so OS_OTHER. "Windows 10" yields OS_WINDOWS, and "Mac OS X"
        // yields OS_OTHER.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return OS_WINDOWS;
        }
        if (name.startsWith("linux")) {
            return OS_LINUX;
        }
        return OS_OTHER;
    }

    /**
     * @return true, wenn keiner der Werte null oder leer ist
     */
    public static boolean ensureNotEmpty(String... values) {
        // With no arguments the loop does not run and the result is true.
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return die Farbe als HTML-Farbwert, z.B. "#EEEEEE"
     */
    public static String getRGBHex(Color color) {
        // Alpha is ignored; new Color(255, 128, 0) gives "#FF8000".
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Schreibt eine Zeitspanne aus, z.B. 3723004 ms als "1 Stunde, 2 Minuten, 3 Sekunden, 4 Millisekunden".
     * Einheiten mit dem Wert 0 entfallen; das Vorzeichen zählt nicht (es geht um den Abstand).
     */
    public static String humanReadableTimeFull(long millis) {
        // Each unit takes the whole multiples of its size from the rest, largest first. For
        // example, -90061000 gives "1 Tag, 1 Stunde, 1 Minute, 1 Sekunde", and 0 gives "0
        // Millisekunden".
        long rest = Math.abs(millis);
        long[] sizes = { 86_400_000L, 3_600_000L, 60_000L, 1_000L, 1L };
        String[] singular = { "Tag", "Stunde", "Minute", "Sekunde", "Millisekunde" };
        String[] plural = { "Tage", "Stunden", "Minuten", "Sekunden", "Millisekunden" };
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            long count = rest / sizes[i];
            rest %= sizes[i];
            if (count > 0) {
                parts.add(count + " " + (count == 1 ? singular[i] : plural[i]));
            }
        }
        return parts.isEmpty() ? "0 Millisekunden" : String.join(", ", parts);
    }

    /**
     * Prüft eine Fahrzeug-Identifizierungsnummer: 17 Zeichen aus Ziffern und den Großbuchstaben A–Z ohne I, O
     * und Q.
     *
     * @throws FormatException mit dem Grund, wenn die VIN nicht passt
     */
    public static void checkVinFormat(String vin) throws FormatException {
        // Null and empty are rejected before the length check, so they get their own message.
        if (vin == null || vin.isEmpty()) {
            throw new FormatException("Es wurde keine VIN angegeben");
        }
        if (vin.length() != VIN_LENGTH) {
            throw new FormatException("Die VIN muss " + VIN_LENGTH + " Zeichen lang sein, hat aber " + vin.length());
        }
        for (int i = 0; i < vin.length(); i++) {
            char c = vin.charAt(i);
            // Lower-case letters fail here rather than being upper-cased, so a VIN starting with
            // 'a' is rejected at position 1.
            boolean valid = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z' && c != 'I' && c != 'O' && c != 'Q');
            if (!valid) {
                throw new FormatException("Ungültiges Zeichen '" + c + "' an Stelle " + (i + 1));
            }
        }
    }

    /**
     * Liest eine Textressource (UTF-8) aus dem Klassenpfad.
     *
     * @throws FileNotFoundException wenn die Ressource fehlt
     */
    public static String getResourceStringContent(String classpathPath) throws IOException {
        // A null resource is allowed in try-with-resources and is simply not closed. A path
        // without a leading slash is resolved relative to this class's package.
        try (InputStream in = Utils.class.getResourceAsStream(classpathPath)) {
            if (in == null) {
                throw new FileNotFoundException("Ressource nicht gefunden: " + classpathPath);
            }
            // Reads the whole resource into memory in one go.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * @return die Adresse einer Ressource im Klassenpfad oder null, wenn sie fehlt
     */
    public static URL getResourceAsURL(String classpathPath) {
        // Unlike getResourceStringContent, this reports a missing resource with null rather than
        // an exception.
        return Utils.class.getResource(classpathPath);
    }
}
