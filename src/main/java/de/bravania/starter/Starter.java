/*
 * Launches the client class in a child JVM built from the running JVM's java binary, module path
 * and class path, and passes the arguments on unchanged. main turns the child's exit code into
 * this process's exit code, or into 1 when the launch fails. While start waits for the child, two
 * StreamReaderThread instances drain its stdout and stderr. They are joined before start returns.
 */
package de.bravania.starter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startet den Client ({@code de.bravania.client.Client}) in einer eigenen JVM mit derselben
 * Java-Installation, demselben Klassen- und Modulpfad und denselben Argumenten, gibt seine
 * Ausgaben weiter und endet mit dessen Exit-Code.
 */
public class Starter {

    private static final Logger LOG = LoggerFactory.getLogger(Starter.class);
    private static final String CLIENT_CLASS = "de.bravania.client.Client";

    public static void main(String[] args) {
        try {
            // System.exit runs only after start has returned, which happens once the child has
            // ended and its output has been read.
            System.exit(new Starter().start(args));
        } catch (StarterException e) {
            LOG.error(e.getLocalizedMessage(), e);
            System.exit(1);
        }
    }

    /**
     * @return der Exit-Code des Clients
     */
    public int start(String[] args) throws StarterException {
        List<String> command = buildCommand(args);
        LOG.info("Starte Client mit {}", Arrays.asList(args));
        LOG.debug("Kommando: {}", command);
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            throw new StarterException("Client konnte nicht gestartet werden: " + e.getLocalizedMessage(), e);
        }
        // Both streams must be read at the same time as waitFor runs. Otherwise a child that
        // writes more than the pipe buffer holds would block, and waitFor would never return.
        StreamReaderThread out = new StreamReaderThread(process.getInputStream(), StreamReaderThread.Channel.out);
        StreamReaderThread err = new StreamReaderThread(process.getErrorStream(), StreamReaderThread.Channel.err);
        out.start();
        err.start();
        try {
            int exitCode = process.waitFor();
            // Joining after waitFor lets the readers pass on output still buffered in the pipes
            // before the exit code is logged and returned.
            out.join();
            err.join();
            LOG.info("Client beendet mit Code {}", exitCode);
            return exitCode;
        } catch (InterruptedException e) {
            // The child is asked to end, and the interrupt flag is restored so that callers
            // further up still see the interruption.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new StarterException("Warten auf den Client unterbrochen", e);
        }
    }

    static List<String> buildCommand(String[] args) throws StarterException {
        String javaHome = System.getProperty("java.home");
        // The path separator identifies Windows, where the launcher is named java.exe.
        File java = new File(new File(javaHome, "bin"), File.separatorChar == '\\' ? "java.exe" : "java");
        if (!java.canExecute()) {
            throw new StarterException("Java-Programm nicht gefunden: " + java);
        }
        List<String> command = new ArrayList<>();
        command.add(java.getAbsolutePath());
        String modulePath = System.getProperty("jdk.module.path");
        // A module path is passed on only when this JVM ran with one. ALL-MODULE-PATH resolves
        // every module on it, so the child sees the same modules.
        if (modulePath != null && !modulePath.isEmpty()) {
            command.add("--module-path");
            command.add(modulePath);
            command.add("--add-modules");
            command.add("ALL-MODULE-PATH");
        }
        command.add("-cp");
        // The command ends with the client class and then the unchanged args. For example, args
        // --server h:1 give java [--module-path …] -cp CP de.bravania.client.Client --server h:1.
        command.add(System.getProperty("java.class.path"));
        command.add(CLIENT_CLASS);
        command.addAll(Arrays.asList(args));
        return command;
    }
}
