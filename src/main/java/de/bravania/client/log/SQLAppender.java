/*
 * Filter between logback and the buffering manager: events below WARN are dropped here, and WARN
 * and ERROR events are handed over as they are.
 */
package de.bravania.client.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Logback-Appender, der Meldungen ab WARN an den {@link SQLAppenderManager} gibt; der schreibt sie
 * in die Tabelle client_log, sobald eine Datenbank gesetzt ist.
 */
public class SQLAppender extends AppenderBase<ILoggingEvent> {

    @Override
    protected void append(ILoggingEvent event) {
        if (event.getLevel().isGreaterOrEqual(Level.WARN)) {
            SQLAppenderManager.GetInstance().add(event);
        }
    }
}
