package de.bravania.client;

import de.bravania.client.db.DatabaseEngine;
import de.bravania.client.log.SQLAppenderManager;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.server.ServerException;
import de.fernausoft.commons.config.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Client: hält die Engines, seine Einstellungen ({@code <dmsPath>/config/client.properties})
 * und seine Lebensdauer. Er endet, wenn die letzte Referenz seines {@link LifecycleService}
 * freigegeben wird.
 */
public class Client {

    private static final Logger LOG = LoggerFactory.getLogger(Client.class);

    static final String CONFIG_RUNNING = "main.running";
    static final String CONFIG_DIRTY_SHUTDOWN = "main.dirty-shutdown-flag";

    private final UUID uuid = UUID.randomUUID();
    private final StartParams startParams;
    private final Config config;
    private final LifecycleService lifecycleService;
    private final List<Engine> engines = new ArrayList<>();
    private final ServerEngine serverEngine;
    private final DatabaseEngine databaseEngine;
    private final NotificationEngine notificationEngine = new NotificationEngine();

    public Client(StartParams startParams) {
        this.startParams = startParams;
        this.config = new Config(new File(new File(startParams.getDmsPath(), "config"), "client.properties"));
        this.lifecycleService = new LifecycleService(this::exit);
        this.serverEngine = new ServerEngine(this);
        engines.add(serverEngine);
        this.databaseEngine = new DatabaseEngine(this);
        engines.add(databaseEngine);
    }

    public static void main(String[] args) {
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
        markRunning();
        lifecycleService.incrementLifecycleReference();
        try {
            for (Engine engine : engines) {
                engine.startEngine();
            }
            serverEngine.connect();
        } catch (EngineException e) {
            LOG.error("Client kann nicht starten: {}", e.getLocalizedMessage(), e);
            shutdown();
            System.exit(1);
        } catch (ServerException e) {
            LOG.error("Client kann nicht starten: {}", e.getLocalizedMessage());
            shutdown();
            System.exit(1);
        }
        lifecycleService.decrementLifecycleReference();
    }

    /**
     * Setzt die Laufmarke. War sie schon gesetzt, wurde der Client zuletzt nicht sauber beendet:
     * dann wird die Marke für den unsauberen Abschluss gesetzt, die die erste Anmeldung meldet.
     */
    void markRunning() {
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
        for (int i = engines.size() - 1; i >= 0; i--) {
            try {
                engines.get(i).shutdownEngine(true);
            } catch (EngineException e) {
                LOG.error("Engine {} ließ sich nicht beenden", engines.get(i).getClass().getSimpleName(), e);
            }
        }
        config.delete(CONFIG_RUNNING);
    }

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

    public NotificationEngine getNotificationEngine() {
        return notificationEngine;
    }
}
