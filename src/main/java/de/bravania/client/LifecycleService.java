/*
 * Reference counter that decides when the client ends. Holders increment and decrement it, and
 * only the step down to zero starts the release action on a new thread named Client-Shutdown. Both
 * methods synchronize on this object.
 */
package de.bravania.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zählt die Referenzen, die den Client am Leben halten. Fällt die Zahl auf null, wird die
 * übergebene Aktion (Beenden des Clients) in einem eigenen Thread ausgeführt.
 */
public class LifecycleService {

    private static final Logger LOG = LoggerFactory.getLogger(LifecycleService.class);

    private final Runnable lastReferenceReleased;
    private int references;

    public LifecycleService(Runnable lastReferenceReleased) {
        this.lastReferenceReleased = lastReferenceReleased;
    }

    public synchronized void incrementLifecycleReference() {
        references++;
        LOG.debug("Lifecycle-Referenz erhöht auf {}", references);
    }

    public synchronized void decrementLifecycleReference() {
        // A release when no reference is held is ignored with a warning, so the count never goes
        // negative.
        if (references == 0) {
            LOG.warn("Lifecycle-Referenz freigegeben, obwohl keine gehalten wird");
            return;
        }
        references--;
        LOG.debug("Lifecycle-Referenz verringert auf {}", references);
        if (references == 0) {
            // A new thread runs the action, so it does not run on the caller's thread while that
            // thread holds this object's lock.
            Thread thread = new Thread(lastReferenceReleased, "Client-Shutdown");
            thread.start();
        }
    }
}
