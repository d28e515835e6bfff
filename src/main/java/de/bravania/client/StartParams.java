/*
 * Parses the program arguments once into immutable values. Blank parameters become null, the DMS
 * path falls back to the working directory and is made absolute, and openTests is true whenever
 * the flag appears.
 */
package de.bravania.client;

import de.bravania.share.Utils;
import de.fernausoft.commons.parameter.ParameterList;

import java.io.File;

/**
 * Startparameter des Clients: {@code --server host:port}, {@code --discovery <adresse>},
 * {@code --dmsPath <pfad>} (Vorgabe: Arbeitsverzeichnis), {@code --program NAME} und
 * {@code --openTests}.
 */
public class StartParams {

    private final String server;
    private final String discovery;
    private final File dmsPath;
    private final String program;
    private final boolean openTests;

    private StartParams(ParameterList parameters) {
        server = emptyToNull(parameters.getParameter("server"));
        discovery = emptyToNull(parameters.getParameter("discovery"));
        String path = emptyToNull(parameters.getParameter("dmsPath"));
        // Without --dmsPath the working directory is used. A relative value is resolved against
        // that same directory by getAbsoluteFile, so the path stored here is always absolute.
        dmsPath = new File(path == null ? System.getProperty("user.dir") : path).getAbsoluteFile();
        program = emptyToNull(parameters.getParameter("program"));
        // Only the presence of the flag counts; no value after it is read.
        openTests = parameters.containsParameter("openTests");
    }

    /**
     * Liest die Argumente des Programmstarts. Ein einzelnes Argument gilt als ganze Kommandozeile
     * und wird erst zerlegt.
     */
    public static StartParams parse(String[] args) {
        // With exactly one argument, the whole command line is split from that string. With none
        // or several, the arguments are used as given.
        String[] arguments = args.length == 1 ? Utils.parseArguments(args[0]) : args;
        return new StartParams(Utils.parseParameterList(arguments));
    }

    private static String emptyToNull(String value) {
        // Whitespace-only values are also mapped to null, so callers only have to check for null.
        return value == null || value.isBlank() ? null : value;
    }

    /** @return {@code host:port} oder {@code null} */
    public String getServer() {
        return server;
    }

    /** @return die Adresse für die Discovery-Anfrage oder {@code null} */
    public String getDiscovery() {
        return discovery;
    }

    public File getDmsPath() {
        return dmsPath;
    }

    /** @return der Name des direkt zu startenden Programms oder {@code null} */
    public String getProgram() {
        return program;
    }

    public boolean isOpenTests() {
        return openTests;
    }
}
