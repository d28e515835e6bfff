/*
 * Checks command-line handling. parseArguments splits one string into arguments, and
 * parseParameterList groups them by --name. The first test captures the console output of the
 * manual program ParameterListTest. It swaps System.out and restores it in finally, so later tests
 * print normally even if main throws.
 */
package de.fernausoft.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import de.fernausoft.commons.parameter.ParameterList;

class ArgumentParsingTest {

    @Test
    void parameterListTestPrintsTheExpectedValues() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            tests.ParameterListTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The final empty string produces the line separator after the last printed line.
        assertEquals(String.join(System.lineSeparator(), "false", "value1", "value 2 mit Spaces", "",
                "val1 val2 val3", "hans\\wurst\\rabe", ""), buffer.toString(StandardCharsets.UTF_8));
    }

    @Test
    void blanksSeparateQuotesGroupAndBackslashesStay() {
        // Blanks and tabs separate arguments, and quotes group without being kept. A doubled quote
        // inside quotes gives one quote, and backslashes stay. Quoted parts join the unquoted text
        // beside them, so p"q r"s gives pq rs.
        assertArrayEquals(new String[] {"--a", "x y", "", "Muster \"Beispiel\"-Handel", "c:\\tmp\\", "--b", "pq rs"},
                Utils.parseArguments("  --a \"x y\"\t\"\" \"Muster \"\"Beispiel\"\"-Handel\"  c:\\tmp\\ --b p\"q r\"s "));
        assertArrayEquals(new String[0], Utils.parseArguments("   "));
        // Null and an all-blank string both give an empty array, not null.
        assertArrayEquals(new String[0], Utils.parseArguments(null));
    }

    @Test
    void parameterValuesFlagsAndRepeatedNames() {
        // A word before the first --name belongs to no parameter, and a name without a value reads
        // as the empty string. Following words are joined with one space, and the second
        // --phoneNumber with 0170 x is ignored, so the first occurrence wins.
        ParameterList params = de.bravania.share.Utils.parseParameterList(de.bravania.share.Utils.parseArguments(
                "stray --message \"\" --isCustomer --phoneNumber \"0123\" \"Muster \"\"B\"\"(g:)\" --phoneNumber \"0170\" x"));
        assertEquals("", params.getParameter("message"));
        assertTrue(params.containsParameter("isCustomer"));
        assertEquals("", params.getParameter("isCustomer"));
        assertEquals("0123 Muster \"B\"(g:)", params.getParameter("phoneNumber"));
        assertFalse(params.containsParameter("stray"));
        assertNull(params.getParameter("missing"));
    }
}
