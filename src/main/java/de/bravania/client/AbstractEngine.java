/*
 * Base for engines that keeps only the lifecycle state. Subclasses implement start and shutdown
 * and report progress through setEngineState, and any thread can read it through getEngineState.
 */
package de.bravania.client;

/**
 * Grundlage der Engines: hält den Zustand der Engine.
 */
public abstract class AbstractEngine implements Engine {

    /**
     * Volatile, so a state set on an engine's own thread is seen right away by other threads.
     * Every engine begins as STOPPED.
     */
    private volatile EngineState engineState = EngineState.STOPPED;

    @Override
    public abstract void startEngine() throws EngineException;

    @Override
    public abstract void shutdownEngine(boolean wait) throws EngineException;

    @Override
    public EngineState getEngineState() {
        return engineState;
    }

    protected void setEngineState(EngineState engineState) {
        this.engineState = engineState;
    }
}
