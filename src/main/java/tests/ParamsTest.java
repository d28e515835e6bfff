/*
 * Passes parseArguments a command line with empty quoted values, doubled quotes inside quotes, a
 * flag without value and a repeated option followed by an extra quoted token; the result is not
 * used, so a run only shows whether parsing throws.
 */
package tests;

import de.fernausoft.commons.Utils;

public class ParamsTest {

	public static void main(String[] args) {
		String params = "--message \"\" --customerNr \"10000\" --customerName \"Muster \"\"Beispiel\"\"-Handel AG\" --customerStreet \"Musterweg 1\" --customerPlz \"12345\" --customerCity \"Musterstadt\" --salutation \"Sehr geehrte Damen und Herren\" --salutationName \"\" --senderProgram \"201KFZ\" --isCustomer --phoneNumber \"0123456789\" \"Muster \"\"Beispiel\"\"-Handel AG(g:)\" --phoneNumber \"0170000000\" \"Muster Beispiel-Handel AG(m:)\"";
		Utils.parseArguments(params);
	}

}
