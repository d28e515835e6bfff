/*
 * JAXB binding for the root content: a list of changelog elements bound through field access.
 */
package de.bravania.client.dms.changelogs.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Alle Änderungsprotokolle einer DMS-Installation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changelogsDef", propOrder = {"changelog"})
public class ChangelogsDef {

    // Holds every changelog child in document order; stays null when the document has none.
    @XmlElement(name = "changelog")
    protected List<ChangelogDef> changelog;

    /**
     * @return die lebende Liste der Einträge, nie {@code null}
     */
    public List<ChangelogDef> getChangelog() {
        // The created list is stored in the field, so entries added through it are the object's
        // own.
        if (changelog == null) {
            changelog = new ArrayList<>();
        }
        return changelog;
    }
}
