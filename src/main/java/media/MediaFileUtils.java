package media;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.utils.ScreenUtils;
import com.frank.ffmpeg.FFmpegCmd;
import com.frank.ffmpeg.OnHandleListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.file.FileUtil;
import log.Logger;
import toast.ToastUtils;
import util.MainHandler;
import util.MediaScanner;

/**
 * The app's media folders, local media listing, frame grabs, audio conversion (ffmpeg) and
 * unpacking of bundled asset archives.
 */
public class MediaFileUtils {
    private static final String TAG = "MediaFileUtils";
    private static final String FOLDER = "VideoEditor";

    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "mov", "3gp", "mkv", "avi", "webm", "m4v", "flv", "ts");
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "wav", "flac", "ogg", "amr");

    /** Exported videos (and other exported media) in the shared Movies folder. */
    public static final String videoDir = publicDir(Environment.DIRECTORY_MOVIES);
    /** Exported audio in the shared Music folder. */
    public static final String audioDir = publicDir(Environment.DIRECTORY_MUSIC);
    /** Saved images in the shared Pictures folder. */
    public static final String saveDir = publicDir(Environment.DIRECTORY_PICTURES);

    private static String publicDir(String type) {
        return Environment.getExternalStoragePublicDirectory(type).getPath() + "/" + FOLDER;
    }

    /** A local media file as the lists show it. durationUs and duration hold milliseconds. */
    public static class FileInfo implements java.io.Serializable {
        public String name;
        public String path;
        public String tag;
        public long duration;
        public long durationUs;
        public long size;
        public long aspectRatio;
        public long lastModified;

        public FileInfo() {
        }

        public FileInfo(String name, String path, long duration, long size, long lastModified) {
            this.name = name;
            this.path = path;
            this.duration = duration;
            this.durationUs = duration;
            this.size = size;
            this.aspectRatio = size;
            this.lastModified = lastModified;
        }
    }

    /** Result of a conversion, on the main thread. */
    public interface ConvertCallback {
        void onSuccess(String path);

        void onFailure(String error);
    }

    /** Progress (percent, 0..100) and end of an unpacking, called on the worker thread. */
    public interface CopyProgressListener {
        default void onProgress2(float progress) {
            onProgress(progress);
        }

        default void onProgress(float progress) {
        }

        default void onFinish() {
            onComplete();
        }

        default void onComplete() {
        }
    }

    // ==================== folders ====================

    private static String ensure(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /** The app's cache root (external cache when mounted, else internal). */
    public static String getCachePath(Context context) {
        return ensure(FileUtil.getCacheRootPath(context != null ? context : JFTBaseApplication.instance));
    }

    /** Cache folder of one project. */
    public static String getCachePath(String projectId) {
        return ensure(getCachePath(JFTBaseApplication.instance) + "/" + projectId);
    }

    public static String getCacheSubDir(Context context, String name) {
        return ensure(getCachePath(context) + "/" + name);
    }

    /** Folder of exported videos. */
    public static String getOutputDir(Context context) {
        return getCacheSubDir(context, "jy_export_videos");
    }

    /** The app's external files folder (internal files folder when there is none). */
    public static String getExternalFilesPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return ensure((dir != null ? dir : context.getFilesDir()).getPath());
    }

    /** The shared camera folder. */
    public static String getCameraDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera";
    }

    /** Where a downloaded url is kept. */
    public static String getDownloadPath(String url) {
        return ensure(FileUtil.getDownloadCacheDir()) + FileUtil.getFileKey(url);
    }

    /** A new editor project folder when dir is empty, else dir itself, created if missing. */
    public static String ensureTempDir(String dir) {
        if (TextUtils.isEmpty(dir)) {
            dir = getCachePath(JFTBaseApplication.instance) + "/editor/" + System.currentTimeMillis();
        }
        return ensure(dir);
    }

    public static String getRealPath(Activity activity, Uri uri) {
        return ScreenUtils.getFilePathFromUri(activity, uri);
    }

    /** Copies a shared audio file into the audio folder. */
    public static void importAudio(Activity activity, Uri uri) {
        String path = getRealPath(activity, uri);
        if (TextUtils.isEmpty(path)) {
            ToastUtils.show("导入失败");
            return;
        }
        String name = new File(path).getName();
        if (ScreenUtils.copyFile(audioDir, name, path)) {
            MediaScanner.scanFile(audioDir + "/" + name, "audio/*");
            ToastUtils.show("已导入到 " + audioDir);
        } else {
            ToastUtils.show("导入失败");
        }
    }

    // ==================== files ====================

    public static long getFileSize(File file) {
        return file != null && file.exists() ? file.length() : 0;
    }

    private static String extension(String path) {
        if (path == null) {
            return "";
        }
        String clean = path.split("\\?")[0];
        int dot = clean.lastIndexOf('.');
        return dot < 0 ? "" : clean.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isVideoFile(String path) {
        return VIDEO_EXTENSIONS.contains(extension(path));
    }

    public static boolean isImageFile(String path) {
        return IMAGE_EXTENSIONS.contains(extension(path));
    }

    /** The frame at timeUs (microseconds) of a video, or the image itself. */
    public static Bitmap getFrameBitmap(String path, long timeUs) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (isImageFile(path)) {
            return android.graphics.BitmapFactory.decodeFile(path);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(Math.max(0, timeUs), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // already released
            }
        }
    }

    private static long durationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // already released
            }
        }
    }

    public FileInfo createFileInfo(String path) {
        File file = new File(path);
        return new FileInfo(file.getName(), file.getPath(), durationMs(path), file.length(), file.lastModified());
    }

    private List<FileInfo> listDir(String dir, List<String> extensions) {
        List<FileInfo> result = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isFile() && extensions.contains(extension(file.getName()))) {
                result.add(createFileInfo(file.getPath()));
            }
        }
        result.sort((a, b) -> Long.compare(b.lastModified, a.lastModified));
        return result;
    }

    /** Exported videos, newest first. */
    public List<FileInfo> listVideoFiles() {
        return listDir(videoDir, VIDEO_EXTENSIONS);
    }

    /** Audio of the audio folder; withDevice adds the device's audio from the media store. */
    public List<FileInfo> listAudioFiles(boolean withDevice) {
        List<FileInfo> result = listDir(audioDir, AUDIO_EXTENSIONS);
        if (withDevice) {
            for (FileInfo info : queryMediaStore(JFTBaseApplication.instance, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                boolean known = false;
                for (FileInfo own : result) {
                    if (own.path.equals(info.path)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /** The files of each sub folder of dir, by folder name. */
    public TreeMap<String, List<FileInfo>> listFilesGroupedByName(String dir) {
        TreeMap<String, List<FileInfo>> groups = new TreeMap<>();
        File[] folders = new File(dir).listFiles();
        if (folders == null) {
            return groups;
        }
        for (File folder : folders) {
            if (!folder.isDirectory()) {
                continue;
            }
            List<FileInfo> files = new ArrayList<>();
            File[] children = folder.listFiles();
            if (children != null) {
                Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
                for (File child : children) {
                    if (child.isFile()) {
                        files.add(createFileInfo(child.getPath()));
                    }
                }
            }
            groups.put(folder.getName(), files);
        }
        return groups;
    }

    /** Audio or video of the device's media store (the uri says which), newest first. */
    public static List<FileInfo> queryMediaStore(Context context, Uri uri) {
        List<FileInfo> result = new ArrayList<>();
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, "duration"};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    continue;
                }
                result.add(new FileInfo(cursor.getString(1), path, cursor.getLong(4), cursor.getLong(2),
                        cursor.getLong(3) * 1000));
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return result;
    }

    // ==================== conversion ====================

    private static void runFfmpeg(String[] command, String output, ConvertCallback callback) {
        FFmpegCmd.execute(command, new OnHandleListener() {
            @Override
            public void onProgress(int progress, int duration) {
            }

            @Override
            public void onEnd(boolean result, String msg) {
                boolean ok = result && new File(output).length() > 0;
                MainHandler.getInstance().postOnMain(() -> {
                    if (callback == null) {
                        return;
                    }
                    if (ok) {
                        callback.onSuccess(output);
                    } else {
                        callback.onFailure(msg);
                    }
                });
            }
        });
    }

    /**
     * Converts the audio (or the audio of a video) at src. target is the output path, or only a
     * format such as "mp3", which writes into the cache's audio folder.
     */
    public void convertAudio(String src, String target, ConvertCallback callback) {
        String output = target;
        if (!target.contains("/")) {
            String base = new File(src).getName();
            int dot = base.lastIndexOf('.');
            if (dot > 0) {
                base = base.substring(0, dot);
            }
            output = getCacheSubDir(JFTBaseApplication.instance, "audio") + "/" + base + "_"
                    + System.currentTimeMillis() + "." + target.replace(".", "");
        }
        new File(output).getParentFile().mkdirs();
        runFfmpeg(new String[]{"ffmpeg", "-y", "-i", src, "-vn", output}, output, callback);
    }

    /** Writes the audio track of a video to the cache's audio folder under fileName. */
    public void extractAudio(Context context, String videoPath, String fileName, ConvertCallback callback) {
        String output = getCacheSubDir(context, "audio") + "/" + fileName;
        runFfmpeg(new String[]{"ffmpeg", "-y", "-i", videoPath, "-vn", output}, output, callback);
    }

    // ==================== bundled archives ====================

    /**
     * Unpacks the asset archive assetName into destDir on the calling thread (callers run it in
     * the background). An existing destDir is kept as it is unless overwrite is set. onFinish is
     * called only after a finished unpack; a failure is thrown.
     */
    public void unzipAssets(Context context, String assetName, String destDir, boolean overwrite, CopyProgressListener listener) throws IOException {
        File dest = new File(destDir);
        String[] existing = dest.list();
        if (overwrite || existing == null || existing.length == 0) {
            unzip(context.getAssets(), assetName, dest, listener);
        }
        if (listener != null) {
            listener.onFinish();
        }
    }

    private static void unzip(AssetManager assets, String assetName, File dest, CopyProgressListener listener) throws IOException {
        dest.mkdirs();
        long total;
        try (InputStream probe = assets.open(assetName)) {
            total = Math.max(1, probe.available());
        }
        String root;
        try {
            root = dest.getCanonicalPath() + File.separator;
        } catch (Exception e) {
            root = dest.getPath() + File.separator;
        }
        long read = 0;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(assets.open(assetName))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                }
                read += Math.max(0, entry.getCompressedSize());
                if (listener != null) {
                    listener.onProgress2(Math.min(100f, read * 100f / total));
                }
            }
        }
    }
}
