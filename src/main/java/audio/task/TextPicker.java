package audio.task;

public class TextPicker {
    /**
     * Always returns str2 unchanged; str is never read.
     */
    public static String pickText(final String str, final String str2) {
        return str2;
    }
}
