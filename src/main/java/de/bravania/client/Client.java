/*
 * Builds and runs the client. The constructor creates the config, then the server, database and
 * message engines in that order, the DMS environment and session context, and the local message
 * server with its WebGOASIS receiver. start() either hands the launch to an instance that is
 * already running or marks the config as running, starts each engine, connects, opens the message
 * port and shows the login. A LifecycleService reference count keeps the process alive; when it
 * falls to zero, exit() stops the engines in reverse order and ends the JVM. The running and
 * dirty-shutdown flags in client.properties carry over from one run to the next.
 */
package de.bravania.client;

import de.bravania.client.comm.socket.DMSMessageServer;
import de.bravania.client.db.DatabaseEngine;
import de.bravania.client.dms.changelogs.xml.ChangelogDef;
import de.bravania.client.dms.changelogs.xml.ChangelogsDef;
import de.bravania.client.dms.changelogs.xml.ObjectFactory;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.session.DMSSessionContext;
import de.bravania.client.dms.tools.ford.webgoasis.WebGOASIS;
import de.bravania.client.log.SQLAppenderManager;
import de.bravania.client.message.MessageEngine;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerException;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.fernausoft.commons.config.Config;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Client: hält die Engines, seine Einstellungen ({@code <dmsPath>/config/client.properties})
 * und seine Lebensdauer. Er endet, wenn die letzte Referenz seines {@link LifecycleService}
 * freigegeben wird.
 */
public class Client {

    private static final Logger LOG = LoggerFactory.getLogger(Client.class);

    /**
     * shutdown deletes main.running. If start finds it still set, either another instance is live
     * or the last run ended without reaching shutdown.
     */
    static final String CONFIG_RUNNING = "main.running";
    static final String CONFIG_DIRTY_SHUTDOWN = "main.dirty-shutdown-flag";
    /**
     * Holds the port of this instance's message server, so a later start can reach it through
     * requestStartApplication.
     */
    static final String CONFIG_MESSAGE_PORT = "main.message-port";

    private final UUID uuid = UUID.randomUUID();
    private final StartParams startParams;
    private final Config config;
    private final LifecycleService lifecycleService;
    /**
     * Sets the start order, and shutdown walks this list backwards. The notification engine is not
     * in it, so this class neither starts nor stops it.
     */
    private final List<Engine> engines = new ArrayList<>();
    private final ServerEngine serverEngine;
    private final DatabaseEngine databaseEngine;
    private final MessageEngine messageEngine;
    private final NotificationEngine notificationEngine = new NotificationEngine();
    private final DMSEnvironment dmsEnvironment;
    private final DMSSessionContext dmsSessionContext;
    private final DMSMessageServer messageServer;

    public Client(StartParams startParams) {
        this.startParams = startParams;
        this.config = new Config(new File(new File(startParams.getDmsPath(), "config"), "client.properties"));
        // exit is the action that runs once the last lifecycle reference is released.
        this.lifecycleService = new LifecycleService(this::exit);
        this.serverEngine = new ServerEngine(this);
        engines.add(serverEngine);
        this.databaseEngine = new DatabaseEngine(this);
        engines.add(databaseEngine);
        this.messageEngine = new MessageEngine(this);
        engines.add(messageEngine);
        this.dmsEnvironment = new DMSEnvironment(this, startParams.getDmsPath());
        this.dmsSessionContext = new DMSSessionContext(this, dmsEnvironment);
        // The server engine is registered as a listener on the session context.
        dmsSessionContext.addDMSSessionContextListener(serverEngine);
        // Requests from a second client start arrive through the message server and are passed to
        // startFurtherApplication with the requested program or null.
        this.messageServer = new DMSMessageServer(dmsSessionContext, this::startFurtherApplication);
        messageServer.registerGenericMessageReceiver(WebGOASIS.ServiceName, new WebGOASIS(this));
    }

    public static void main(String[] args) {
        // AWT lädt sonst GTK 2 (z. B. für Desktop.browse), und das JavaFX-Fenster Rechnungsversand kann danach nicht mehr starten
        System.setProperty("jdk.gtk.version", "3");
        // A single argument is treated as a whole command line and split first.
        Client client = new Client(StartParams.parse(args));
        client.start();
    }

    /**
     * Startet die Engines, verbindet mit dem Server und startet die Anwendung. Die Referenz, die
     * dabei gehalten wird, wird am Ende freigegeben; hält dann niemand mehr eine, endet der Client.
     */
    public void start() {
        LOG.info("Client {} startet im DMS-Pfad {}", uuid, startParams.getDmsPath());
        SQLAppenderManager.GetInstance().setClientUuid(uuid.toString());
        // Both conditions must hold before the start is handed over: the flag is set and a client
        // on the stored port answers OK. If the flag is stale and nothing answers, the start goes
        // on and markRunning records a dirty shutdown.
        if (config.getBoolean(CONFIG_RUNNING) && DMSMessageServer.requestStartApplication(config.getString(CONFIG_MESSAGE_PORT), startParams.getProgram())) {
            LOG.info("Der Client läuft bereits und öffnet dort eine weitere Anmeldung");
            // Exits without calling shutdown, so the running flag and stored port of the other
            // instance stay untouched.
            System.exit(0);
        }
        // Called only after the check above, so the check still sees the flag left by the previous
        // run.
        markRunning();
        // This reference is held for the whole start sequence, so the count cannot reach zero and
        // end the client while start is still running. It is released at the end of this method.
        lifecycleService.incrementLifecycleReference();
        try {
            for (Engine engine : engines) {
                engine.startEngine();
            }
            serverEngine.connect();
            messageServer.start();
            // The port is known only after start() has bound port 0, so it is stored afterwards.
            config.setString(CONFIG_MESSAGE_PORT, Integer.toString(messageServer.getPort()));
        } catch (EngineException | IOException e) {
            LOG.error("Client kann nicht starten: {}", e.getLocalizedMessage(), e);
            // abortStart never returns, because it ends the JVM with status 1.
            abortStart(e);
        } catch (ServerException e) {
            // ServerException is logged without a stack trace, unlike engine and I/O failures.
            LOG.error("Client kann nicht starten: {}", e.getLocalizedMessage());
            abortStart(e);
        }
        // Without a display no login is shown, but the reference is still released below.
        if (GraphicsEnvironment.isHeadless()) {
            LOG.error("Ohne grafische Oberfläche kann keine Anmeldung angezeigt werden");
        } else {
            try {
                dmsEnvironment.startApplication();
            } catch (DMSException e) {
                LOG.error("Anwendung kann nicht starten: {}", e.getLocalizedMessage(), e);
                // A failed application start is only reported; the reference release below decides
                // whether the client ends.
                UIUtils.showMessageDialog(null, e.getLocalizedMessage(), "KFZ3000", JOptionPane.ERROR_MESSAGE);
            }
        }
        // If nothing else holds a reference at this point, the count goes from 1 to 0 and exit
        // runs on its own thread. That is what happens after a cancelled login or a headless
        // start.
        lifecycleService.decrementLifecycleReference();
    }

    /**
     * Zeigt den Grund eines gescheiterten Starts, wenn es eine Oberfläche gibt, und beendet den Client.
     */
    private void abortStart(Exception e) {
        // The dialog is shown only when a display exists; the reason is logged either way.
        if (!GraphicsEnvironment.isHeadless()) {
            UIUtils.showMessageDialog(null, e.getLocalizedMessage(), "KFZ3000", JOptionPane.ERROR_MESSAGE);
        }
        // shutdown runs first, so engines that already started are stopped and the running flag is
        // cleared before exit code 1.
        shutdown();
        System.exit(1);
    }

    /**
     * Öffnet auf Wunsch eines zweiten Client-Starts eine weitere Anmeldung, etwa an einer weiteren
     * Firma oder für dessen Programm; solange sie läuft, hält sie eine Referenz.
     */
    private void startFurtherApplication(String program) {
        // Taken on the request thread before the login thread starts, so the count cannot drop to
        // zero in between. The finally block below releases it whatever the outcome of the login.
        lifecycleService.incrementLifecycleReference();
        // Die Anfrage kommt auf einem Daemon-Thread an; dieser Thread darf keiner sein, da er den
        // Client beenden kann.
        Thread thread = new Thread(() -> {
            try {
                dmsEnvironment.startApplication(program);
            } catch (DMSException e) {
                LOG.error("Fehler beim Starten einer weiteren Applikation", e);
            } finally {
                lifecycleService.decrementLifecycleReference();
            }
        }, "Weitere Anmeldung");
        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Setzt die Laufmarke. War sie schon gesetzt, wurde der Client zuletzt nicht sauber beendet:
     * dann wird die Marke für den unsauberen Abschluss gesetzt, die die erste Anmeldung meldet.
     */
    void markRunning() {
        // Example: the last run was killed, so main.running is still true. The dirty flag is then
        // set before the running flag is written again.
        if (config.getBoolean(CONFIG_RUNNING)) {
            LOG.warn("Der Client wurde zuletzt nicht sauber beendet");
            config.setBoolean(CONFIG_DIRTY_SHUTDOWN, true);
        }
        config.setBoolean(CONFIG_RUNNING, true);
    }

    /**
     * Beendet die Engines in umgekehrter Startreihenfolge und löscht die Laufmarke.
     */
    public void shutdown() {
        LOG.info("Client {} wird beendet", uuid);
        // The message server is stopped first, so no new requests arrive while the engines go
        // down.
        messageServer.stop();
        // Reverse of start order: the engines start as server, database, message and stop as
        // message, database, server.
        for (int i = engines.size() - 1; i >= 0; i--) {
            try {
                // Passing true makes each call return only after the engine has fully stopped,
                // before the next one is stopped.
                engines.get(i).shutdownEngine(true);
            } catch (EngineException e) {
                // A failing engine is logged and the loop goes on, so the engines before it are
                // still stopped and the flag is still cleared.
                LOG.error("Engine {} ließ sich nicht beenden", engines.get(i).getClass().getSimpleName(), e);
            }
        }
        // Removing the flag marks a clean end, so the next start neither asks this instance nor
        // sets the dirty flag.
        config.delete(CONFIG_RUNNING);
    }

    /**
     * Runs on the Client-Shutdown thread that LifecycleService creates when the count reaches
     * zero.
     */
    private void exit() {
        shutdown();
        System.exit(0);
    }

    public UUID getUuid() {
        return uuid;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    public Config getConfig() {
        return config;
    }

    public LifecycleService getLifecycleService() {
        return lifecycleService;
    }

    public ServerEngine getServerEngine() {
        return serverEngine;
    }

    public DatabaseEngine getDatabaseEngine() {
        return databaseEngine;
    }

    public MessageEngine getMessageEngine() {
        return messageEngine;
    }

    /**
     * Zeigt die Änderungsprotokolle der DMS-Installation, neueste zuerst wie in der Datei. Fehlt
     * die Datei, gibt es eine Meldung.
     *
     * @throws JAXBException wenn die Datei kein lesbares Änderungsprotokoll ist
     */
    @SuppressWarnings("unchecked")
    public void displayChangelogs(File changelog) throws JAXBException {
        // A missing file or a directory only shows a warning dialog and returns without throwing.
        if (!changelog.isFile()) {
            LOG.warn("Änderungsprotokoll {} nicht gefunden", changelog);
            UIUtils.showMessageDialog(null, "Die Datei " + changelog.getAbsolutePath() + " wurde nicht gefunden.",
                    "Letzte Änderungen", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The unmarshaller returns the root wrapped in a JAXBElement, hence the unchecked cast and
        // getValue.
        ChangelogsDef changelogs = ((JAXBElement<ChangelogsDef>) JAXBContext.newInstance(ObjectFactory.class)
                .createUnmarshaller().unmarshal(changelog)).getValue();
        StringBuilder html = new StringBuilder("<html><body>");
        // Entries keep the order they have in the file; nothing is sorted here.
        for (ChangelogDef entry : changelogs.getChangelog()) {
            html.append("<h3>Version ").append(escape(entry.getVersion()));
            if (entry.getDate() != null) {
                // Day and month are padded to two digits, so day 5 and month 3 give 05.03., and
                // the year is appended unpadded.
                html.append(String.format(" vom %02d.%02d.%d", entry.getDate().getDay(), entry.getDate().getMonth(),
                        entry.getDate().getYear()));
            }
            html.append("</h3><ul>");
            for (String text : entry.getText()) {
                html.append("<li>").append(escape(text)).append("</li>");
            }
            html.append("</ul>");
        }
        JEditorPane pane = new JEditorPane("text/html", html.append("</body></html>").toString());
        pane.setEditable(false);
        // Moves the caret to the start, so the scroll pane opens at the top of the text.
        pane.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(pane);
        scrollPane.setPreferredSize(new Dimension(600, 450));

        StandardFrame frame = new StandardFrame();
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.getButton1().setVisible(true);
        buttonPanel.getButton1().setText("Schließen");
        buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        // Both the button and the window close only dispose this frame; the client keeps running.
        buttonPanel.getButton1().addActionListener(e -> frame.dispose());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle("Letzte Änderungen");
        frame.setHeaderTitle("Letzte Änderungen");
        frame.setLeftHeaderIcon(IconUtils.loadIcon("/icons/Development/16x16/results.png"));
        frame.setMainComponent(scrollPane);
        frame.setButtonPanel(buttonPanel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the entities added after it are not escaped again.
        // Example: a<b&c becomes a&lt;b&amp;c. null gives an empty string.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public NotificationEngine getNotificationEngine() {
        return notificationEngine;
    }

    public DMSEnvironment getDMSEnvironment() {
        return dmsEnvironment;
    }

    public DMSSessionContext getDMSSessionContext() {
        return dmsSessionContext;
    }

    public DMSMessageServer getMessageServer() {
        return messageServer;
    }

    /**
     * @return die Einstellungen der ersten Anmeldung ({@link DMSSessionContext#getFirstDMSLoginSession()})
     */
    public Config getFirstLoginSessionConfig() {
        LoginSession first = dmsSessionContext.getFirstDMSLoginSession();
        // Returns null when no login session exists yet.
        return first == null ? null : first.getConfig();
    }
}
