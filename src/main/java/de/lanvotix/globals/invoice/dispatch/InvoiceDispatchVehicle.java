package de.lanvotix.globals.invoice.dispatch;

/**
 * Fahrzeug einer Rechnung.
 */
public record InvoiceDispatchVehicle(String licensePlate, String brand, String model, String vin) {
}
