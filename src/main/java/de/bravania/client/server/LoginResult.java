package de.bravania.client.server;

import de.bravania.shared.dto.LoginInfosDto;

/**
 * Ergebnis einer Anmeldung am Server.
 */
public record LoginResult(LoginInfosDto loginInfos, LoginSession loginSession) {
}
