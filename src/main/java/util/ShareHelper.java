/*
 * Sends a local file to the system share sheet. share picks a MIME type from the file's kind or
 * extension, shareImage and shareVideo fix it, and all three end in send. send checks the file,
 * turns it into a URI through FileUtil and starts a chooser. handleExport first copies an exported
 * audio file into the audio folder.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import toast.ToastUtils;

import com.aldatro.video.utils.ScreenUtils;

/**
 * Shares a local file with the system share sheet, typed by its extension.
 */
public class ShareHelper {
    private static final String TAG = "ShareHelper";

    /**
     * The constructor is private, so callers go through this single instance.
     */
    public static final ShareHelper INSTANCE = new ShareHelper();

    private ShareHelper() {
    }

    public void share(Context context, String path) {
        String type;
        if (MediaFileUtils.isVideoFile(path)) {
            type = "video/*";
        } else if (MediaFileUtils.isImageFile(path)) {
            type = "image/*";
        } else if (path != null && path.matches("(?i).*\\.(mp3|m4a|aac|wav|flac|ogg|amr)$")) {
            type = "audio/*";
        } else {
            type = "*/*";
        }
        send(context, path, type);
    }

    public void shareImage(Context context, String path) {
        send(context, path, "image/*");
    }

    public void shareVideo(Context context, String path) {
        send(context, path, "video/*");
    }

    /** An exported audio file: kept in the audio folder and offered to share. */
    public void handleExport(Context context, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            ToastUtils.show("导出失败");
            return;
        }
        String name = new File(path).getName();
        // The copy is handed to the media scanner only when copyFile reports success; the share
        // below uses the original path either way.
        if (ScreenUtils.copyFile(MediaFileUtils.audioDir, name, path)) {
            MediaScanner.scanFile(MediaFileUtils.audioDir + "/" + name, "audio/*");
        }
        share(context, path);
    }

    private void send(Context context, String path, String type) {
        if (context == null || TextUtils.isEmpty(path) || !new File(path).exists()) {
            ToastUtils.show("文件不存在");
            return;
        }
        try {
            Uri uri = FileUtil.getUriFromFile(context, new File(path));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "分享");
            // Starting an activity from a context that is not an activity needs a new task, so
            // such callers get FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
