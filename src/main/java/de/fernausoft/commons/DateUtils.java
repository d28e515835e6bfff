/*
 * Holds a shared dd.MM.yyyy formatter and converts epoch milliseconds to a LocalDateTime in the
 * system default zone. The result therefore depends on the time zone of the machine running it.
 */
package de.fernausoft.commons;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Hilfsfunktionen für Datum und Uhrzeit.
 */
public final class DateUtils {

    /** Datum, z. B. 24.12.2026. */
    public static final DateTimeFormatter dateTimeFormatter_dd_MM_yyyy = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private DateUtils() {
    }

    /**
     * @param epochMillis Millisekunden seit 1970 (UTC)
     * @return die lokale Zeit in der Zeitzone dieses Rechners
     */
    public static LocalDateTime asLocalDateTime(long epochMillis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
    }
}
