/*
 * Supplies thumbnail bitmaps to LazyLoadVideoThumbnailImageView rows through one shared
 * NvsIconGenerator. loadThumbnail tries the generator's own cache first, then a per-file cache of
 * time buckets, and otherwise starts an asynchronous request whose id it stores on the view.
 * onIconReady matches that id against pendingViews, hands the bitmap to each matching view and
 * files it in the bucket covering its time, so later requests anywhere in that bucket are served
 * without decoding. A requestId above 0 marks a view as waiting; delivery sets it to 0 and
 * cancelForAsset sets it to -1.
 */
package com.aldatro.video.ui.edit.view;

import android.graphics.Bitmap;

import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsIconGenerator;

import app.editor2.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import util2.StringUtils;

public class VideoThumbnailLoader implements NvsIconGenerator.IconCallback {
    /**
     * The shared instance; its constructor registers it as the generator's icon callback.
     */
    static public VideoThumbnailLoader instance = new VideoThumbnailLoader();

    NvsIconGenerator iconGenerator;
    /**
     * Views that loadThumbnail has seen, each added once; a view leaves on delivery, on
     * cancelForAsset, or when cancelPendingTasks clears the list.
     */
    private List<LazyLoadVideoThumbnailImageView> pendingViews = new ArrayList<>();
    /**
     * Keyed by file path; each list holds time buckets covering the file, and a bucket keeps at
     * most one bitmap for every time inside it.
     */
    private final HashMap<String, List<ThumbnailItem>> thumbnailCache = new HashMap<>();

    private VideoThumbnailLoader() {
        iconGenerator = new NvsIconGenerator();
        iconGenerator.setIconCallback(this);
    }

    /**
     * Builds a file's buckets on its first lookup, then returns the bitmap of the first bucket
     * containing time, or null when no bucket matches or the match is still empty.
     */
    private Bitmap getCachedBitmap(String videoFilePath, long time) {
        List<ThumbnailItem> thumbList = thumbnailCache.get(videoFilePath);
        if (thumbList == null) {
            thumbList = createItems(videoFilePath);
            thumbnailCache.put(videoFilePath, thumbList);
        }

        for (ThumbnailItem item : thumbList) {
            if (item.containsTime(time)) {
                return item.getBitmap();
            }
        }
        return null;
    }

    /**
     * Only matching views with a live request (requestId above 0) are cancelled and removed;
     * matching views without one stay in pendingViews.
     */
    public void cancelForAsset(String assetId) {
        Iterator<LazyLoadVideoThumbnailImageView> it = pendingViews.iterator();

        while (it.hasNext()) {
            LazyLoadVideoThumbnailImageView view = it.next();
            if (!StringUtils.isEqual(assetId, view.getAssetId())) {
                continue;
            }
            if (view.requestId > 0) {
                iconGenerator.cancelTask(view.requestId);
                view.hasBitmap = false;
                view.requestId = -1;
                it.remove();
            }
        }
    }

    public void loadThumbnail(LazyLoadVideoThumbnailImageView view) {

        if (!pendingViews.contains(view)) {
            pendingViews.add(view);
        }

        // A hit here or in the bucket cache returns at once, leaving the view in pendingViews with
        // its requestId unchanged.
        Bitmap bmp = iconGenerator.getIconFromCache(view.filePath, view.getTime(), 0);
        if (bmp != null) {
            view.setImageBitmap(bmp);
            return;
        }

        bmp = getCachedBitmap(view.filePath, view.getTime());
        if (bmp != null) {
            view.setImageBitmap(bmp);
            return;
        }

        // views of the same file share one pending request
        if (view.isImageFile()) {
            // Adopting the running request's id is enough, since onIconReady delivers to every
            // pending view whose requestId matches the finished task.
            ArrayList<LazyLoadVideoThumbnailImageView> pendingViewsCopy = new ArrayList<LazyLoadVideoThumbnailImageView>(pendingViews);
            for (LazyLoadVideoThumbnailImageView tp : pendingViewsCopy) {
                if (StringUtils.isEqual(tp.filePath, view.filePath) && tp.requestId > 0) {
                    view.requestId = tp.requestId;
                    return;
                }
            }
        }

        // With no cache hit and nothing to share, a new request starts; onIconReady matches
        // against the id returned here.
        long requestId = iconGenerator.getIcon(view.filePath, view.getTime(), 0);
        view.requestId = requestId;
    }

    public void cancelTask(long taskId) {
        iconGenerator.cancelTask(taskId);
    }

    /**
     * Cancels live requests and also drops every bucket along with its stored bitmaps, so later
     * loads decode again.
     */
    public void clearAll() {
        cancelPendingTasks();
        thumbnailCache.clear();
    }

    public void cancelPendingTasks() {
        for (LazyLoadVideoThumbnailImageView view : pendingViews) {
            if (view.requestId > 0) {
                iconGenerator.cancelTask(view.requestId);
            }
        }
        pendingViews.clear();
    }

    @Override
    public void onIconReady(Bitmap bitmap, long time, long taskId) {

        ArrayList<LazyLoadVideoThumbnailImageView> views = new ArrayList<LazyLoadVideoThumbnailImageView>(pendingViews);
        for (LazyLoadVideoThumbnailImageView view : views) {
            if (view.requestId == taskId) {
                view.setImageBitmap(bitmap);
                // 0 takes the view out of the requestId > 0 checks used for sharing and
                // cancelling.
                view.requestId = 0;
                applyBitmap(view.filePath, time, bitmap);
                pendingViews.remove(view);
            }
        }
    }

    /**
     * Splits a file into buckets by its duration in microseconds; if the file info can't be read,
     * the empty list returned here is cached, so that file never gets a bucket hit.
     */
    private List<ThumbnailItem> createItems(String videoFilePath) {
        NvsAVFileInfo info = ViewUtils.getAVFileInfo(videoFilePath);
        List<ThumbnailItem> items = new ArrayList<>();
        if (info == null) {
            return items;
        }

        // Any file type other than 0 gets a single bucket starting at 0, so one bitmap serves
        // every time inside that range.
        if (info.getAVFileType() != 0) {
            ThumbnailItem item = new ThumbnailItem();
            item.setPath(videoFilePath);
            item.setRange(TimeRange.fromMicrosecond(0, 4611686018427387903L));
            items.add(item);
            return items;
        }

        long span;
        // Durations strictly between 60 s and 600 s use 3 s buckets, and all others use 10 s. For
        // example, 125 s gives a span of 3000000, 41 full buckets and a remainder of 2000000.
        if (info.getDuration() > 60000000 && info.getDuration() < 10 * 60000000) {
            span = 3000000;
        } else {
            span = 10000000;
        }
        long count = info.getDuration() / span;
        long last = info.getDuration() % span > 0 ? 1 : 0;

        for (int i = 0; i < count; i++) {
            ThumbnailItem item = new ThumbnailItem();
            item.setRange(TimeRange.fromMicrosecond(i * span, span));
            item.setPath(videoFilePath);
            items.add(item);
        }
        // The remainder gets one more bucket starting at span * count, which is the 42nd bucket in
        // the 125 s example.
        if (last > 0) {
            ThumbnailItem item = new ThumbnailItem();
            item.setPath(videoFilePath);
            item.setRange(TimeRange.fromMicrosecond(span * count, info.getDuration()));
            items.add(item);
        }
        return items;
    }

    /**
     * Stores the bitmap in the first bucket containing time, replacing any bitmap it held; a time
     * outside every bucket is dropped.
     */
    private void applyBitmap(String videoFilePath, long time, Bitmap bitmap) {

        List<ThumbnailItem> thumbList = thumbnailCache.get(videoFilePath);
        if (thumbList == null) {
            thumbList = createItems(videoFilePath);
            thumbnailCache.put(videoFilePath, thumbList);
        }

        for (ThumbnailItem item : thumbList) {
            if (item.containsTime(time)) {
                item.setBitmap(bitmap);
                return;
            }
        }
    }

    private static class ThumbnailItem {
        private TimeRange range;
        private String path;
        private Bitmap bitmap;

        public void setPath(String path) {
            this.path = path;
        }

        public void setRange(TimeRange range) {
            this.range = range;
        }

        /**
         * A bucket with no range never matches.
         */
        public boolean containsTime(long time) {
            if (range == null) {
                return false;
            }
            return range.contains(time);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
