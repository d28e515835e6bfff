/*
 * Checks the JSON codec for invoice dispatch headers, one record type each for workshop, vehicle
 * sales and rental. Each test writes a record and reads it back for the invoice type the caller
 * expects. The read must give an equal record, or throw IOException when the schema version is not
 * 1 or the JSON carries another or no invoice type. Null input and the JSON literal null give
 * null.
 */
package de.lanvotix.globals.invoice.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class InvoiceDispatchDocumentDataCodecTest {

    /**
     * Shared fixture values; all dates fall in November 2026, which the ISO date check below
     * relies on.
     */
    private static final InvoiceDispatchOrderingParty PARTY =
            new InvoiceDispatchOrderingParty("10000", "Muster GmbH", "z. Hd. Frau Beispiel", "12345", "Musterstadt", "DE");
    private static final InvoiceDispatchVehicle VEHICLE =
            new InvoiceDispatchVehicle("M-AB 123", "Ford", "Focus", "WF0XXXGCDX1234567");
    private static final InvoiceDispatchOrder ORDER =
            new InvoiceDispatchOrder("A-4711", LocalDate.of(2026, 11, 24), new BigDecimal("1234.50"), "€", "EUR");

    /**
     * Serves both as the parameter source and directly, so order matters: the second entry is the
     * vehicle sales header built with null warnings.
     */
    static Stream<InvoiceDispatchDocumentData> headers() {
        return Stream.of(
                new WorkshopDocumentData(1, ORDER, PARTY, VEHICLE, List.of("Kein Fahrzeug gefunden")),
                new VehicleSalesDocumentData(1, ORDER, PARTY, VEHICLE, null),
                new RentalDocumentData(1, new RentalDocumentData.Rental("12", 7, LocalDate.of(2026, 11, 30),
                        new BigDecimal("99.90"), "€", "EUR", LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 5), "MW-3"),
                        PARTY, VEHICLE, List.of()));
    }

    @ParameterizedTest
    @MethodSource("headers")
    void eachHeaderTypeIsWrittenAndReadBack(InvoiceDispatchDocumentData data) throws IOException {
        String json = InvoiceDispatchDocumentDataCodec.write(data);
        // The invoice type must appear as its enum name under the key invoiceType.
        assertTrue(json.contains("\"invoiceType\":\"" + data.invoiceType().name() + "\""), json);
        // Every fixture date is in November 2026, so an ISO date in the output starts with
        // 2026-11-.
        assertTrue(json.contains("\"2026-11-"), "dates as ISO text: " + json);
        assertEquals(data, InvoiceDispatchDocumentDataCodec.read(json, data.invoiceType()));
    }

    @Test
    void warningsReadAsEmptyListWhenAbsent() throws IOException {
        String json = InvoiceDispatchDocumentDataCodec.write(headers().skip(1).findFirst().orElseThrow());
        // The header was built with null warnings, and readWarnings must give an empty list
        // instead of null.
        assertEquals(List.of(), ((VehicleSalesDocumentData) InvoiceDispatchDocumentDataCodec.read(json, InvoiceType.NGW))
                .readWarnings());
    }

    @Test
    void onlySchemaVersionOneIsWrittenOrRead() throws IOException {
        // The version is checked when writing too, so no version 2 JSON can be produced this way.
        assertThrows(IOException.class, () -> InvoiceDispatchDocumentDataCodec
                .write(new WorkshopDocumentData(2, ORDER, PARTY, VEHICLE, null)));
        // Patching the text relies on the writer putting no blank after the colon; otherwise the
        // replace changes nothing and the read would not see version 2.
        String json = InvoiceDispatchDocumentDataCodec.write(new WorkshopDocumentData(1, ORDER, PARTY, VEHICLE, null))
                .replace("\"schemaVersion\":1", "\"schemaVersion\":2");
        assertThrows(IOException.class, () -> InvoiceDispatchDocumentDataCodec.read(json, InvoiceType.WERKSTATT));
    }

    @Test
    void headerOfAnotherInvoiceTypeIsRejected() throws IOException {
        String json = InvoiceDispatchDocumentDataCodec.write(new WorkshopDocumentData(1, ORDER, PARTY, VEHICLE, null));
        assertThrows(IOException.class, () -> InvoiceDispatchDocumentDataCodec.read(json, InvoiceType.NGW));
        // JSON with a valid version but no invoiceType is rejected as well.
        assertThrows(IOException.class, () -> InvoiceDispatchDocumentDataCodec.read("{\"schemaVersion\":1}",
                InvoiceType.WERKSTATT));
    }

    @Test
    void nullGivesNull() throws IOException {
        // The JSON literal null and a null string both give null, and writing null gives null
        // rather than the text null.
        assertNull(InvoiceDispatchDocumentDataCodec.read("null", InvoiceType.MIETWAGEN));
        assertNull(InvoiceDispatchDocumentDataCodec.read(null, InvoiceType.MIETWAGEN));
        assertNull(InvoiceDispatchDocumentDataCodec.write(null));
    }
}
