/*
 * Provides a lazily created singleton around one NvsIconGenerator that returns frame icons at a
 * timestamp. A cached bitmap is delivered at once, on the caller's thread. Otherwise an
 * asynchronous task is started, and its callback is parked under the task id. The generator's
 * single callback then looks up the id to find the right caller.
 */
package app.editor2;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import com.meicam.sdk.NvsIconGenerator;

public class IconCacheManager {
    private static IconCacheManager instance;
    private NvsIconGenerator iconGenerator;
    /**
     * Maps task ids to callers; both writers and the removal lock this map, so a put and its
     * matching remove never interleave.
     */
    private final Map<Long, IconCallback> pendingCallbacks = new HashMap<>();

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
        iconGenerator.setIconCallback((bitmap, ts, id) -> {
            IconCallback pending;
            synchronized (pendingCallbacks) {
                pending = pendingCallbacks.remove(id);
            }
            // The same id is passed as both task id and streaming id; the result is delivered
            // once, because the entry is removed.
            onIconReady(id, pending, bitmap, id, ts);
        });
    }

    private void onIconReady(long taskId, IconCallback callback, Bitmap bitmap, long streamingId, long timestamp) {
        // The task is cancelled once its result has arrived; a null callback, from an unknown id
        // or a caller that passed null, drops the bitmap.
        iconGenerator.cancelTask(taskId);
        if (callback != null) {
            callback.onIconLoaded(bitmap);
        }
    }

    public void loadIcon(String path, long timestamp, IconCallback callback) {
        Bitmap cached = getCachedIcon(path, timestamp, 0);
        if (cached != null) {
            if (callback != null) {
                callback.onIconLoaded(cached);
            }
            return;
        }

        // The callback is stored under this call's taskId while holding the lock, so the shared
        // generator callback can route the bitmap back to this caller.
        synchronized (pendingCallbacks) {
            // If the generator answers before put runs, its remove blocks on this lock until the
            // entry exists.
            long taskId = iconGenerator.getIcon(path, timestamp, 0);
            pendingCallbacks.put(taskId, callback);
        }
    }

    private Bitmap getCachedIcon(String path, long timestamp, int imageFlag) {
        return iconGenerator.getIconFromCache(path, timestamp, imageFlag);
    }

    public interface IconCallback {
        void onIconLoaded(Bitmap bitmap);
    }
}
