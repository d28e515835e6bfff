package de.lanvotix.globals.invoice.dispatch;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Auftrag einer Werkstatt- oder Fahrzeugverkaufsrechnung.
 */
public record InvoiceDispatchOrder(String number, LocalDate date, BigDecimal totalAmount, String currency,
                                   String currencyCode) {
}
