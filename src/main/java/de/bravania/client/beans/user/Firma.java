/*
 * Immutable company with a code and a name. Equality and hash use only the code, so two instances
 * with the same code and different names are equal and count as one in sets and map keys.
 */
package de.bravania.client.beans.user;

/**
 * Eine Firma (Mandant) des DMS.
 */
public class Firma {

    private final int companyCode;
    private final String name;

    public Firma(int companyCode, String name) {
        this.companyCode = companyCode;
        this.name = name;
    }

    public int getCompanyCode() {
        return companyCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Firma other && other.companyCode == companyCode;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(companyCode);
    }

    @Override
    public String toString() {
        // Text form is code, dash and name, for example 12 - Nord.
        return companyCode + " - " + name;
    }
}
