/*
 * Checks ConfDataProcessor's named converters one value at a time. Each value goes in as a
 * one-element argument array with a fixed data collection file name. Empty, null, non-numeric and
 * unknown-name inputs are covered too.
 */
package com.me.itom.ndm.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ConfDataProcessorTest {

    private static String convert(String processor, String value) {
        return ConfDataProcessor.getInstance().processData("dc-test.xml", new Object[] { value }, processor);
    }

    @Test
    void convertsEachNamedProcessor() {
        assertEquals("false", convert("CONVERTTOBOOLEAN", "0"));
        // A non-zero number such as 7 gives true.
        assertEquals("true", convert("CONVERTTOBOOLEAN", "7"));
        // Worked results: 0.25 gives 25.0, 2048 gives 2.0 KBps, 1048576 gives 1.0 MBps, 150
        // seconds give 2 (the part minute is dropped), and "10, 20,30" averages to 20.0 despite
        // the uneven spacing.
        assertEquals("25.0", convert("DECIMALTOPERCENTAGE", "0.25"));
        assertEquals("2.0", convert("BYTESPERSECTOKBPS", "2048"));
        assertEquals("1.0", convert("BYTESPERSECTOMBPS", "1048576"));
        assertEquals("2", convert("SECONDS_TO_MIN", "150"));
        assertEquals("20.0", convert("AVG_OF_COMMA_VALUES", "10, 20,30"));
    }

    @Test
    void returnsEmptyOrNullInputUnchanged() {
        assertEquals("", convert("DECIMALTOPERCENTAGE", ""));
        assertNull(convert("SECONDS_TO_MIN", null));
    }

    @Test
    void rejectsTextThatIsNoNumberAndPassesUnknownNamesOn() {
        assertThrows(NumberFormatException.class, () -> convert("CONVERTTOBOOLEAN", "yes"));
        // A name with no converter returns the value as given.
        assertEquals("42", convert("UNKNOWN_PROCESSOR", "42"));
    }
}
