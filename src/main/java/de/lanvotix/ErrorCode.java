package de.lanvotix;

/**
 * Fehlercodes generischer Anfragen.
 */
public enum ErrorCode {
    /** Das Modul kennt die angefragte Methode nicht. */
    NO_SUCH_METHOD,
    /** Für das angefragte Modul ist kein Empfänger registriert. */
    NO_SUCH_MODULE,
    /** Ein Pflichtparameter fehlt. */
    MISSING_PARAMETER,
    /** Die Anfrage konnte nicht bearbeitet werden. */
    INTERNAL_ERROR,
    /** Der Anmeldung fehlen die Rechte für die Anfrage. */
    ACCESS_DENIED
}
