/*
 * Fetches the files currently held open from the server in one generic "dms"/"openedFiles"
 * request. It passes them to ConnectedUserInfosPane.show together with a row mapper. The private
 * constructor leaves only the static entry point.
 */
package de.bravania.client.dms.session;

import de.bravania.client.Client;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import org.json.JSONArray;

/**
 * Zeigt die Dateien, die DMS-Programme gerade am Server geöffnet halten.
 */
public class OpenedFilesInfosPane {

    private static final String[] COLUMNS = {"Datei", "Kürzel", "Rechner", "Seit"};

    private OpenedFilesInfosPane() {
    }

    public static void showOpenedFiles(Client client) throws ServiceException, GenericException {
        // ServiceException and GenericException from the request are not caught here and reach the
        // caller. A response without a "files" array makes getJSONArray throw.
        JSONArray files = client.getServerEngine().getGenericService()
                .sendMessageWithReturn(null, GenericRequest.build("dms", "openedFiles", null))
                .getResponse().getJSONArray("files");
        // Each JSON element becomes one row whose cells follow the COLUMNS order. optString turns
        // a missing text field into an empty string, and optLong turns a missing "since" into 0.
        ConnectedUserInfosPane.show("Geöffnete Dateien", "/icons/Basic/16x16/folder_open.png", COLUMNS, files,
                file -> new Object[] {file.optString("file"), file.optString("kuerzel"), file.optString("host"),
                        file.optLong("since")},
                null);
    }
}
