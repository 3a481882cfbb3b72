package audio.task;

public class TextPicker {
    /**
     * Always returns message unchanged; code is never read.
     */
    public static String pickText(final String code, final String message) {
        return message;
    }
}
