package app.network2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs queued request work on the main thread, now or after a delay.
 */
public class RequestQueue {
    private static final RequestQueue INSTANCE = new RequestQueue();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static RequestQueue getInstance() {
        return INSTANCE;
    }

    public static RequestQueue instance() {
        return INSTANCE;
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }
}
