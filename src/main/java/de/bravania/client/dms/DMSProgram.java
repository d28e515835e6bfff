/*
 * Finds DMS programs as files in the server's program path and runs one of them as a child process
 * under the configured runtime. listPrograms and findProgramFile derive program names from file
 * names without their extension. start builds the command line and environment from the server
 * properties, the client and the session, then starts the process. It then drains the process
 * output on two reader threads and waits for the exit on a non-daemon watcher thread, which calls
 * back through onExit. start, isRunning and stop all lock this object, so the process field is
 * never read while start is replacing it.
 */
package de.bravania.client.dms;

import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.DMSSessionException;
import de.bravania.share.Utils;
import de.bravania.starter.StreamReaderThread;
import de.bravania.shared.communication.service.server.DMSServiceStatics.ConnectionPropertyNames;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ein DMS-Programm: eine Datei im Programmpfad des Servers ({@code dms.program-path}), benannt
 * nach dem Dateinamen ohne Endung. Gestartet wird es von der Laufzeitumgebung ({@code dms.runtime})
 * als eigener Prozess, den dieses Objekt verfolgt.
 */
public class DMSProgram extends AbstractApplication {

    private static final Logger LOG = LoggerFactory.getLogger(DMSProgram.class);

    /**
     * Null until start succeeds; it still refers to the exited process afterwards, which is why
     * isRunning also asks isAlive.
     */
    private Process process;

    public DMSProgram(String name) {
        super(name);
    }

    /**
     * @return die Programme im Programmpfad, nach Namen sortiert; leer, wenn es den Pfad nicht gibt
     */
    public static List<DMSProgram> listPrograms(File programPath) {
        // listFiles returns null when the path does not exist or is not a directory; that case
        // yields the empty list.
        File[] files = programPath.listFiles(File::isFile);
        List<DMSProgram> programs = new ArrayList<>();
        if (files != null) {
            // Sorting is by the full file name, extension included, so the menu order follows the
            // file names.
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files) {
                programs.add(new DMSProgram(nameOf(file)));
            }
        }
        return programs;
    }

    private static String nameOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, and only past the first character: "LAGER.exe" gives "LAGER",
        // "a.b.c" gives "a.b", and ".profile" stays whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * @return die Programmdatei im Programmpfad oder {@code null}
     */
    public File findProgramFile(File programPath) {
        // Matching ignores case, so a program named "Lager" finds "LAGER.EXE"; extensions are not
        // compared, so several files can match.
        File[] files = programPath.listFiles(f -> f.isFile() && nameOf(f).equalsIgnoreCase(getName()));
        // With several matches the first one listFiles returns is used; a missing directory and no
        // match both give null.
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * Startet das Programm für eine DMS-Sitzung.
     *
     * @param dock Lage des Menüfensters, neben das die Laufzeitumgebung ihr Fenster stellt, oder
     *            {@code null} für ein frei platziertes Fenster
     * @param onExit läuft, wenn der Prozess endet
     * @throws DMSSessionException wenn Laufzeitumgebung oder Programmdatei fehlen oder der Start scheitert
     */
    public synchronized void start(Client client, DMSSession session, Rectangle dock, Runnable onExit) throws DMSSessionException {
        Properties server = client.getServerEngine().getServerProperties();
        String runtime = server.getProperty(ConnectionPropertyNames.SERVER_DMS_RUNTIME);
        // A blank value counts as missing, so the process is only built when there is a runtime to
        // run.
        if (runtime == null || runtime.isBlank()) {
            throw new DMSSessionException("Am Server ist keine DMS-Laufzeitumgebung eingetragen (" + ConnectionPropertyNames.SERVER_DMS_RUNTIME + ")");
        }
        File programFile = findProgramFile(new File(server.getProperty(ConnectionPropertyNames.SERVER_DMS_PROGRAM_PATH, "")));
        if (programFile == null) {
            throw new DMSSessionException("Das Programm " + getName() + " wurde nicht gefunden");
        }
        // Users that are not KFZUser get company code 0 on the command line.
        int company = session.getUser() instanceof KFZUser user ? user.getFirma().getCompanyCode() : 0;
        // The runtime setting, split by Utils.parseArguments, forms the leading words of the
        // command. After it come the program path, the company code, the user's Kürzel and the
        // data path. For company 12 and user AB the tail is: absolute program path, "12", "AB",
        // absolute data path.
        List<String> command = new ArrayList<>(Arrays.asList(Utils.parseArguments(runtime)));
        command.add(programFile.getAbsolutePath());
        command.add(Integer.toString(company));
        command.add(session.getUser().getKuerzel());
        command.add(new File(server.getProperty(ConnectionPropertyNames.SERVER_DMS_DATA_PATH, "")).getAbsolutePath());
        ProcessBuilder builder = new ProcessBuilder(command);
        Map<String, String> env = builder.environment();
        // The message server port and the session ID reach the program only through the
        // environment, not through arguments.
        env.put("DMS_MESSAGE_PORT", Integer.toString(client.getMessageServer().getPort()));
        env.put("DMS_SESSION_ID", session.getSessionID().toString());
        String serverAddress = client.getServerEngine().getServerAddress();
        if (serverAddress != null) {
            // DMS_SERVER is left out when the server engine reports no address.
            env.put("DMS_SERVER", serverAddress);
        }
        env.put("DMS_LOGIN_SESSION", Integer.toString(session.getLoginSession().getSessionId()));
        if (dock != null) {
            // Format is "x,y,width,height" of the menu window; a menu window at 100,50 sized 300
            // by 600 gives "100,50,300,600".
            env.put("DMS_DOCK", dock.x + "," + dock.y + "," + dock.width + "," + dock.height);
        }
        try {
            // The process field is only assigned on success; on IOException it keeps its old
            // value.
            process = builder.start();
        } catch (IOException e) {
            throw new DMSSessionException("Das Programm " + getName() + " konnte nicht gestartet werden: " + e.getLocalizedMessage(), e);
        }
        LOG.info("Programm {} gestartet (Prozess {}): {}", getName(), process.pid(), command);
        // Eigene Pipes statt der geerbten: ein Programm, das den Client überlebt, hält so nicht die
        // Ausgabe des Starters offen.
        new StreamReaderThread(process.getInputStream(), StreamReaderThread.Channel.out).start();
        new StreamReaderThread(process.getErrorStream(), StreamReaderThread.Channel.err).start();
        // Kein Daemon: endet mit dem Programm die letzte Sitzung, beendet dieser Thread den Client,
        // und das darf die JVM nicht abschneiden.
        Process started = process;
        Thread watcher = new Thread(() -> {
            try {
                // waitFor blocks this thread until the process exits and returns its exit value,
                // which is logged.
                LOG.info("Programm {} beendet (Prozess {}, Rückgabewert {})", getName(), started.pid(), started.waitFor());
            } catch (InterruptedException e) {
                // On interruption the flag is restored and onExit is skipped.
                Thread.currentThread().interrupt();
                return;
            }
            // onExit runs on the watcher thread, not on the Swing event thread.
            onExit.run();
        }, "DMSProgram " + getName());
        watcher.setDaemon(false);
        watcher.start();
    }

    public synchronized boolean isRunning() {
        // False before the first start and after the process has exited.
        return process != null && process.isAlive();
    }

    /**
     * Beendet den Prozess des Programms über sein Prozess-Handle; anders als {@link Process#destroy()}
     * schließt das nicht die Pipes, so dass die Leser seiner Ausgabe am Ende des Streams aufhören.
     */
    public synchronized void stop() {
        if (isRunning()) {
            // destroy only requests termination; the watcher then sees the exit and runs onExit.
            process.toHandle().destroy();
        }
    }
}
