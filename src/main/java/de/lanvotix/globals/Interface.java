package de.lanvotix.globals;

/**
 * Schnittstellen (Plugins) des DMS-Servers, deren Einstellungen in der Datenbank stehen.
 */
public enum Interface {
    /** DDC-Historie der Hersteller (Citroën, Peugeot, Opel). */
    M006,
    /** ECS-Export der Fahrzeugverkäufe. */
    I105
}
