/*
 * Lists the three invoice areas, each of which matches one document-data record and its JSON type
 * name.
 */
package de.lanvotix.globals.invoice.dispatch;

/**
 * Rechnungsbereich einer Rechnung; die Namen sind die Werte der Spalte invoice_type.
 */
public enum InvoiceType {
    WERKSTATT,
    MIETWAGEN,
    NGW
}
