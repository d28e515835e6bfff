/*
 * Immutable employee record exchanged as JSON: toJSON writes the five fields under fixed keys and
 * fromJSON reads them back under the same keys. On reading, id, companyCode, kuerzel and
 * loginIsAdmin are required and fullName is optional.
 */
package de.bravania.shared.dto;

import org.json.JSONObject;

/**
 * Ein Mitarbeiter einer Firma, wie ihn der Server liefert.
 */
public class EmployeeDto {

    private final int id;
    private final int companyCode;
    private final String kuerzel;
    private final String fullName;
    private final boolean loginIsAdmin;

    public EmployeeDto(int id, int companyCode, String kuerzel, String fullName, boolean loginIsAdmin) {
        this.id = id;
        this.companyCode = companyCode;
        this.kuerzel = kuerzel;
        this.fullName = fullName;
        this.loginIsAdmin = loginIsAdmin;
    }

    public int getId() {
        return id;
    }

    public int getCompanyCode() {
        return companyCode;
    }

    public String getKuerzel() {
        return kuerzel;
    }

    public String getFullName() {
        return fullName;
    }

    /** Die Anmeldung des Mitarbeiters hat Administratorrechte (admin oder superadmin). */
    public boolean isLoginIsAdmin() {
        return loginIsAdmin;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("companyCode", companyCode);
        json.put("kuerzel", kuerzel);
        json.put("fullName", fullName);
        json.put("loginIsAdmin", loginIsAdmin);
        return json;
    }

    public static EmployeeDto fromJSON(JSONObject json) {
        // getInt, getString and getBoolean throw JSONException when a key is missing. Because
        // org.json's put drops a key whose value is null, a null fullName comes back as an empty
        // string after a round trip, while a null kuerzel makes fromJSON fail.
        return new EmployeeDto(json.getInt("id"), json.getInt("companyCode"), json.getString("kuerzel"),
                json.optString("fullName", ""), json.getBoolean("loginIsAdmin"));
    }

    @Override
    public String toString() {
        // A null field appears as the text "null" here.
        return fullName + " (" + kuerzel + ")";
    }
}
