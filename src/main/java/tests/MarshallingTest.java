/*
 * Reads a changelog XML file with JAXB, prints how many changelog entries it holds, and marshals
 * the same tree back to standard output with indentation, as a round trip through the bindings.
 */
package tests;

import de.bravania.client.dms.changelogs.xml.ChangelogsDef;
import de.bravania.client.dms.changelogs.xml.ObjectFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;

public class MarshallingTest {

    public static void main(String[] args) throws JAXBException {
        File changelogFile = new File("/home/user/Downloads/changelog.dat");
        // The context is built from ObjectFactory, so it knows the classes that factory registers;
        // unmarshal returns the root wrapped in a JAXBElement, hence the cast.
        JAXBContext jaxb = JAXBContext.newInstance(ObjectFactory.class);
        Unmarshaller unmarshaller = jaxb.createUnmarshaller();
        JAXBElement<ChangelogsDef> jaxbChangelogs = (JAXBElement<ChangelogsDef>) unmarshaller.unmarshal(changelogFile);

        ChangelogsDef changelogs = jaxbChangelogs.getValue();
        System.out.println(changelogs.getChangelog().size());

        Marshaller marshaller = jaxb.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(jaxbChangelogs, System.out);
    }

}
