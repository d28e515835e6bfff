/*
 * Record of the header data for a vehicle sales invoice, with a fixed NGW type. readWarnings turns
 * an absent warnings list into an empty one.
 */
package de.lanvotix.globals.invoice.dispatch;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Kopfdaten einer Fahrzeugverkaufsrechnung (NGW).
 */
public record VehicleSalesDocumentData(int schemaVersion, InvoiceDispatchOrder order, InvoiceDispatchOrderingParty orderingParty,
                                   InvoiceDispatchVehicle vehicle, List<String> warnings) implements InvoiceDispatchDocumentData {

    /**
     * JsonIgnore keeps this fixed value out of the JSON, where the type info already writes
     * invoiceType.
     */
    @JsonIgnore
    @Override
    public InvoiceType invoiceType() {
        return InvoiceType.NGW;
    }

    /** Die Warnungen, eine leere Liste wenn es keine gibt. */
    public List<String> readWarnings() {
        return warnings == null ? List.of() : warnings;
    }
}
