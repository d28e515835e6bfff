/*
 * Stand-in for the product's DMS server (not available here): the generic modules the server
 * answers (dms, settings, M006, I105; Ford::FSA through FordFSAService), used by DMSServerStandIn.
 */
package standin;

import de.bravania.shared.dto.EmployeeDto;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DMSServerGenericModules {

    private static final Logger LOG = LoggerFactory.getLogger(DMSServerGenericModules.class);

    /** Interfaces whose settings the server keeps (plugin of server_property). */
    static final Set<String> SETTINGS_PLUGINS = Set.of("M006", "I105");
    /** Brands of M006 with a DDC history. */
    static final Set<String> M006_BRANDS = Set.of("citroen", "peugeot", "opel");

    private final DMSServerStandIn server;
    private final FordFSAService fordFSAService;

    DMSServerGenericModules(DMSServerStandIn server, Path fordData) {
        this.server = server;
        this.fordFSAService = new FordFSAService(fordData);
    }

    /**
     * @param login the login the request is made for, or {@code null}
     */
    JSONObject handle(DMSServerStandIn.Login login, GenericRequest request) throws GenericException, SQLException, IOException {
        String method = request.getMethod() == null ? "" : request.getMethod();
        JSONObject params = request.getParams();
        try {
            switch (request.getModule()) {
                case "dms":
                    return dms(login, method, request);
                case "settings":
                    return settings(login, method, request);
                case "M006":
                    if (!"ddcHistory".equals(method)) {
                        break;
                    }
                    return ddcHistory(login, request);
                case "I105":
                    if (!"export".equals(method)) {
                        break;
                    }
                    return export(login, request);
                case "Ford::FSA":
                    return fordFSAService.handle(method, params);
                default:
                    throw new GenericException(ErrorCode.NO_SUCH_MODULE, "Unbekanntes Modul: " + request.getModule());
            }
        } catch (JSONException e) {
            throw new GenericException(ErrorCode.MISSING_PARAMETER, "Ungültige Parameter " + params + ": " + e.getMessage());
        }
        throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getModule() + " kennt die Methode " + method + " nicht");
    }

    private static DMSServerStandIn.Login requireLogin(DMSServerStandIn.Login login) throws GenericException {
        if (login == null) {
            throw new GenericException(ErrorCode.ACCESS_DENIED, "Die Anfrage verlangt eine Anmeldung");
        }
        return login;
    }

    /** A superadmin may edit every company, any other login only its own. */
    private static void requireCompany(DMSServerStandIn.Login login, int company) throws GenericException {
        if (!requireLogin(login).isSuperadmin() && login.company != company) {
            throw new GenericException(ErrorCode.ACCESS_DENIED, login.kuerzel + " darf Firma " + company + " nicht bearbeiten");
        }
    }

    // ---------------------------------------------------------------- dms

    private JSONObject dms(DMSServerStandIn.Login login, String method, GenericRequest request) throws GenericException, SQLException {
        switch (method) {
            case "releaseNachtroutine":
                if (!requireLogin(login).isAdmin()) {
                    throw new GenericException(ErrorCode.ACCESS_DENIED, "Nur Administratoren dürfen die Nachtroutine freigeben");
                }
                try (Connection db = server.connectDatabase()) {
                    DMSServerStandIn.setProperty(db, "dms", "nachtroutine.state", "OK");
                }
                LOG.info("Nachtroutine von {} freigegeben", login.kuerzel);
                return new JSONObject();
            case "connectedUsers":
                JSONArray users = new JSONArray();
                for (DMSServerStandIn.Login l : server.getLogins()) {
                    users.put(new JSONObject().put("host", l.connection.clientProperties.optString("hostname", l.connection.host))
                            .put("osUser", l.connection.clientProperties.optString("username", "")).put("kuerzel", l.kuerzel).put("name", l.name)
                            .put("company", l.company).put("companyName", l.companyName).put("programs", new JSONArray(l.programs.values()))
                            .put("since", l.since));
                }
                return new JSONObject().put("users", users);
            case "openedFiles":
                JSONArray files = new JSONArray();
                for (DMSServerStandIn.FileHandle handle : server.getFileHandles()) {
                    files.put(new JSONObject().put("file", handle.file()).put("kuerzel", handle.login().kuerzel)
                            .put("host", handle.login().connection.clientProperties.optString("hostname", handle.connection().host))
                            .put("since", handle.since()));
                }
                return new JSONObject().put("files", files);
            case "employees":
                request.requireParameterNonNull("company");
                JSONArray employees = new JSONArray();
                try (Connection db = server.connectDatabase();
                        PreparedStatement ps = db.prepareStatement(
                                "SELECT id, company_code, kuerzel, full_name, rechte FROM mitarbeiter WHERE company_code = ? ORDER BY full_name")) {
                    ps.setInt(1, request.getParams().getInt("company"));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String rights = rs.getString("rechte");
                            employees.put(new EmployeeDto(rs.getInt("id"), rs.getInt("company_code"), rs.getString("kuerzel"), rs.getString("full_name"),
                                    "admin".equals(rights) || "superadmin".equals(rights)).toJSON());
                        }
                    }
                }
                return new JSONObject().put("employees", employees);
            default:
                throw new GenericException(ErrorCode.NO_SUCH_METHOD, "dms kennt die Methode " + method + " nicht");
        }
    }

    // ---------------------------------------------------------------- settings

    /**
     * load(plugin, company) → {"settings": {name: value}}; save(plugin, company, settings) stores
     * each name (a null value deletes it). Keys in server_property are {@code <company>.<name>}.
     */
    private JSONObject settings(DMSServerStandIn.Login login, String method, GenericRequest request) throws GenericException, SQLException {
        request.requireParameterNonNull("plugin").requireParameterNonNull("company");
        String plugin = request.getParams().getString("plugin");
        int company = request.getParams().getInt("company");
        if (!SETTINGS_PLUGINS.contains(plugin)) {
            throw new GenericException(ErrorCode.MISSING_PARAMETER, "Unbekannte Schnittstelle: " + plugin);
        }
        requireCompany(login, company);
        try (Connection db = server.connectDatabase()) {
            switch (method) {
                case "load":
                    return new JSONObject().put("settings", loadSettings(db, plugin, company));
                case "save":
                    request.requireParameterNonNull("settings");
                    JSONObject values = request.getParams().getJSONObject("settings");
                    db.setAutoCommit(false);
                    for (String name : values.keySet()) {
                        DMSServerStandIn.setProperty(db, plugin, company + "." + name, values.isNull(name) ? null : values.get(name).toString());
                    }
                    db.commit();
                    LOG.info("{}: {} Einstellung(en) von {} für Firma {} gespeichert", login.kuerzel, values.length(), plugin, company);
                    return new JSONObject();
                default:
                    throw new GenericException(ErrorCode.NO_SUCH_METHOD, "settings kennt die Methode " + method + " nicht");
            }
        }
    }

    private static JSONObject loadSettings(Connection db, String plugin, int company) throws SQLException {
        JSONObject settings = new JSONObject();
        String prefix = company + ".";
        try (PreparedStatement ps = db.prepareStatement("SELECT property_key, property_value FROM server_property WHERE plugin = ? AND property_key LIKE ?")) {
            ps.setString(1, plugin);
            ps.setString(2, prefix + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    settings.put(rs.getString(1).substring(prefix.length()), rs.getString(2));
                }
            }
        }
        return settings;
    }

    // ---------------------------------------------------------------- M006 / I105

    /**
     * Writes a DDC history request of a brand into the brand's saved send folder (setting
     * {@code <brand>.boxsoft.send-path}) → {"file": path}.
     */
    private JSONObject ddcHistory(DMSServerStandIn.Login login, GenericRequest request) throws GenericException, SQLException, IOException {
        request.requireParameterNonNull("company").requireParameterNonNull("brand");
        int company = request.getParams().getInt("company");
        String brand = request.getParams().getString("brand");
        if (!M006_BRANDS.contains(brand)) {
            throw new GenericException(ErrorCode.MISSING_PARAMETER, "Unbekannte Marke: " + brand);
        }
        requireCompany(login, company);
        JSONObject settings;
        try (Connection db = server.connectDatabase()) {
            settings = loadSettings(db, "M006", company);
        }
        String sendPath = settings.optString(brand + ".boxsoft.send-path", "");
        if (sendPath.isBlank()) {
            throw new GenericException(ErrorCode.MISSING_PARAMETER, "Für " + brand + " ist in Firma " + company + " kein Sendeordner hinterlegt");
        }
        Path folder = Path.of(sendPath);
        if (!Files.isDirectory(folder)) {
            throw new GenericException(ErrorCode.INTERNAL_ERROR, "Der Sendeordner " + folder + " existiert nicht");
        }
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Path file = folder.resolve("ddc_history_" + brand + "_" + timestamp + ".txt");
        Files.writeString(file, String.join("\n", List.of("DDC-HISTORY", "Marke=" + brand,
                "Haendlernummer=" + settings.optString(brand + ".dealer-number", ""), "Herstellercode=" + settings.optString(brand + ".hersteller-code", ""),
                "Firma=" + company, "Angefordert=" + login.kuerzel, "Zeitpunkt=" + timestamp)) + "\n", StandardCharsets.UTF_8);
        LOG.info("DDC-Historie {} für Firma {} geschrieben: {}", brand, company, file);
        return new JSONObject().put("file", file.toString());
    }

    /**
     * Writes the company's vehicle-sale dispatches (invoice type NGW) as
     * {@code ecs_export_yyyyMMddHHmmss.json} into the transfer directory → {"file", "count"}.
     */
    private JSONObject export(DMSServerStandIn.Login login, GenericRequest request) throws GenericException, SQLException, IOException {
        request.requireParameterNonNull("company");
        int company = request.getParams().getInt("company");
        requireCompany(login, company);
        JSONArray dispatches = new JSONArray();
        try (Connection db = server.connectDatabase();
                PreparedStatement ps = db.prepareStatement("SELECT id, invoice_id, invoice_number, invoice_date, status, recipient, document_data, "
                        + "created_at FROM invoice_dispatch_log WHERE company_code = ? AND invoice_type = 'NGW' ORDER BY created_at, id")) {
            ps.setInt(1, company);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject dispatch = new JSONObject().put("id", rs.getLong("id")).put("invoiceId", rs.getLong("invoice_id"))
                            .put("invoiceNumber", rs.getString("invoice_number"))
                            .put("invoiceDate", rs.getDate("invoice_date") == null ? JSONObject.NULL : rs.getDate("invoice_date").toString())
                            .put("status", rs.getString("status")).put("recipient", rs.getString("recipient"))
                            .put("createdAt", rs.getTimestamp("created_at").toInstant().toString());
                    String data = rs.getString("document_data");
                    dispatch.put("documentData", data == null ? JSONObject.NULL : new JSONObject(data));
                    dispatches.put(dispatch);
                }
            }
        }
        String name = "ecs_export_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".json";
        Path file = server.getTransferDir().resolve(name);
        Files.writeString(file, new JSONObject().put("company", company).put("dispatches", dispatches).toString(2), StandardCharsets.UTF_8);
        LOG.info("{} Fahrzeugverkäufe der Firma {} nach {} exportiert", dispatches.length(), company, file);
        return new JSONObject().put("file", name).put("count", dispatches.length());
    }
}
