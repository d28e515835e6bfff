/*
 * Mutable package-private holder with no methods; callers set and read its two fields directly,
 * which start as false and null.
 */
package de.bravania.client.dms.session;

import de.bravania.client.dms.NachtroutineLockException;

/**
 * Ergebnis des Nachtroutine-Fehlerdialogs: ob die Freigabe angefordert wurde und, falls sie am
 * Server scheiterte, der Fehler dazu.
 */
class NachtroutineUnlockResult {

    boolean unlockRequested;

    NachtroutineLockException exception;
}
