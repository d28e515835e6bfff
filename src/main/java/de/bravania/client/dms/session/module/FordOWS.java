/*
 * Handles one message method from DMS programs. It validates and converts the command-line style
 * parameters, runs the Ford campaign check through WebGOASIS with the session's login, and returns
 * the campaign numbers as the answer string. An unknown method, a missing or malformed parameter,
 * or a failed lookup becomes a GenericDMSMessageReceiverException instead of an answer.
 */
package de.bravania.client.dms.session.module;

import de.bravania.client.Client;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiver;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiverException;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.tools.ford.webgoasis.WebGOASIS;
import de.bravania.shared.service.manufacturer.ford.ProxyFSAResponse;
import de.fernausoft.commons.parameter.ParameterList;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Empfänger des Moduls FORD::OWS für Nachrichten aus DMS-Programmen. Die Methode
 * {@code checkClaimsForVin --vin <VIN> --auftrag <Nr> --displayControl <DISPLAY_*-Maske> --sendResult [true|false]}
 * prüft die VIN auf offene Ford Service Aktionen (mit den Dialogen, die displayControl zulässt) und
 * antwortet die Kampagnennummern durch ";" getrennt, leer wenn keine vorliegen.
 */
public class FordOWS implements GenericDMSMessageReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(FordOWS.class);

    public static final String METHOD_CHECK_CLAIMS_FOR_VIN = "checkClaimsForVin";

    private final Client client;

    public FordOWS(Client client) {
        this.client = client;
    }

    @Override
    public String messageReceived(DMSSession session, String method, ParameterList parameterList) throws GenericDMSMessageReceiverException {
        // Only this one method name is accepted, compared case-sensitively. Anything else,
        // including a null method, is rejected before any parameter is read.
        if (!METHOD_CHECK_CLAIMS_FOR_VIN.equals(method)) {
            throw new GenericDMSMessageReceiverException("FORD::OWS kennt die Methode nicht: " + method);
        }
        String vin = requireParameter(parameterList, "vin");
        int auftrag = intParameter(parameterList, "auftrag");
        int displayControl = intParameter(parameterList, "displayControl");
        // --sendResult ohne Wert gilt als gesetzt.
        String sendResultValue = parameterList.getParameter("sendResult");
        // A flag given without a value counts as set, but an absent --sendResult is an error. Any
        // other value besides empty, "true" in any case or "1", for example "yes" or "0", means
        // false.
        if (sendResultValue == null) {
            throw new GenericDMSMessageReceiverException("Parameter fehlt: --sendResult");
        }
        boolean sendResult = sendResultValue.isEmpty() || "true".equalsIgnoreCase(sendResultValue) || "1".equals(sendResultValue);

        ProxyFSAResponse.FSA[] campaigns = WebGOASIS.checkClaimsForVin(client.getServerEngine(), session.getLoginSession(), vin, auftrag,
                displayControl, sendResult);
        // A null result counts as a failed query. An empty array is a valid result and yields an
        // empty answer.
        if (campaigns == null) {
            throw new GenericDMSMessageReceiverException("Die FSA-Abfrage für die VIN " + vin + " ist fehlgeschlagen");
        }
        // For example, campaigns numbered A1 and B2 give "A1;B2", and a single campaign gives just
        // its number with no separator.
        String answer = Arrays.stream(campaigns).map(ProxyFSAResponse.FSA::getCampNbr).collect(Collectors.joining(";"));
        LOG.info("FSA-Abfrage für VIN {} (Auftrag {}): {}", vin, auftrag, answer.isEmpty() ? "keine Service Aktion" : answer);
        return answer;
    }

    /**
     * Blank values count as missing. The returned value is stripped, so " 4711 " reaches the
     * caller as "4711".
     */
    private static String requireParameter(ParameterList parameterList, String name) throws GenericDMSMessageReceiverException {
        String value = parameterList.getParameter(name);
        if (value == null || value.isBlank()) {
            throw new GenericDMSMessageReceiverException("Parameter fehlt: --" + name);
        }
        return value.strip();
    }

    /**
     * requireParameter has already removed surrounding blanks. Values with letters, or outside the
     * int range such as "3000000000", fail to parse and are reported with the offending text.
     */
    private static int intParameter(ParameterList parameterList, String name) throws GenericDMSMessageReceiverException {
        String value = requireParameter(parameterList, name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new GenericDMSMessageReceiverException("Parameter --" + name + " ist keine Zahl: " + value);
        }
    }
}
