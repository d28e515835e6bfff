/*
 * Converts invoice dispatch header data to and from JSON with one shared Jackson mapper, accepting
 * only schema version 1 in both directions; read also rejects data whose invoice type differs from
 * the expected one.
 */
package de.lanvotix.globals.invoice.dispatch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;

public final class InvoiceDispatchDocumentDataCodec {

    /**
     * Java time values are written as ISO-8601 text instead of numeric timestamps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private InvoiceDispatchDocumentDataCodec() {
    }

    /**
     * Null data yields null rather than the JSON text "null".
     */
    public static String write(InvoiceDispatchDocumentData data) throws IOException {
        if (data == null) {
            return null;
        }
        if (data.schemaVersion() != 1) {
            throw new IOException("Nicht unterstützte Kopfdatenversion: " + data.schemaVersion());
        }
        return MAPPER.writerFor(InvoiceDispatchDocumentData.class).writeValueAsString(data);
    }

    public static InvoiceDispatchDocumentData read(String json, InvoiceType expectedType) throws IOException {
        if (json == null) {
            return null;
        }

        // The JSON text "null" yields null, which skips both checks and is returned.
        InvoiceDispatchDocumentData data = MAPPER.readValue(json, InvoiceDispatchDocumentData.class);
        if (data != null && data.schemaVersion() != 1) {
            throw new IOException("Nicht unterstützte Kopfdatenversion: " + data.schemaVersion());
        }
        if (data != null && data.invoiceType() != expectedType) {
            throw new IOException("Kopfdaten und invoice_type gehören zu unterschiedlichen Rechnungsbereichen");
        }
        return data;
    }
}
