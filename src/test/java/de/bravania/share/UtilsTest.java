/*
 * Checks two helpers of Utils. The VIN check must accept 17 upper-case letters and digits without
 * I, O and Q, and must throw FormatException for anything else, including null and the empty
 * string. The full time span must be written out without zero units and without a sign.
 */
package de.bravania.share;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.fernausoft.commons.FormatException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullAndEmptySource;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class UtilsTest {

    @ParameterizedTest
    @ValueSource(strings = { "WF0AXXWPMAJ123456", "1FTFW1ET5DFC10312" })
    void wellFormedVinPasses(String vin) {
        assertDoesNotThrow(() -> Utils.checkVinFormat(vin));
    }

    @ParameterizedTest
    @NullAndEmptySource
    @ValueSource(strings = { "WF0AXXWPMAJ12345", "WF0AXXWPMAJ1234567", "WF0AXXWPMAI123456", "WF0AXXWPMAO123456",
            "WF0AXXWPMAQ123456", "wf0axxwpmaj123456", "WF0AXXWPMA-123456", "WF0AXXWPMÄJ123456" })
    void malformedVinIsRejected(String vin) {
        assertThrows(FormatException.class, () -> Utils.checkVinFormat(vin));
    }

    @Test
    void timeSpanIsWrittenOutWithoutZeroUnitsAndWithoutSign() {
        // 3,723,004 ms is 3,600,000 (1 hour) plus 120,000 (2 minutes) plus 3,000 (3 seconds) plus
        // 4 ms.
        assertEquals("1 Stunde, 2 Minuten, 3 Sekunden, 4 Millisekunden", Utils.humanReadableTimeFull(3_723_004));
        // A negative span of two days and one minute comes out without a minus sign, and its zero
        // hours, seconds and milliseconds are left out.
        assertEquals("2 Tage, 1 Minute", Utils.humanReadableTimeFull(-(2 * 86_400_000L + 60_000)));
        // With every unit zero, the milliseconds are still written, so the text is never empty.
        assertEquals("0 Millisekunden", Utils.humanReadableTimeFull(0));
    }
}
