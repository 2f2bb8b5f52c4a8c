/*
 * Turns raw numbers into display text: byte counts with a unit prefix, and epoch milliseconds as a
 * locale date and time.
 */
package com.galteria.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class FormattingUtils {

    /**
     * Readable size, such as "1.5 MB": units of 1000 when si is true, else of 1024 ("1.4 MiB").
     */
    public static String formatByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // The exponent picks the largest unit that fits: 1,500,000 with units of 1000 gives log
        // ratio 2.06, so exp is 2 and the text is "1.5 MB"; 1536 with 1024 gives exp 1 and "1.5
        // KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Index exp - 1 because exp is at least 1 here; the lowercase k is the SI prefix for a
        // thousand.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /** Date and time of the given milliseconds since the epoch, in the device's locale. */
    public static String formatDate(long millis) {
        return DateFormat.getDateTimeInstance().format(new Date(millis));
    }
}
