/*
 * Checks formatByteCount with decimal (true) and binary (false) units under the US locale.
 */
package com.galteria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class FormattingUtilsTest {

    @Test
    public void byteCountsUseDecimalOrBinaryUnits() {
        // Fixes the decimal separator as '.', so results do not depend on the machine's locale.
        Locale.setDefault(Locale.US);
        assertEquals("999 B", FormattingUtils.formatByteCount(999, true));
        assertEquals("1.0 kB", FormattingUtils.formatByteCount(1000, true));
        // In binary units 1000 is below 1024, so it stays in bytes.
        assertEquals("1000 B", FormattingUtils.formatByteCount(1000, false));
        // 1536 × 1024 = 1,572,864 = 1.5 × 1024², hence "1.5 MiB".
        assertEquals("1.5 MiB", FormattingUtils.formatByteCount(1536 * 1024, false));
        assertEquals("2.0 GB", FormattingUtils.formatByteCount(2_000_000_000L, true));
    }
}
