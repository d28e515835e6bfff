/*
 * Static helper that splits a command-line string into arguments in a single left-to-right scan,
 * tracking whether it is inside quotes and whether an argument has begun.
 */
package de.fernausoft.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * Allgemeine Hilfsfunktionen.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Zerlegt eine Kommandozeile in ihre Argumente. Leerzeichen trennen die Argumente, doppelte
     * Anführungszeichen fassen Text mit Leerzeichen zusammen, ein verdoppeltes Anführungszeichen
     * innerhalb eines zitierten Textes steht für ein Anführungszeichen. Backslashes bleiben
     * erhalten.
     *
     * @param commandLine die Kommandozeile
     * @return die Argumente, nie {@code null}
     */
    public static String[] parseArguments(String commandLine) {
        List<String> arguments = new ArrayList<>();
        // null input gives an empty array rather than null.
        if (commandLine == null) {
            return new String[0];
        }
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        // tokenStarted distinguishes an empty quoted argument from no argument at all. A pair of
        // quotes sets it without appending anything, so it yields an empty string.
        boolean tokenStarted = false;
        int length = commandLine.length();
        for (int i = 0; i < length; i++) {
            char c = commandLine.charAt(i);
            if (c == '"') {
                // Inside quotes, a doubled quote becomes one literal quote and both characters are
                // consumed. Example: a "b""c" d gives a, b"c and d.
                if (inQuotes && i + 1 < length && commandLine.charAt(i + 1) == '"') {
                    current.append('"');
                    i++;
                } else {
                    inQuotes = !inQuotes;
                    tokenStarted = true;
                }
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (tokenStarted) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    tokenStarted = false;
                }
            } else {
                current.append(c);
                tokenStarted = true;
            }
        }
        // An unclosed quote is not an error; the text up to the end becomes the last argument.
        if (tokenStarted) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
