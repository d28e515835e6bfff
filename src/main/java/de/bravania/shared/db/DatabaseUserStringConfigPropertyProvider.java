package de.bravania.shared.db;

import de.lanvotix.globals.Interface;

/**
 * Liefert die Einstellungen eines Mitarbeiters an einem Arbeitsplatz für eine Schnittstelle und
 * Firma aus der Datenbank. Sie stehen in server_property unter dem Plugin der Schnittstelle mit
 * dem Schlüssel {@code <Firma>.<Mitarbeiter>.<Rechner>.<Name>}.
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

    /**
     * @return der gespeicherte Wert oder {@code defaultValue}, wenn keiner gespeichert ist
     */
    public String getProperty(String name, String defaultValue) throws DatabaseException {
        return database.getProperty(iface.name(), key(name), defaultValue);
    }

    public void setProperty(String name, String value) throws DatabaseException {
        database.setProperty(iface.name(), key(name), value);
    }

    private String key(String name) {
        return company + "." + employeeId + "." + hostname + "." + name;
    }
}
