/*
 * Runs downloads keyed by url and fans their results out to every interested caller. Callbacks for
 * the same url share one list in callbacksByKey, so only the first request starts a FileDownloader
 * transfer and later ones join it. DownloadAndUnzipCallback and UnzipCallback finish the work and
 * notify a CallbackGroup through package-level wrappers. On success or failure the group drops the
 * url's list, so a later call starts a new transfer. A target that already exists on disk returns
 * success immediately, without registering.
 */
package download;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import files.FileNameUtils;
import app.file.FileUtil;
import keys.ArchiveKey;
import log.Logger;
import util.HashUtils;
import util.MainHandler;
import util.ShaderSource;


public class DownloadManager {

    /**
     * Used as the log tag for every message this package writes.
     */
    private static final String EMPTY = "";

    /**
     * The lists are plain ArrayLists, so each read-modify sequence synchronizes on the map itself,
     * not only on its own concurrent operations.
     */
    private static final ConcurrentHashMap<String, List<DownloadCallback>> callbacksByKey = new ConcurrentHashMap<>();

    public static void clearCache() {
        FileDownloader.cancelAll();
    }

    /**
     * Drops the url's callbacks without notifying any of them; a null or empty key does nothing.
     */
    public static void cancelDownload(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        FileDownloader.cancel(key);
        clearCallbacks(key);
    }

    public static void download(String url, String saveDir, String resourceName, boolean cleanStale, boolean shouldUnzip, DownloadCallback callback) {
        String unzippedDir = FileUtil.joinPaths(saveDir, resourceName);
        // The check is on the final name (the unzip directory, or the file itself), so a finished
        // download answers synchronously on the caller's thread.
        if (new File(unzippedDir).exists()) {
            callback.onSuccess(unzippedDir);
            return;
        }
        // For resourceName "pack" with unzipping, the transfer saves saveDir/pack.zip and the
        // contents go to saveDir/pack.
        String actualName = shouldUnzip ? resourceName + ".zip" : resourceName;
        // A later caller for a url already in progress only joins the list and waits for the
        // shared result.
        if (!addCallback(url, callback)) {

            return;
        }
        String zipFilePath = FileUtil.joinPaths(saveDir, actualName);
        // The url is also the tag, the same string cancelDownload passes to FileDownloader.cancel.
        FileDownloader.download(url, saveDir, actualName).setTag(url).setHeader("User-Agent", "Mozilla/5.0").build().setOnProgressListener((downloadedBytes, totalSize) ->
                reportProgress(url, downloadedBytes, totalSize)
        ).start(new DownloadAndUnzipCallback(url, cleanStale, zipFilePath, unzippedDir, shouldUnzip));
    }

    public static void downloadAndUnzip(String url, String saveDir, String unzipDirName, DownloadCallback callback) {
        download(url, saveDir, unzipDirName, true, true, callback);
    }

    /**
     * The name is derived from the url's hash plus its extension, so repeated calls for one url
     * hit the existence check in download.
     */
    public static void downloadAutoName(String url, String saveDir, DownloadCallback callback) {
        String fileName = HashUtils.hash(url) + "." + FileNameUtils.getExtension(url);
        downloadNoUnzip(url, saveDir, fileName, callback);
    }

    public static void downloadNoUnzip(String url, String saveDir, String fileName, DownloadCallback callback) {
        download(url, saveDir, fileName, false, false, callback);
    }

    /**
     * Runs on the background thread; the archive is deleted whatever decrypt returns, and the
     * result code is handed to onDownloadComplete on the main thread.
     */
    private static void startDownloadTask(String url, String zipPath, String unzipDir) {
        int termID = ShaderSource.decrypt(zipPath, unzipDir, ArchiveKey.get());
        FileUtil.deleteFile(zipPath);
        MainHandler.getInstance().postOnMain(() -> onDownloadComplete(termID, url, unzipDir));
    }

    private static void reportProgress(String key, long downloadedBytes, long totalSize) {
        CallbackGroup group = getCallbackGroup(key);
        // Percent is capped at 99, e.g. 500 of 1000 bytes gives 50 and 1000 of 1000 gives 99, so
        // completion shows only through onSuccess; a totalSize of 0 gives 99 when bytes were
        // received (Infinity) and 0 when none were (NaN casts to 0).
        group.onProgress(Math.min(99, (int) (downloadedBytes / (float) totalSize * 100)));
    }

    /**
     * A code of 0 means success; any other value deletes the output directory before failure is
     * reported.
     */
    private static void onDownloadComplete(int ret, String key, String unzipDir) {
        if (ret != 0) {
            Logger.log(EMPTY, "" + key);
            FileUtil.deleteFile(unzipDir);
            getCallbackGroup(key).onFailure();
        } else {
            getCallbackGroup(key).onSuccess(unzipDir);
        }
    }

    // Removes ".metal" and hidden files from the given directory.
    private static void deleteStaleFiles(String dirPath) {
        File dir = new File(dirPath);
        // listFiles returns null when the path is not a readable directory, in which case nothing
        // is deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".metal")) {
                    file.delete();
                }
                if (file.isHidden()) {
                    file.delete();
                }
            }
        }
    }

    private static void clearCallbacks(String key) {
        synchronized (callbacksByKey) {
            // The list is also cleared because CallbackGroup holds this same list object, so any
            // group created earlier for the key is emptied and cannot notify again.
            List<DownloadCallback> list = callbacksByKey.remove(key);
            if (list != null) {
                list.clear();
            }
        }
    }

    /**
     * The group wraps the live list, not a copy; an unknown or already cleared key yields an empty
     * group, so notifications for it do nothing.
     */
    private static CallbackGroup getCallbackGroup(String key) {
        synchronized (callbacksByKey) {
            List<DownloadCallback> l = callbacksByKey.get(key);
            if (l != null) {
                return new CallbackGroup(key, l);
            }
            return new CallbackGroup(key, Collections.emptyList());
        }
    }

    // Returns true only for the first callback of a key, so each key is downloaded once.
    private static boolean addCallback(String key, DownloadCallback callback) {
        synchronized (callbacksByKey) {
            List<DownloadCallback> list = callbacksByKey.get(key);
            if (list == null) {
                list = new ArrayList<>();
                callbacksByKey.put(key, list);
            }
            list.add(callback);
            // A size of 1 means this call created the entry and must start the transfer.
            return list.size() == 1;
        }
    }

    /**
     * These package-level wrappers let DownloadAndUnzipCallback and UnzipCallback reach the
     * private members above.
     */
    static String getEmpty() {
        return EMPTY;
    }

    static void launchTask(String url, String zipPath, String unzipDir) {
        startDownloadTask(url, zipPath, unzipDir);
    }

    static void cleanDirectory(String dirPath) {
        deleteStaleFiles(dirPath);
    }

    static void removeCallbacks(String key) {
        clearCallbacks(key);
    }

    static CallbackGroup groupFor(String key) {
        return getCallbackGroup(key);
    }

    /**
     * onStart fires when the transfer ends, before unpacking; onProgress receives values from 0 to
     * 99.
     */
    public interface DownloadCallback {
        default void onStart() {
        }

        void onFailure();
        void onSuccess(String unzippedPath);
        void onProgress(float percent);
    }

    /**
     * Forwards each event to all callbacks of one key; success and failure then remove the key,
     * while onStart and onProgress leave it in place.
     */
    static class CallbackGroup implements DownloadCallback {
        private final String key;
        private List<DownloadCallback> callbacks = Collections.emptyList();

        public CallbackGroup(String key, List<DownloadCallback> callbacks) {
            this.key = key;
            if (callbacks != null) {
                this.callbacks = callbacks;
            }
        }

        @Override
        public void onFailure() {
            for (DownloadCallback cb : callbacks) {
                cb.onFailure();
            }
            DownloadManager.removeCallbacks(key);
        }

        @Override
        public void onSuccess(String unzippedPath) {
            for (DownloadCallback cb : callbacks) {
                cb.onSuccess(unzippedPath);
            }
            DownloadManager.removeCallbacks(key);
        }

        @Override
        public void onStart() {
            for (DownloadCallback cb : callbacks) {
                cb.onStart();
            }
        }

        @Override
        public void onProgress(float percent) {
            for (DownloadCallback cb : callbacks) {
                cb.onProgress(percent);
            }
        }
    }

    /**
     * Sends onFailure to onFailed and onSuccess to onComplete, so a subclass may override either
     * pair of names.
     */
    public static abstract class DownloadCallbackAdapter implements DownloadCallback {

        @Override
        public void onStart() {
        }

        @Override
        public void onFailure() {
            onFailed();
        }

        public void onFailed() {
        }

        @Override
        public void onSuccess(String unzippedPath) {
            onComplete(unzippedPath);
        }

        public void onComplete(String path) {
        }

        @Override
        public void onProgress(float percent) {
        }
    }
}
