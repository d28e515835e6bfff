/*
 * Carries one close attempt of a Notification: the originator fixed at construction and a consumed
 * flag that CloseListeners may set during notificationClosing, which Notification reads afterwards
 * to decide whether the window stays open.
 */
package de.bravania.client.notification;

/**
 * Schließen einer {@link Notification}: wer es ausgelöst hat und ob ein {@link CloseListener} es verhindert.
 */
public class CloseEvent {

    /**
     * Wer das Schließen ausgelöst hat.
     */
    public enum CloseOriginator {
        /** Der Anwender über den Schließen-Knopf. */
        USER("Benutzer"),
        /** Die Anzeigedauer ist abgelaufen. */
        TIMEOUT("Zeitablauf"),
        /** Das Programm über {@link Notification#close()}. */
        PROGRAM("Programm");

        /**
         * Display text returned by toString, so log messages show it instead of the constant name.
         */
        private final String text;

        CloseOriginator(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final CloseOriginator closeOriginator;
    /**
     * Starts false; each comsumeEvent call overwrites it, so the last listener to call it decides.
     */
    private boolean consumed;

    CloseEvent(CloseOriginator closeOriginator) {
        this.closeOriginator = closeOriginator;
    }

    public CloseOriginator getCloseOriginator() {
        return closeOriginator;
    }

    /**
     * Mit true bleibt die Benachrichtigung offen (nur in {@link CloseListener#notificationClosing(CloseEvent)}
     * wirksam).
     */
    public void comsumeEvent(boolean consume) {
        this.consumed = consume;
    }

    boolean isConsumed() {
        return consumed;
    }
}
