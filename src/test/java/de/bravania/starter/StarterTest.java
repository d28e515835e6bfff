package de.bravania.starter;

import static org.junit.jupiter.api.Assertions.*;

import de.bravania.testsupport.TestDatabase;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DMSServerStandIn;

/**
 * The client started through the starter in child processes, against the stand-in in this JVM.
 */
class StarterTest {

    @TempDir
    Path dms;

    /**
     * Uses the running JVM's java binary and class path, so the child sees the same classes. Every
     * process gets the same --dmsPath, so all runs in one test share one configuration.
     */
    private Process java(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        command.addAll(List.of("--dmsPath", dms.toString()));
        // Merging stderr into stdout lets output() collect everything from a single stream.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Without a display the client shows no login and ends after connecting.
        builder.environment().remove("DISPLAY");
        return builder.start();
    }

    /**
     * Reads to the end of the stream before waitFor, so a child that fills its pipe cannot block;
     * the stream ends when the child closes it.
     */
    private static String output(Process process) throws Exception {
        try (InputStream in = process.getInputStream()) {
            String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        }
    }

    private Properties clientConfig() throws Exception {
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(dms.resolve("config/client.properties"))) {
            config.load(in);
        }
        return config;
    }

    @Test
    void killedClientLeavesItsRunningMarkAndACleanExitThroughTheStarterClearsIt() throws Exception {
        Process lost = java(Starter.class.getName());
        String lostOutput = output(lost);
        assertEquals(1, lost.exitValue(), lostOutput);
        assertTrue(lostOutput.contains("Der Server kann nicht gefunden werden"), lostOutput);

        // A server that never answers keeps the client waiting in Method_Connect until it is killed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The listening socket has a backlog of 1 on the loopback address, and its port is
            // free because 0 was asked for.
            Process client = java("de.bravania.client.Client", "--server", "127.0.0.1:" + silent.getLocalPort());
            // accept returns only after the client has connected, so the kill happens at a point
            // where the mark is expected to be set.
            try (Socket connected = silent.accept()) {
                client.destroyForcibly().waitFor();
            }
        }
        assertEquals("true", clientConfig().getProperty("main.running"));

        try (TestDatabase database = new TestDatabase()) {
            Properties settings = database.standInSettings(0, dms.resolve("transfer"));
            settings.setProperty(DMSServerStandIn.BIND_ADDRESS, "127.0.0.1");
            DMSServerStandIn server = new DMSServerStandIn(settings);
            try {
                server.start();
                Process starter = java(Starter.class.getName(), "--server", "127.0.0.1:" + server.getPort());
                String output = output(starter);
                assertEquals(0, starter.exitValue(), output);
                assertTrue(output.contains("Mit dem Server 127.0.0.1:" + server.getPort() + " verbunden"), "client log through the starter: " + output);
                // The warning about the killed run came before the pool existed; it was buffered and written.
                try (Connection c = database.connect();
                        ResultSet rs = c.createStatement().executeQuery("SELECT level FROM client_log WHERE message LIKE '%nicht sauber beendet%'")) {
                    assertTrue(rs.next());
                    assertEquals("WARN", rs.getString(1));
                }
            } finally {
                server.close();
            }
        }
        Properties config = clientConfig();
        assertNull(config.getProperty("main.running"));
        assertEquals("true", config.getProperty("main.dirty-shutdown-flag"));
    }
}
