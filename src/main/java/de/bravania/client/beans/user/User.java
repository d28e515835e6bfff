/*
 * Immutable data about a logged-in user: short name, display name, rights level, and an
 * internal-admin flag kept apart from the rights.
 */
package de.bravania.client.beans.user;

/**
 * Ein angemeldeter Benutzer.
 */
public class User {

    private final String kuerzel;
    private final String name;
    private final UserRights userRights;
    private final boolean internalAdmin;

    public User(String kuerzel, String name, UserRights userRights, boolean internalAdmin) {
        this.kuerzel = kuerzel;
        this.name = name;
        this.userRights = userRights;
        this.internalAdmin = internalAdmin;
    }

    public String getKuerzel() {
        return kuerzel;
    }

    public String getName() {
        return name;
    }

    public UserRights getUserRights() {
        return userRights;
    }

    /** Administrator oder Superadministrator. */
    public boolean isAdmin() {
        // Compares the enum constants by identity, and null rights give false. The internalAdmin
        // flag plays no part here.
        return userRights == UserRights.admin || userRights == UserRights.superadmin;
    }

    public boolean isInternalAdmin() {
        return internalAdmin;
    }

    @Override
    public String toString() {
        // The short name alone is the text form, not the display name.
        return kuerzel;
    }
}
