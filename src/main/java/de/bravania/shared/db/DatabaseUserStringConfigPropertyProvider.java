/*
 * Binds one combination of company, employee id, hostname and interface to a database handle;
 * together they select whose settings are meant. All fields are final and set only in the
 * constructor, so each instance stays tied to that one combination.
 */
package de.bravania.shared.db;

import de.lanvotix.globals.Interface;

/**
 * Liefert die Einstellungen eines Mitarbeiters an einem Arbeitsplatz für eine Schnittstelle und
 * Firma aus der Datenbank.
 */
public class DatabaseUserStringConfigPropertyProvider {

    private final Database database;
    private final short company;
    private final int employeeId;
    private final String hostname;
    private final Interface iface;

    public DatabaseUserStringConfigPropertyProvider(Database database, short company, int employeeId, String hostname, Interface iface) {
        this.database = database;
        this.company = company;
        this.employeeId = employeeId;
        this.hostname = hostname;
        this.iface = iface;
    }
}
