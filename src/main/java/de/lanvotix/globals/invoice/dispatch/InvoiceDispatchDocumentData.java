/*
 * Common type of the three kinds of invoice header data. Jackson writes the subtype's name into an
 * invoiceType property and reads it back to choose the record class when deserialising. For
 * example, invoiceType NGW becomes a VehicleSalesDocumentData.
 */
package de.lanvotix.globals.invoice.dispatch;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Kopfdaten einer versendeten Rechnung. Der Rechnungsbereich steht als Typkennung in der
 * Eigenschaft "invoiceType" des JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "invoiceType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = WorkshopDocumentData.class, name = "WERKSTATT"),
        @JsonSubTypes.Type(value = VehicleSalesDocumentData.class, name = "NGW"),
        @JsonSubTypes.Type(value = RentalDocumentData.class, name = "MIETWAGEN")
})
public sealed interface InvoiceDispatchDocumentData permits WorkshopDocumentData, VehicleSalesDocumentData, RentalDocumentData {

    int schemaVersion();

    InvoiceType invoiceType();
}
