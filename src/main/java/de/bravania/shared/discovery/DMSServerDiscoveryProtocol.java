/*
 * Builds and parses the single-line UTF-8 datagrams of a discovery exchange. A client sends a
 * request carrying a nonce, and a server answers with the same nonce, its port and a host name.
 * Both messages are tokens separated by spaces, led by a fixed prefix and the protocol version, so
 * each field handed to the create methods must be a single token. The parse methods never throw on
 * malformed data: anything that does not have the expected shape yields an empty Optional.
 */
package de.bravania.shared.discovery;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

public final class DMSServerDiscoveryProtocol {

	/**
	 * Result of parseResponse; its port has already been checked to lie in 1..65535.
	 */
	public record Response(int serverPort, String hostName) {
	}

	public static final int PROTOCOL_VERSION = 1;
	public static final int DISCOVERY_PORT = 37271;

	public static final String DNS_SERVICE = "_kfz3000._tcp";
	public static final String DNS_HOST = "kfz3000";

	private static final String REQUEST_PREFIX = "KFZ3000-DISCOVER";
	private static final String RESPONSE_PREFIX = "KFZ3000-SERVER";

	/**
	 * Produces three tokens, prefix, version and nonce, which is exactly the shape parseRequest
	 * accepts; a null or blank nonce, or one containing a space, throws IllegalArgumentException.
	 */
	public static byte[] createRequest(String nonce) {
		return encode(REQUEST_PREFIX + ' ' + PROTOCOL_VERSION + ' ' + requireToken(nonce));
	}

	/**
	 * The port range is checked before encoding, so a response is never built with a port that
	 * parseResponse would drop.
	 */
	public static byte[] createResponse(String nonce, int serverPort, String hostName) {

		if (serverPort < 1 || serverPort > 65535) {
			throw new IllegalArgumentException("Ungültiger Server-Port: " + serverPort);
		}

		return encode(
				RESPONSE_PREFIX + ' ' + PROTOCOL_VERSION + ' ' + requireToken(nonce) + ' ' + serverPort + ' ' + requireToken(hostName));
	}

	/**
	 * length limits decoding to the received bytes of a possibly larger, reused buffer. Exactly
	 * three tokens are required, so a trailing extra token or another version gives empty.
	 */
	public static Optional<String> parseRequest(byte[] data, int length) {

		String[] parts = decode(data, length).split(" ");

		if (parts.length == 3 && REQUEST_PREFIX.equals(parts[0]) && isCurrentVersion(parts[1])) {
			return Optional.of(parts[2]);
		}

		return Optional.empty();
	}

	/**
	 * A response counts only with five tokens and a nonce equal to expectedNonce, which ties it to
	 * the request that was sent; a null expectedNonce never matches because split yields no null
	 * parts. A non-numeric port or one outside 1..65535 gives empty.
	 */
	public static Optional<Response> parseResponse(byte[] data, int length, String expectedNonce) {

		String[] parts = decode(data, length).split(" ");

		if (parts.length == 5 && RESPONSE_PREFIX.equals(parts[0]) && isCurrentVersion(parts[1])
				&& Objects.equals(expectedNonce, parts[2])) {

			try {

				int port = Integer.parseInt(parts[3]);

				if (port < 1 || port > 65535) {
					return Optional.empty();
				}

				return Optional.of(new Response(port, parts[4]));

			} catch (NumberFormatException ignored) {
			}
		}

		return Optional.empty();
	}

	private static String decode(byte[] data, int length) {
		// trim removes surrounding whitespace such as a trailing newline, so the last token
		// compares exactly.
		return new String(data, 0, length, StandardCharsets.UTF_8).trim();
	}

	private static byte[] encode(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	private static boolean isCurrentVersion(String value) {
		// Compares text instead of parsing, so "01" is not accepted as version 1.
		return Integer.toString(PROTOCOL_VERSION).equals(value);
	}

	/**
	 * Fields are split on single spaces, so a value containing one would shift every later field;
	 * this check keeps each value to one token.
	 */
	private static String requireToken(String value) {

		if (value == null || value.isBlank() || value.indexOf(' ') >= 0) {
			throw new IllegalArgumentException("Protokollwert muss ein einzelnes Token sein");
		}

		return value;
	}

	private DMSServerDiscoveryProtocol() {
	}
}
