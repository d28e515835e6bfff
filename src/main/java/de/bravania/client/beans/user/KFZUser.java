/*
 * User tied to the company they logged in to. Rights, short name and admin flags come from User;
 * only the Firma is added here.
 */
package de.bravania.client.beans.user;

/**
 * Ein Benutzer, der an einer Firma des DMS angemeldet ist.
 */
public class KFZUser extends User {

    private final Firma firma;

    public KFZUser(String kuerzel, String name, UserRights userRights, boolean internalAdmin, Firma firma) {
        super(kuerzel, name, userRights, internalAdmin);
        this.firma = firma;
    }

    public Firma getFirma() {
        return firma;
    }
}
