/*
 * Contract for the client's building blocks: a start, a shutdown that can wait for completion, and
 * a state readable at any time. Client starts them in list order and stops them in reverse.
 */
package de.bravania.client;

/**
 * Ein Baustein des Clients, der gestartet und wieder beendet wird.
 */
public interface Engine {

    /** Zustände einer Engine in der Reihenfolge ihres Lebenslaufs. */
    enum EngineState {
        STARTING, STARTED, STOPPING, STOPPED
    }

    void startEngine() throws EngineException;

    /**
     * @param wait {@code true}, wenn erst nach dem vollständigen Beenden zurückgekehrt werden soll
     */
    void shutdownEngine(boolean wait) throws EngineException;

    EngineState getEngineState();
}
