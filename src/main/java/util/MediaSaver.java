/*
 * Saves pictures and videos into the device's shared media and shows follow-up UI. saveMediaFile
 * drives the flow: it tries a MediaStore insert through insertIntoMediaStore, falls back to plain
 * file copies into two directories, then posts a toast and a media scan to the main thread.
 * savePicture and saveVideoAndPrompt open a share dialog after a successful save; that dialog's
 * buttons are handled by ShareImageListener or ShareVideoListener. findMusicPath and
 * showRenameDialog copy an audio file into a JYToolMusic folder, optionally renaming it first.
 * Every member is static, and the class keeps no state of its own.
 */
package util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.ShareVideoDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import files.FileNameUtils;
import log.Logger;
import media.MediaFileUtils;
import util2.StringUtils;

public class MediaSaver {
    private static final String TAG = "MediaSaver";

    /** Writes the bitmap as a PNG and saves it to the gallery like saveMedia. */
    public static boolean saveBitmap(Context context, android.graphics.Bitmap bitmap) {
        // A recycled bitmap can no longer be compressed, so it is rejected up front along with
        // null.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // The random UUID name keeps repeated saves from colliding. saveMediaFile reads the file
        // by its path, so the file must exist until that call returns.
        File file = new File(app.file.FileUtil.getTmpDownloadDir(), UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
        // showToast is false, so only the media scan follows the save.
        return saveMediaFile(file.getPath(), context, "png", false);
    }

    public static boolean saveMedia(String path, Context context, String extension) {
        return saveMediaFile(path, context, extension, true);
    }

    /**
     * Returns true if any of three attempts succeeds, tried in this order: MediaStore insert, copy
     * into the camera directory, copy into saveDir. The copies are named from a fresh UUID u plus
     * the extension, so "mp4" gives "u.mp4". The notification is posted to the main thread because
     * Toast needs a looper thread, which lets callers run this method off the main thread.
     */
    public static boolean saveMediaFile(String path, Context context, String extension, boolean showToast) {
        String uuid = UUID.randomUUID().toString();
        boolean saved = saveToGallery(path, context, extension);
        // This default is kept unless one of the copy fallbacks below succeeds and replaces it
        // with its own directory.
        String savedPath = MediaFileUtils.saveDir + "/" + uuid + "." + extension;
        if (!saved) {
            // This runs only when the MediaStore insert failed. copyFile's boolean result decides
            // whether the saveDir copy still runs.
            saved = ScreenUtils.copyFile(MediaFileUtils.getCameraDir(), uuid + "." + extension, path);
            if (saved) {
                savedPath = MediaFileUtils.getCameraDir() + "/" + uuid + "." + extension;
            }
        }
        if (!saved) {
            saved = ScreenUtils.copyFile(MediaFileUtils.saveDir, uuid + "." + extension, path);
            if (saved) {
                savedPath = MediaFileUtils.saveDir + "/" + uuid + "." + extension;
            }
        }
        // The lambda cannot capture saved and savedPath because they are reassigned, so
        // effectively-final copies are made here.
        boolean savedFinal = saved;
        String savedPathFinal = savedPath;
        MainHandler.getInstance().postOnMain(() -> {
            notifySaved(showToast, savedFinal, uuid, extension, savedPathFinal);
        });
        return saved;
    }

    /**
     * toCamera receives saveMediaFile's overall success flag. True selects the camera-success
     * string. False selects the local string, whose path is built from the cache path, uuid and
     * format. Any exception, including the NullPointerException from a null format, is logged and
     * swallowed, so the posted task cannot crash the main thread.
     */
    private static void notifySaved(boolean toast, boolean toCamera, String uuid, String format, String path) {
        try {
            if (toast) {
                if (toCamera) {
                    Toast.makeText(JFTBaseApplication.instance, JFTBaseApplication.instance.getResources().getString(R.string.me_save_success_to_camera), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(JFTBaseApplication.instance, JFTBaseApplication.instance.getResources().getString(R.string.me_save_success_to_local, MediaFileUtils.getCachePath(JFTBaseApplication.instance) + "/" + uuid + "." + format), Toast.LENGTH_LONG).show();
                }
            }
            String type = format;
            byte kind = -1;
            // Each hash case is confirmed with equals, so only exactly "mp4", "jpg" or "png"
            // match. Any other value, including an upper-case one, keeps -1 and skips the scan.
            switch (type.hashCode()) {
                case 108273:
                    if (type.equals("mp4")) {
                        kind = 0;
                    }
                    break;
                case 105441:
                    if (type.equals("jpg")) {
                        kind = 1;
                    }
                    break;
                case 111145:
                    if (type.equals("png")) {
                        kind = 2;
                    }
            }

            switch (kind) {
                case 0:
                    MediaScanner.scanFile(path, "video/mp4");
                    return;
                case 1:
                    MediaScanner.scanFile(path, "image/jpeg");
                    return;
                case 2:
                    // The png case falls through into an empty default and ends the same way as
                    // the returns above.
                    MediaScanner.scanFile(path, "image/png");
                default:
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Copies the file at url into a JYToolMusic subfolder and returns the first destination where
     * copyFile returns 0. The roots are tried in order: cache path, ScreenUtils.storagePath, then
     * cache path again. If the cache path is empty, or an exception is thrown, one last copy into
     * the cache-path folder is attempted. If every copy fails, the result is "". Example: cache
     * root /c and fileName song give /c/JYToolMusic/song.
     */
    public static String findMusicPath(String url, String fileName, Context context) {
        String externalStoragePath = MediaFileUtils.getCachePath(context);
        if (!TextUtils.isEmpty(externalStoragePath)) {
            try {
                String localPath = app.file.FileUtil.joinPaths(new String[]{externalStoragePath, "JYToolMusic", fileName});
                int result = app.file.FileUtil.copyFile(url, localPath);
                if (result == 0) {
                    return localPath;
                }

                String copyToPath = app.file.FileUtil.joinPaths(new String[]{ScreenUtils.storagePath, "JYToolMusic", fileName});
                result = app.file.FileUtil.copyFile(url, copyToPath);
                if (result == 0) {
                    return copyToPath;
                }

                String cacheCopyPath = app.file.FileUtil.joinPaths(new String[]{MediaFileUtils.getCachePath(context), "JYToolMusic", fileName});
                result = app.file.FileUtil.copyFile(url, cacheCopyPath);
                if (result == 0) {
                    return cacheCopyPath;
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        String cacheCopyPath = app.file.FileUtil.joinPaths(new String[]{MediaFileUtils.getCachePath(context), "JYToolMusic", fileName});
        int result = app.file.FileUtil.copyFile(url, cacheCopyPath);
        if (result == 0) {
            return cacheCopyPath;
        }
        return "";
    }

    /**
     * Cancel passes the unchanged file to findMusicPath. Confirm optionally renames the file, then
     * copies it and passes it to ShareHelper. The tips text shows the original url.
     */
    public static void showRenameDialog(String url, Context context) {
        ExitInputDialog exitInputDialog = new ExitInputDialog(context, new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {
                // 获取音乐文件路径
                findMusicPath(url, FileNameUtils.getBaseName(url), context);
            }

            @Override
            public void sure(String name) {
                // 用户确认重命名按钮，更改文件名称
                String changePath = url;
                if (StringUtils.isNotEmpty(name)) {
                    // The new name keeps the old extension and the old directory, so /a/b/song.mp3
                    // with name x becomes /a/b/x.mp3.
                    String renamedPath = app.file.FileUtil.joinPaths(new String[]{new File(url).getAbsoluteFile().getParent(), name + "." + FileNameUtils.getExtension(url)});
                    int result = app.file.FileUtil.copyFile(url, renamedPath);
                    // The original is deleted only when the copy returned 0; otherwise changePath
                    // stays the original url.
                    if (result == 0) {
                        new File(url).delete();
                        changePath = renamedPath;
                    }
                }
                // 获取音乐文件路径
                findMusicPath(changePath, FileNameUtils.getBaseName(changePath), context);
                // 分享
                ShareHelper.INSTANCE.share(context, changePath);
            }
        },
                ExitInputDialog.DialogMode.INPUT,
                false);
        exitInputDialog.setTitleCaption("修改音频文件名称").setTipsText("存储路径：" + url)
                .setSureText("分享");
        exitInputDialog.show();
    }

    private static void showShareDialog(Context context, String url) {
        try {
            ShareVideoDialog dialog = new ShareVideoDialog(context);
            dialog.setCallback(new ShareImageListener(dialog, context, url));
            dialog.setOnShowListener((dialogInterface) -> {
                postShareAd(dialog, context, dialogInterface);
            });
            dialog.showWithImage(url);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Loads the banner 500 ms after the dialog is shown; dialogInterface is not used.
     */
    private static void postShareAd(ShareVideoDialog dialog, Context context, DialogInterface dialogInterface) {
        MainHandler.getInstance().postOnMainDelayed(() -> {
            showShareAd(dialog, context);
        }, 500L);
    }

    private static void showShareAd(ShareVideoDialog dialog, Context context) {
        try {
            // loadBannerAd is defined on JFTBaseActivity, so any other context, or a dialog
            // without a banner container, skips the ad. The arguments 300 and 45 are fixed.
            if (dialog.getBannerContainer() != null && context instanceof JFTBaseActivity) {
                ((JFTBaseActivity) context).loadBannerAd(dialog.getBannerContainer(),
                        ((JFTBaseActivity) context).getResources().getString(R.string.tt_ad_codeId_share),
                        300,
                        45);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Copies the file at path into DCIM/Camera through the ContentResolver and returns true once
     * the copy finishes. On API 29 and later the row is placed by relative_path and then marked
     * with is_pending 0. On earlier versions the method creates the Camera folder, points _data at
     * a concrete file, and broadcasts a scan for it. Any failure in the insert, open or copy is
     * logged and returns false.
     */
    public static boolean insertIntoMediaStore(Context context, String path, String extension) {
        // Only the exact lower-case extension mp4 selects the video collection; everything else
        // goes to images.
        boolean isVideo = StringUtils.isEqual(extension, "mp4");
        try {
            String relativePath = Environment.DIRECTORY_DCIM + "/Camera";
            String name = FileNameUtils.getBaseName(path);
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            int sdkInt = Build.VERSION.SDK_INT;
            Uri uri;
            File file;
            if (sdkInt >= 29) {
                contentValues.put("relative_path", relativePath);
                contentValues.put("title", name);
                contentValues.put("_display_name", name);
                // Switching on a null extension throws NullPointerException, which leads to the
                // catch and a false result. Any extension other than jpg or png is given
                // video/mp4.
                switch (extension) {
                    case "jpg":
                        contentValues.put("mime_type", "image/jpeg");
                        break;
                    case "png":
                        contentValues.put("mime_type", "image/png");
                        break;
                    default:
                        contentValues.put("mime_type", "video/mp4");
                        break;
                }
                // date_added is stored in seconds, hence the division by 1000; datetaken below is
                // in milliseconds.
                contentValues.put("date_added", Long.valueOf(System.currentTimeMillis() / 1000));
                uri = contentResolver.insert(isVideo ? MediaStore.Video.Media.getContentUri("external_primary")
                        : MediaStore.Images.Media.getContentUri("external_primary"), contentValues);
                file = null;
            } else {
                File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File cameraDir = new File(externalStoragePublicDirectory.getAbsolutePath() + "/Camera");
                if (!cameraDir.exists()) {
                    cameraDir.mkdir();
                }
                file = new File(cameraDir, name + "." + extension);
                contentValues.put("title", name);
                contentValues.put("_display_name", name);
                if (isVideo) {
                    contentValues.put("mime_type", "video/mp4");
                } else if (StringUtils.isEqual(extension, "jpg")) {
                    contentValues.put("mime_type", "image/jpeg");
                } else {
                    contentValues.put("mime_type", "image/png");
                }
                contentValues.put("date_added", Long.valueOf(System.currentTimeMillis() / 1000));
                contentValues.put("_data", file.getAbsolutePath());
                if (isVideo) {
                    uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                } else {
                    uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                }
            }
            if (sdkInt >= 29) {
                contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                contentValues.put("is_pending", 1);
            }
            // The source is streamed into the new item in 8192-byte chunks until read returns -1
            // at end of file.
            ParcelFileDescriptor openFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(openFileDescriptor.getFileDescriptor());
            FileInputStream fileInputStream = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            fileOutputStream.close();
            fileInputStream.close();
            openFileDescriptor.close();
            // contentValues is cleared first, so the update sends only is_pending 0. Before API 29
            // the method falls through to the scan broadcast instead.
            if (Build.VERSION.SDK_INT >= 29) {
                contentValues.clear();
                contentValues.put("is_pending", 0);
                context.getContentResolver().update(uri, contentValues, null, null);
                return true;
            }
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /**
     * The extension comes from the source path; for example, clip.mp4 gives mp4, which then picks
     * the MIME type and the collection.
     */
    public static boolean saveToGallery(String src, Context context) {
        return saveToGallery(src, context, FileNameUtils.getExtension(src));
    }

    private static boolean saveToGallery(String src, Context context, String type) {
        return insertIntoMediaStore(context, src, type);
    }

    /**
     * The save always uses extension png, whatever the source format. The share dialog opens on
     * the main thread only after a successful save.
     */
    public static boolean savePicture(String url, Context context) {
        boolean saved = saveMedia(url, context, "png");
        if (saved) {
            MainHandler.getInstance().postOnMain(() -> {
                showShareDialog(context, url);
            });
        }
        return saved;
    }

    public static boolean saveVideo(String url, Context context) {
        return saveMedia(url, context, "mp4");
    }

    /**
     * Same as savePicture but with mp4; the video dialog below loads no banner.
     */
    public static boolean saveVideoAndPrompt(String url, Context context) {
        boolean saved = saveVideo(url, context);
        if (saved) {
            MainHandler.getInstance().postOnMain(() -> {
                showVideoShareDialog(context, url);
            });
        }
        return saved;
    }

    private static void showVideoShareDialog(Context context, String url) {
        try {
            ShareVideoDialog dialog = new ShareVideoDialog(context);
            dialog.setCallback(new ShareVideoListener(dialog, context, url));
            dialog.showWithImage(url);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
