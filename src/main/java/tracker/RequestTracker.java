package tracker;

/**
 * Marks the end of the clipboard music-link analysis, so a new link may be analysed.
 */
public class RequestTracker {
    private static volatile boolean busy;

    public static void start() {
        busy = true;
    }


    public static void finish() {
        busy = false;
    }
}
