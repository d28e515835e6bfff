/*
 * Checks the text format of UDP server discovery. A request is KFZ3000-DISCOVER 1 followed by a
 * nonce, and a response is KFZ3000-SERVER 1 followed by nonce, port and host, all in UTF-8 and
 * separated by single spaces. The parsers get a buffer plus the number of received bytes. On
 * anything malformed, of another version or, for responses, carrying a foreign nonce, they return
 * an empty Optional rather than throw. The builders throw IllegalArgumentException for values that
 * would break the single-space layout.
 */
package de.bravania.shared.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import de.bravania.shared.discovery.DMSServerDiscoveryProtocol.Response;

class DMSServerDiscoveryProtocolTest {

    /** The message as it arrives in a larger, zero-filled UDP receive buffer. */
    private static byte[] packet(byte[] message) {
        return Arrays.copyOf(message, 512);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void requestAndResponseAreBuiltAndParsed() {
        byte[] request = DMSServerDiscoveryProtocol.createRequest("n-42");
        assertEquals("KFZ3000-DISCOVER 1 n-42", new String(request, StandardCharsets.UTF_8));
        // Parsing reads the 512-byte zero-padded buffer, so only the length argument keeps the
        // trailing zeros out of the nonce.
        assertEquals(Optional.of("n-42"), DMSServerDiscoveryProtocol.parseRequest(packet(request), request.length));

        byte[] response = DMSServerDiscoveryProtocol.createResponse("n-42", 4711, "dms-host");
        assertEquals(Optional.of(new Response(4711, "dms-host")),
                DMSServerDiscoveryProtocol.parseResponse(packet(response), response.length, "n-42"));
        // Bytes after the given length do not count.
        byte[] trailing = bytes("KFZ3000-DISCOVER 1 abc GARBAGE");
        // 22 is 16 bytes for the tag, 2 for the version field and 4 for the nonce field, so
        // GARBAGE falls outside.
        assertEquals(Optional.of("abc"), DMSServerDiscoveryProtocol.parseRequest(trailing, 22));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "KFZ3000-DISCOVER", "KFZ3000-DISCOVER 1", "KFZ3000-DISCOVER 1 a b",
            "KFZ3000-DISCOVER  1 abc", "KFZ3000-SERVER 1 abc", "kfz3000-discover 1 abc",
            "KFZ3000-DISCOVER 2 abc", "KFZ3000-DISCOVER 01 abc"})
    void malformedOrWrongVersionRequestsAreRejected(String message) {
        // The cases cover a missing or extra field, a doubled space, the response tag, lower case,
        // version 2 and the padded version 01. So the version must match as the exact text 1, not
        // as a number.
        assertTrue(DMSServerDiscoveryProtocol.parseRequest(bytes(message), bytes(message).length).isEmpty(), message);
    }

    @ParameterizedTest
    @ValueSource(strings = {"KFZ3000-SERVER 1 other 4711 host", "KFZ3000-SERVER 2 abc 4711 host",
            "KFZ3000-SERVER 01 abc 4711 host", "KFZ3000-SERVER 1 abc 4711", "KFZ3000-SERVER 1 abc 4711 host x",
            "KFZ3000-SERVER 1 abc port host", "KFZ3000-SERVER 1 abc 0 host", "KFZ3000-SERVER 1 abc 65536 host",
            "KFZ3000-DISCOVER 1 abc 4711 host", "KFZ3000-SERVER 1 abc  4711 host"})
    void foreignNonceMalformedOrWrongVersionResponsesAreRejected(String message) {
        // A port of 0 or 65536 is rejected, so only 1 to 65535 pass, and a message with the
        // request tag does not pass as a response.
        assertTrue(DMSServerDiscoveryProtocol.parseResponse(bytes(message), bytes(message).length, "abc").isEmpty(),
                message);
    }

    @Test
    void valuesThatWouldBreakTheMessageAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> DMSServerDiscoveryProtocol.createRequest("a b"));
        // A lone blank or a null nonce is refused, just like one with an inner blank.
        assertThrows(IllegalArgumentException.class, () -> DMSServerDiscoveryProtocol.createRequest(" "));
        assertThrows(IllegalArgumentException.class, () -> DMSServerDiscoveryProtocol.createRequest(null));
        // The port range and blanks in the host are checked when building, not only when parsing.
        assertThrows(IllegalArgumentException.class, () -> DMSServerDiscoveryProtocol.createResponse("n", 0, "h"));
        assertThrows(IllegalArgumentException.class, () -> DMSServerDiscoveryProtocol.createResponse("n", 65536, "h"));
        assertThrows(IllegalArgumentException.class, () -> DMSServerDiscoveryProtocol.createResponse("n", 80, "my host"));
    }
}
