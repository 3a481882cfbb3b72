package util2;

/**
 * Null-safe string checks: null counts as empty, and two nulls are equal.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** True when s holds something besides white space. */
    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }


    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    /** first unless it is empty, else second. */
    public static String firstNonEmpty(String first, String second) {
        return isEmpty(first) ? second : first;
    }

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }

    /** The text without leading and trailing white space; null gives "". */
    public static String formatText(String s) {
        return s == null ? "" : s.trim();
    }
}
