/*
 * Base for named DMS programs with equality by name. The constructor rejects null, so equals and
 * hashCode cannot fail, and two different subclasses with the same name are equal.
 */
package de.bravania.client.dms;

import java.util.Objects;

/**
 * Ein DMS-Programm. Zwei Programme sind gleich, wenn ihre Namen gleich sind.
 */
public abstract class AbstractApplication {

    private final String name;

    protected AbstractApplication(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AbstractApplication other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
