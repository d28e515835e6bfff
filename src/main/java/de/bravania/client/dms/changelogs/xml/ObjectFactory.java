/*
 * Registry JAXB uses to bind the changelogs root element to ChangelogsDef.
 */
package de.bravania.client.dms.changelogs.xml;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * Fabrik der JAXB-Klassen für die Datei changelog.dat. Das Wurzelelement "changelogs" kommt als
 * {@code JAXBElement<ChangelogsDef>} zurück.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The root element has no namespace.
     */
    private static final QName CHANGELOGS_QNAME = new QName("", "changelogs");

    @XmlElementDecl(namespace = "", name = "changelogs")
    public JAXBElement<ChangelogsDef> createChangelogs(ChangelogsDef value) {
        // A null scope declares changelogs as a global element, usable as the document root.
        return new JAXBElement<>(CHANGELOGS_QNAME, ChangelogsDef.class, null, value);
    }
}
