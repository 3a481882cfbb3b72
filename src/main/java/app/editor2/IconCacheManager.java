package app.editor2;

import android.graphics.Bitmap;

import com.meicam.sdk.NvsIconGenerator;

public class IconCacheManager {
    private static IconCacheManager instance;
    private NvsIconGenerator iconGenerator;

    public static IconCacheManager getInstance() {
        if (instance == null) {
            synchronized (IconCacheManager.class) {
                if (instance == null) {
                    instance = new IconCacheManager();
                }
            }
        }
        return instance;
    }

    private IconCacheManager() {
        iconGenerator = new NvsIconGenerator();
    }

    /**
     * The task is cancelled once its bitmap has arrived, then the bitmap is passed to the caller.
     */
    private void onIconReady(long taskId, IconCallback callback, Bitmap bitmap, long streamingId, long timestamp) {
        iconGenerator.cancelTask(taskId);
        if (callback != null) {
            callback.onIconLoaded(bitmap);
        }
    }

    public void loadIcon(String path, long timestamp, IconCallback callback) {
        // A cache hit calls back immediately on the caller's thread, and no task is created.
        // Lookup and request both use flag 0 so that they match.
        Bitmap cached = getCachedIcon(path, timestamp, 0);
        if (cached != null) {
            if (callback != null) {
                callback.onIconLoaded(cached);
            }
            return;
        }

        long taskId = iconGenerator.getIcon(path, timestamp, 0);

        // Registered after the request is queued. The lambda captures this call's taskId and
        // callback.
        iconGenerator.setIconCallback((bitmap, streamingId, ts) -> {
            onIconReady(taskId, callback, bitmap, streamingId, ts);
        });
    }

    private Bitmap getCachedIcon(String path, long timestamp, int imageFlag) {
        return iconGenerator.getIconFromCache(path, timestamp, imageFlag);
    }

    public interface IconCallback {
        void onIconLoaded(Bitmap bitmap);
    }
}
