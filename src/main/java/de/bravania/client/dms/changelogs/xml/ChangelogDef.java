/*
 * JAXB binding for one changelog element: the version and date are attributes, and the change
 * lines are repeated text child elements. Access is by field, so the getters are not involved in
 * unmarshalling.
 */
package de.bravania.client.dms.changelogs.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Ein Änderungsprotokoll: Version, Datum und die Texte der Änderungen.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changelogDef", propOrder = {"text"})
public class ChangelogDef {

    // One entry per text child, in document order; stays null when the element has none.
    @XmlElement(name = "text")
    protected List<String> text;
    // Required in the schema, but after unmarshalling it is only as present as the input file
    // makes it.
    @XmlAttribute(name = "version", required = true)
    protected String version;
    // Typed as xs:date, so only the calendar date is carried.
    @XmlAttribute(name = "date")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar date;

    public List<String> getText() {
        if (text == null) {
            // Created on first access and returned itself, so additions by the caller become part
            // of the object.
            text = new ArrayList<>();
        }
        return text;
    }

    public String getVersion() {
        return version;
    }

    public XMLGregorianCalendar getDate() {
        return date;
    }
}
