package de.bravania.share;

import de.fernausoft.commons.parameter.ParameterList;

/**
 * Hilfsfunktionen des Clients.
 */
public final class Utils {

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
}
