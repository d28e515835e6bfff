/*
 * Record of the header data for a rental invoice: the rental contract, the ordering party, the
 * vehicle and any warnings, with a fixed MIETWAGEN type.
 */
package de.lanvotix.globals.invoice.dispatch;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Kopfdaten einer Mietwagenrechnung.
 */
public record RentalDocumentData(int schemaVersion, Rental rental, InvoiceDispatchOrderingParty orderingParty,
                                 InvoiceDispatchVehicle vehicle, List<String> warnings) implements InvoiceDispatchDocumentData {

    /**
     * Mietvertrag: Nummer mit Jahr, Rechnungsdatum, Betrag, Mietzeitraum und Nummer des Mietfahrzeugs.
     */
    public record Rental(String number, Integer year, LocalDate date, BigDecimal totalAmount, String currency,
                         String currencyCode, LocalDate from, LocalDate until, String vehicleNumber) {
    }

    /**
     * JsonIgnore stops this accessor from being written as a second invoiceType property next to
     * the one the type info already adds.
     */
    @JsonIgnore
    @Override
    public InvoiceType invoiceType() {
        return InvoiceType.MIETWAGEN;
    }

    /** Die Warnungen, eine leere Liste wenn es keine gibt. */
    public List<String> readWarnings() {
        // warnings is null when the JSON had no warnings property, and this accessor hides that
        // difference from callers.
        return warnings == null ? List.of() : warnings;
    }
}
