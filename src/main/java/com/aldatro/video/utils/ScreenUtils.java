package com.aldatro.video.utils;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.file.FileUtil;
import app.popup.MusicPlayPopup;
import display.DensityUtils;
import log.Logger;
import media.MediaFileUtils;
import picker.CropConfig;
import util.GlideImageEngine;
import util.MediaScanner;
import util.ShareHelper;

/**
 * Screen metrics, the timeline's time/pixel scale, bitmap and file saving, the audio preview
 * popups and the media-picker entry points (over pictureselector 2.x).
 */
public class ScreenUtils {
    private static final String TAG = "ScreenUtils";

    /** Root of the shared external storage. */
    public static final String storagePath = Environment.getExternalStorageDirectory().getPath();

    /** Timeline scale: dp of timeline per second of media. */
    private static final float DP_PER_SECOND = 50f;

    private static MediaPlayer audioPlayer;

    // ==================== screen ====================

    public static int getScreenWidth(Context context) {
        return DensityUtils.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return DensityUtils.getScreenHeight(context);
    }

    public static int dpToPx(Context context, double dp) {
        return DensityUtils.dpToPx(context, (float) dp);
    }

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Tablets and other large screens (screen layout large or bigger). */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Layout transition whose views slide in from, and out to, offset pixels below. */
    public static LayoutTransition createLayoutTransition(Context context, float offset) {
        LayoutTransition transition = new LayoutTransition();
        transition.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(null, "translationY", offset, 0f));
        transition.setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(null, "translationY", 0f, offset));
        transition.setDuration(200);
        return transition;
    }

    // ==================== timeline scale (microseconds <-> pixels) ====================

    /** Pixels per microsecond of the timeline. */
    public static double getPixelPerMicrosecond(Context context) {
        return context.getResources().getDisplayMetrics().density * DP_PER_SECOND / 1_000_000d;
    }


    public static int scaleToInt(long durationUs, Context context) {
        return (int) Math.floor(durationUs * getPixelPerMicrosecond(context) + 0.5);
    }


    public static long unscaleToLong(float pixels, Context context) {
        return (long) Math.floor(pixels / getPixelPerMicrosecond(context) + 0.5);
    }



    // ==================== files ====================

    /** Copies srcPath to dir/fileName; true when the copy was written. */
    public static boolean copyFile(String dir, String fileName, String srcPath) {
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(srcPath)) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        return FileUtil.copyFile(srcPath, new File(folder, fileName).getPath()) == 0;
    }

    /** A file that exists and can't be deleted is an IOException. */
    public static void deleteFile(String path) throws IOException {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            throw new IOException("could not delete " + path);
        }
    }

    /** Writes the bitmap to dir/fileName, JPEG for .jpg/.jpeg names, PNG otherwise. */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String dir, String fileName) {
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName)) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        String lower = fileName.toLowerCase();
        Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(new File(folder, fileName))) {
            return bitmap.compress(format, 100, out);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /** Like saveBitmap; with scan set the saved file is also handed to the media scanner. */
    public static boolean saveBitmapToPath(Context context, Bitmap bitmap, String dir, String fileName, boolean scan) {
        boolean saved = saveBitmap(context, bitmap, dir, fileName);
        if (saved && scan) {
            MediaScanner.scanFile(new File(dir, fileName).getPath(), "image/*");
        }
        return saved;
    }

    /**
     * A file path for the uri: file uris give their path, content uris are copied into the cache
     * directory under their display name.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                    if (name != null) {
                        name = new File(name).getName();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "import_" + System.currentTimeMillis();
        }
        File target = new File(MediaFileUtils.getCachePath(context) + "/import", name);
        target.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return target.getPath();
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    public static List<MediaFileUtils.FileInfo> getLocalMusic(Context context) {
        return MediaFileUtils.queryMediaStore(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    public static List<MediaFileUtils.FileInfo> getLocalVideos(Context context) {
        return MediaFileUtils.queryMediaStore(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    // ==================== audio preview ====================

    /** Plays an audio file or URL once, replacing what playAudio played before. */
    public static void playAudio(String url) {
        stopAudio();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            audioPlayer = player;
            player.setDataSource(url);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> stopAudio());
            player.prepareAsync();
        } catch (Exception e) {
            Logger.error(TAG, e);
            stopAudio();
        }
    }

    public static void stopAudio() {
        MediaPlayer player = audioPlayer;
        audioPlayer = null;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
                // not started yet
            }
            player.release();
        }
    }

    /** Plays the file in a bottom popup over the given layout, with a share action. */
    public static void showPopupDialogSimple(Context context, int layoutRes, String path, String name) {
        showPopupDialogCancelable(context, layoutRes, path, name, true);
    }

    /** Plays the file in a bottom popup; shareable adds a share action for the file. */
    public static void showPopupDialogCancelable(Context context, int layoutRes, String path, String name, boolean shareable) {
        showPopupWindow(context, layoutRes, path, name, shareable, null, null);
    }

    /**
     * Plays the file in a bottom popup over the given layout. When shareable, the share action
     * calls shareListener, then onShare; with neither given it shares the file.
     */
    public static MusicPlayPopup showPopupWindow(Context context, int layoutRes, String path, String name, boolean shareable,
                                                 MusicPlayPopup.ShareListener shareListener, Runnable onShare) {
        MusicPlayPopup popup = new MusicPlayPopup(context);
        if (shareable) {
            popup.setShareListener(() -> {
                if (shareListener == null && onShare == null) {
                    ShareHelper.INSTANCE.share(context, path);
                    return;
                }
                if (shareListener != null) {
                    shareListener.onShare();
                }
                if (onShare != null) {
                    onShare.run();
                }
            });
        }
        popup.showAtBottom(layoutRes);
        popup.play(path, name);
        return popup;
    }

    // ==================== media picker ====================

    private static PictureSelectionModel gallery(Activity activity, int mimeType, int maxCount) {
        int max = Math.max(1, maxCount);
        return PictureSelector.create(activity)
                .openGallery(mimeType)
                .imageEngine(GlideImageEngine.getInstance())
                .selectionMode(max > 1 ? PictureConfig.MULTIPLE : PictureConfig.SINGLE)
                .isSingleDirectReturn(max == 1)
                .maxSelectNum(max)
                .maxVideoSelectNum(max)
                .isWithVideoImage(mimeType == PictureMimeType.ofAll())
                .isCamera(false)
                .isCompress(false)
                .isGif(false);
    }

    private static List<LocalMedia> toLocalMedia(List<String> paths) {
        List<LocalMedia> medias = new ArrayList<>();
        if (paths == null) {
            return medias;
        }
        for (String path : paths) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            LocalMedia media = new LocalMedia();
            media.setPath(path);
            media.setRealPath(path);
            media.setMimeType(MediaFileUtils.isVideoFile(path) ? "video/mp4" : "image/jpeg");
            medias.add(media);
        }
        return medias;
    }

    public static void openAllPickerNoCompressPermission(Activity activity, int maxCount, OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofAll(), maxCount).forResult(listener);
    }

    /**
     * Images and videos to add to what the caller has (selectedPaths): the result holds only what
     * is picked now, as the editor's 添加 inserts every result beside its clips.
     */
    public static void openAllPickerSelectedWithPermission(Activity activity, List<String> selectedPaths, OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofAll(), Integer.MAX_VALUE)
                .forResult(listener);
    }

    public static void openAllPickerWithPermission(Activity activity, int maxCount, List<String> selectedPaths, OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofAll(), maxCount)
                .selectionData(toLocalMedia(selectedPaths))
                .forResult(listener);
    }

    /** One image or video; videos shorter than minDurationUs (a slot to fill) are not offered. */
    public static void openAllPickerWithLimitPermission(Activity activity, long minDurationUs, OnResultCallbackListener<LocalMedia> listener) {
        PictureSelectionModel model = gallery(activity, PictureMimeType.ofAll(), 1);
        if (minDurationUs > 0) {
            model.videoMinSecond((int) Math.ceil(minDurationUs / 1_000_000d));
        }
        model.forResult(listener);
    }

    /**
     * Picks exactly maxCount images or videos for a template's replaceable slots (one mask entry
     * and one face flag per slot).
     */
    public static void openAllPickerWithOptions(Activity activity, int maxCount, boolean preview, boolean showCamera,
                                                String[] maskData, List<Boolean> faceFlags,
                                                OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofAll(), maxCount)
                .minSelectNum(Math.max(1, maxCount))
                .isPreviewImage(preview)
                .isPreviewVideo(preview)
                .isCamera(showCamera)
                .forResult(listener);
    }

    public static void openAllPickerWithPreviewPermission(Activity activity, int maxCount, boolean preview, boolean showCamera,
                                                          OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofAll(), maxCount)
                .isPreviewImage(preview)
                .isPreviewVideo(preview)
                .isCamera(showCamera)
                .forResult(listener);
    }

    public static void openImagePickerWithPermission(Activity activity, int maxCount, boolean preview, boolean showCamera,
                                                     OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofImage(), maxCount)
                .isPreviewImage(preview)
                .isCamera(showCamera)
                .forResult(listener);
    }

    /** Images; the configurator sets crop options (see CropConfig) before the picker opens. */
    public static void openPickerWithConfigPermission(Activity activity, int maxCount, boolean showCamera,
                                                      Consumer<CropConfig> configurator,
                                                      OnResultCallbackListener<LocalMedia> listener) {
        PictureSelectionModel model = gallery(activity, PictureMimeType.ofImage(), maxCount).isCamera(showCamera);
        if (configurator != null) {
            CropConfig config = new CropConfig();
            configurator.accept(config);
            CropConfig.applyTo(config, model);
        }
        model.forResult(listener);
    }

    public static void openSingleImagePickerPermission(Activity activity, int maxCount, OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofImage(), maxCount).forResult(listener);
    }

    public static void openVideoPickerNoCompressPermission(Activity activity, int maxCount, OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofVideo(), maxCount).forResult(listener);
    }

    public static void openVideoPickerPermission(Activity activity, int maxCount, OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofVideo(), maxCount)
                .isPreviewVideo(true)
                .forResult(listener);
    }

    /** Template slots: exactly maxCount images or videos. */
    public static void openMediaPicker(Activity activity, int maxCount, boolean preview, boolean showCamera,
                                       String[] maskData, OnResultCallbackListener<LocalMedia> listener) {
        openAllPickerWithOptions(activity, maxCount, preview, showCamera, maskData, null, listener);
    }

    /** Replacement of one asset: the given paths are shown as selected. */
    public static void openMediaPicker(Activity activity, int maxCount, boolean preview, List<String> selectedPaths,
                                       OnResultCallbackListener<LocalMedia> listener) {
        gallery(activity, PictureMimeType.ofAll(), maxCount)
                .isPreviewImage(preview)
                .isPreviewVideo(preview)
                .selectionData(toLocalMedia(selectedPaths))
                .forResult(listener);
    }

    /** Any file from the system document picker; the result comes to onActivityResult. */
    public static void openFilePicker(Activity activity, int requestCode) {
        startContentPicker(activity, "*/*", requestCode);
    }

    /** A file (e.g. a font) from the system document picker, result to onActivityResult. */
    public static void openVideoChooser(Activity activity, int requestCode) {
        startContentPicker(activity, "*/*", requestCode);
    }

    /** A video from the system document picker, result to onActivityResult. */
    public static void openPickerForResult(Activity activity, int requestCode) {
        startContentPicker(activity, "video/*", requestCode);
    }

    private static void startContentPicker(Activity activity, String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /** Opens the crop screen for an image; UCrop.getOutput(data) gives the cropped file. */
    public static void startCrop(Activity activity, String path, int requestCode) {
        File out = new File(MediaFileUtils.getCachePath(activity) + "/crop", "crop_" + System.currentTimeMillis() + ".png");
        out.getParentFile().mkdirs();
        UCrop.of(Uri.fromFile(new File(path)), Uri.fromFile(out)).start(activity, requestCode);
    }
}
