/*
 * Checks whether the running code lies in a given install folder under APPDATA and prints the
 * result. The location of the Starter class's code is turned into a URI; a plain file URI is
 * compared by its parent folder, while one carrying a host name is compared as path text after
 * scheme, host and jar name are stripped.
 */
package tests;

import de.bravania.starter.Starter;
import de.bravania.starter.StarterException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PfadTest {

    public static void main(String[] args) throws StarterException {
        // getenv returns null when APPDATA is not set, which becomes the text "null" at the start
        // of the path.
        File localClientBasePath = new File(System.getenv("APPDATA") + File.separatorChar + "Beispielsoft" + File.separatorChar
                + "BRAVANIA Client");
        File localClientBinPath = new File(localClientBasePath, "app");

        boolean localInstance = checkIfRunningProcessIsLocatedInGivenPath(localClientBinPath);
        System.out.println("Dies ist eine lokale Instanz: " + localInstance);
    }

    /**
     * Returns true only when the folder holding the running code matches localAppPath; throws
     * StarterException for a null path, an unknown location or a malformed URI.
     */
    private static boolean checkIfRunningProcessIsLocatedInGivenPath(File localAppPath) throws StarterException {
        if (localAppPath == null) {
            throw new StarterException("Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: Der Vergleichspfad ist null");
        }

        URL urlOfJARFile = null;

        try {
            // The code source location is the JAR or class folder; if a SecurityException prevents
            // access, the resource URL of the class file is used, which for a JAR points inside
            // it.
            urlOfJARFile = Starter.class.getProtectionDomain().getCodeSource().getLocation();
        } catch (SecurityException se) {
            urlOfJARFile = Starter.class.getResource(Starter.class.getSimpleName() + ".class");
        }

        if (urlOfJARFile == null) {
            throw new StarterException(
                    "Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: Es konnte kein Pfad für die aktuelle Instanz festgestetllt werden");
        }

        try {
            URI uriOfJar = urlOfJARFile.toURI();
            // The fallback URL of a class inside a JAR ("jar:file:/pfad/KFZ.jar!/...") is opaque;
            // the JAR itself is the part before "!/".
            if ("jar".equals(uriOfJar.getScheme())) {
                // The raw part keeps escapes intact, e.g. "jar:file:/pfad/KFZ.jar!/de/x.class"
                // becomes "file:/pfad/KFZ.jar".
                uriOfJar = new URI(uriOfJar.getRawSchemeSpecificPart().replaceFirst("!/.*$", ""));
            }

            File currentPath = null;
            // new File(URI) rejects a URI with an authority, so such URIs take the text comparison
            // below.
            String authority = uriOfJar.getAuthority();

            // Bei einem Pfad der Form "file://hostname/pfad/zum/Jar/KFZ.jar"
            // ist der Hostname Teil der URI und muss beim Vergleich
            // berücksichtigt werden
            if (authority != null) {
                URI uriOfPath = localAppPath.toURI();
                System.out.println(
                        "Die zu einer URI konvertierten URL besitzt eine Authority: '" + uriOfJar.getAuthority() + "'. Es wird eine alternative Schreibweise versucht.");
                System.out.println(uriOfPath.toASCIIString());
                System.out.println(uriOfJar.toASCIIString());
                // Entfernt Schema, Authority und ggf. den JAR-Namen, sodass nur
                // die reinen Pfade verglichen werden
                Pattern p = Pattern.compile("^(file:)?/+" + authority + "(.*?)/?(DMSClient.jar)?$");
                Matcher m = p.matcher(uriOfPath.toASCIIString());
                if (m.matches()) {
                    uriOfPath = new URI(m.group(2));
                }

                m = p.matcher(uriOfJar.toASCIIString());
                if (m.matches()) {
                    uriOfJar = new URI(m.group(2));
                }

                return uriOfJar.equals(uriOfPath);
            }

            else {
                // For a JAR the parent is its folder; File.equals compares path names as written,
                // not the resolved folders.
                currentPath = new File(uriOfJar).getParentFile();
                System.out.println("Konvertiertes Parent-File-Objekt ist " + currentPath.getAbsolutePath());
                System.out.println("Vergleiche '" + currentPath + "' mit '" + localAppPath + "'");

                return localAppPath.equals(currentPath);
            }

        } catch (URISyntaxException use) {
            throw new StarterException("Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: " + use.getLocalizedMessage(), use);
        }
    }

}
