// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/** Makes small thumbnails of a file at a time with ffmpeg, in the background, with a cache. */
public class NvsIconGenerator {
    private static final int ICON_WIDTH = 200;
    private static final AtomicLong TASK_IDS = new AtomicLong();
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "nvs-icons");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, Bitmap> CACHE = new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 300;
        }
    };

    private final Set<Long> tasks = ConcurrentHashMap.newKeySet();
    private volatile IconCallback callback;

    public interface IconCallback {
        void onIconReady(Bitmap bitmap, long timestamp, long taskId);
    }

    public void setIconCallback(IconCallback callback) {
        this.callback = callback;
    }

    private static String key(String path, long timestamp) {
        return path + '@' + timestamp;
    }

    public Bitmap getIconFromCache(String path, long timestamp, int flags) {
        synchronized (CACHE) {
            return CACHE.get(key(path, timestamp));
        }
    }

    /** Starts decoding the frame at a file position; the result goes to the callback on the main looper. */
    public long getIcon(String path, long timestamp, int flags) {
        long taskId = TASK_IDS.incrementAndGet();
        tasks.add(taskId);
        WORKERS.execute(() -> {
            if (!tasks.contains(taskId)) {
                return;
            }
            Bitmap bitmap = getIconFromCache(path, timestamp, flags);
            if (bitmap == null) {
                bitmap = NvsFFmpeg.frame(path, timestamp, ICON_WIDTH);
                if (bitmap != null) {
                    synchronized (CACHE) {
                        CACHE.put(key(path, timestamp), bitmap);
                    }
                }
            }
            Bitmap result = bitmap;
            NvsFFmpeg.onMain(() -> {
                IconCallback target = callback;
                if (tasks.remove(taskId) && result != null && target != null) {
                    target.onIconReady(result, timestamp, taskId);
                }
            });
        });
        return taskId;
    }

    public void cancelTask(long taskId) {
        tasks.remove(taskId);
    }

    public void release() {
        tasks.clear();
        callback = null;
    }
}
