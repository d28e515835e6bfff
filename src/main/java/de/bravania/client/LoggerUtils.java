/*
 * Logging helpers that take MessageFormat patterns. The pattern is formatted only after the level
 * check, so a disabled level costs no formatting.
 */
package de.bravania.client;

import java.text.MessageFormat;

import org.slf4j.Logger;

/**
 * Protokollausgaben mit Platzhaltern im Format von {@link MessageFormat} ({0}, {1}, ...). Der Text
 * wird nur gebaut, wenn die Stufe aktiv ist.
 */
public final class LoggerUtils {

    private LoggerUtils() {
    }

    public static void debug(Logger log, String pattern, Object... args) {
        if (log.isDebugEnabled()) {
            // Example: pattern {0} von {1} with arguments 3 and 7 logs 3 von 7. MessageFormat
            // treats single quotes as quoting, so literal apostrophes must be doubled.
            log.debug(MessageFormat.format(pattern, args));
        }
    }

    public static void info(Logger log, String pattern, Object... args) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format(pattern, args));
        }
    }
}
