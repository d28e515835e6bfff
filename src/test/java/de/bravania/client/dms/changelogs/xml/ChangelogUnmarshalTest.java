/*
 * Checks that the JAXB model reads the stub changelog file, exposes each entry's version, date and
 * text lines, and marshals the same root back out. On output, the first changelog element must sit
 * directly inside changelogs, with its attributes in place.
 */
package de.bravania.client.dms.changelogs.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

class ChangelogUnmarshalTest {

    @Test
    @SuppressWarnings("unchecked")
    void changelogDatIsReadAsJAXBElementAndWrittenBack() throws Exception {
        JAXBContext jaxb = JAXBContext.newInstance(ObjectFactory.class);
        // The unmarshaller returns the root as a JAXBElement rather than a ChangelogsDef, which is
        // why the cast and getValue are needed. Marshalling the element itself keeps the root
        // element's name.
        JAXBElement<ChangelogsDef> root = (JAXBElement<ChangelogsDef>) jaxb.createUnmarshaller()
                .unmarshal(new File("stubs/dms/changelog.dat"));

        List<ChangelogDef> entries = root.getValue().getChangelog();
        assertEquals(2, entries.size());
        ChangelogDef first = entries.get(0);
        assertEquals("3.41.0", first.getVersion());
        assertEquals("2026-11-24", first.getDate().toXMLFormat());
        assertEquals(2, first.getText().size());
        assertTrue(first.getText().get(0).startsWith("Rechnungsversand: Übersicht"));
        assertEquals(List.of("Servereinstellungen: Sendeordner für die DDC-Historie je Marke."),
                entries.get(1).getText());

        StringWriter xml = new StringWriter();
        jaxb.createMarshaller().marshal(root, xml);
        assertTrue(xml.toString().contains("<changelogs><changelog version=\"3.41.0\" date=\"2026-11-24\">"), xml.toString());
    }
}
