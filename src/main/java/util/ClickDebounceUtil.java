package util;

import android.os.SystemClock;

/**
 * Drops repeated taps. A tap counts as fast when it follows the last accepted tap on the same id
 * within the interval (500 ms unless given); a fast tap is not recorded, so the interval runs from
 * the accepted one. The calls without an id share one id.
 */
public final class ClickDebounceUtil {
    private static final long DEFAULT_INTERVAL_MS = 500L;
    private static final int NO_ID = 0;
    private static long lastClickTime;
    private static int lastClickId = NO_ID;
    private static boolean clicked;

    private ClickDebounceUtil() {
    }

    public static boolean isFastClick() {
        return isFastClick(NO_ID, DEFAULT_INTERVAL_MS);
    }

    public static boolean isFastClick(int id) {
        return isFastClick(id, DEFAULT_INTERVAL_MS);
    }

    public static synchronized boolean isFastClick(int id, long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        if (clicked && id == lastClickId && now - lastClickTime < intervalMs) {
            return true;
        }
        clicked = true;
        lastClickId = id;
        lastClickTime = now;
        return false;
    }
}
