package de.lanvotix.globals.invoice.dispatch;

/**
 * Auftraggeber einer Rechnung.
 */
public record InvoiceDispatchOrderingParty(String number, String name1, String name2, String postalCode, String city,
                                           String country) {
}
