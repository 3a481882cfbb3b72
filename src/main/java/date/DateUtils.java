package date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text, in the device's time zone.
 */
public class DateUtils {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

    public static String format(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /** The current time in the pattern. */
    public static String format(String pattern) {
        return format(System.currentTimeMillis(), pattern);
    }

    /** Date and time to the minute, e.g. "2024-05-01 14:30". */
    public static String format(Date date) {
        return format(date.getTime(), DEFAULT_PATTERN);
    }
}
