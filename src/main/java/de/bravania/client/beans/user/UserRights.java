/*
 * Rights levels in ascending order; User.isAdmin treats admin and superadmin both as admin.
 */
package de.bravania.client.beans.user;

/**
 * Rechtestufen eines Benutzers.
 */
public enum UserRights {
    user, admin, superadmin
}
