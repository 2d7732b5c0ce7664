/*
 * Formats epoch milliseconds in local time, with a new SimpleDateFormat per call because that
 * class is not thread-safe to share.
 */
package info.video.diload.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    /**
     * The row's date and time, such as "2024-05-01 13:45".
     */
    public static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
