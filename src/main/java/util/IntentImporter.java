/*
 * Handles an ACTION_VIEW intent sent to an activity by routing on its MIME type: audio goes to the
 * media importer, zips with the draft file-name suffix are imported as drafts, and TrueType fonts
 * are copied into the app's private fonts directory. Before writing, both file copies check that
 * the target, built from the URI's file name, stays inside its destination directory. Content URIs
 * are read through the activity's ContentResolver; other URIs are first turned into a real
 * filesystem path. Draft import shows a loading state, runs the copy on a background thread, and
 * unzips into a fresh temporary folder before importing the template.
 */
package util;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.base.basetoolutilsmodule.ziputils.zip.IZip4jCallback;
import com.base.basetoolutilsmodule.ziputils.zip.ZipManager;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.RefreshLocalFontEvent;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.other.DevelopActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import app.file.FileUtil;
import org.greenrobot.eventbus.EventBus;
import log.Logger;
import media.MediaFileUtils;
import files.FileNameUtils;
import toast.ToastUtils;
import util2.StringUtils;

public class IntentImporter {
    /**
     * Runs on the background thread started by importDraftInBackground and copies the URI into the
     * temp download directory under the URI's own file name.
     */
    private static void importFromUri(final Uri uri, final JFTBaseActivity activity) {
        try {
            final String tmpFilePath = FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), FileNameUtils.getFileName(uri.getPath()));
            // A name such as "../x.zip" would resolve outside the temp directory, so the import
            // stops here and clears the loading state.
            if (!isInsideDir(FileUtil.getTmpDownloadDir(), tmpFilePath)) {
                activity.dismissLoadingDelayed();
                return;
            }
            final String scheme = uri.getScheme();
            // A content URI has no usable file path, so its bytes are streamed through the
            // ContentResolver; any other scheme is resolved to a real path and copied.
            if ("content".equalsIgnoreCase(scheme)) {
                ContentResolver cr = activity.getContentResolver();
                InputStream in = cr.openInputStream(uri);
                if (FileUtil.copyStream(in, new FileOutputStream(tmpFilePath))) {
                    unzipDraft(activity, tmpFilePath);
                } else {
                    // The copy failed, so there is nothing to unzip; this clears the loading state
                    // set in importDraftInBackground.
                    activity.dismissLoadingDelayed();
                }
            } else {
                String path = MediaFileUtils.getRealPath(activity, uri);
                if (!StringUtils.isEmpty(path)) {
                    FileUtil.copyFile(path, tmpFilePath);
                    unzipDraft(activity, tmpFilePath);
                } else {
                    activity.dismissLoadingDelayed();
                }
            }
        } catch (Exception e) {
            // Any exception, including an IOException from the path check or from opening the
            // stream, ends the import and clears the loading state.
            Logger.error("IntentResolver", e);
            activity.dismissLoadingDelayed();
        }
    }

    /**
     * Runs on the calling thread. After a successful copy it shows a toast and posts
     * RefreshLocalFontEvent so listeners reload local fonts.
     */
    private static void importFontFile(final JFTBaseActivity activity, Uri uri) {
        try {
            String dictPath = FileUtil.joinPaths(activity.getFilesDir().getAbsolutePath(), "fonts");
            String filePath = FileUtil.joinPaths(dictPath, FileNameUtils.getFileName(uri.getPath()));
            // The directory is created before the copy so that FileOutputStream can create the
            // file inside it.
            if (!new File(dictPath).exists()) {
                new File(dictPath).mkdirs();
            }
            // Same path-escape guard as for drafts, but here a rejected name is dropped silently,
            // with no message.
            if (!isInsideDir(dictPath, filePath)) {
                return;
            }
            final String scheme = uri.getScheme();
            if ("content".equalsIgnoreCase(scheme)) {
                ContentResolver cr = activity.getContentResolver();
                InputStream in = cr.openInputStream(uri);
                if (FileUtil.copyStream(in, new FileOutputStream(filePath))) {
                    ToastUtils.show("已导入字体");
                    EventBus.getDefault().post(new RefreshLocalFontEvent());
                }
            } else {
                String path = MediaFileUtils.getRealPath(activity, uri);
                if (!StringUtils.isEmpty(path)) {
                    FileUtil.copyFile(path, filePath);
                    EventBus.getDefault().post(new RefreshLocalFontEvent());
                    ToastUtils.show("已导入字体");
                }
            }
        } catch (Exception e) {
            Logger.error("IntentResolver", e);
        }
    }

    /**
     * Both paths are canonicalized, which resolves ".." and symlinks. The trailing separator stops
     * a sibling such as "/tmp/dl2/a" from matching the base "/tmp/dl". Example:
     * "/data/tmp/../x.zip" becomes "/data/x.zip", which fails the "/data/tmp/" prefix.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

    private static void importDraftInBackground(final JFTBaseActivity activity, final Uri uri) {
        // The loading state is posted on the caller's thread before the work moves to the
        // background; importFromUri or the unzip callback must dismiss it.
        activity.postLoadingState(TimelineEditHandler.LoadingType.Importing);
        MainHandler.getInstance().runInBackground(() -> importFromUri(uri, activity));
    }

    private static void unzipDraft(final JFTBaseActivity activity, final String file) {
        // A subdirectory named with the current time in milliseconds keeps files from separate
        // imports apart.
        final String des = FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), String.valueOf(System.currentTimeMillis()));
        new File(des).mkdirs();
        // The archive is opened with this fixed password.
        ZipManager.unzip(file, des, "~jianyingdrafts!", new IZip4jCallback() {
            @Override
            public void onFinish(boolean success) {
                // Runs whether or not extraction succeeded. It deletes the copied zip, and it
                // imports only if the folder holds at least one entry; listFiles returning null
                // ends the import silently.
                activity.dismissLoadingDelayed();
                FileUtil.deleteFile(file);
                File[] files = new File(des).listFiles();
                if (files != null && files.length > 0) {
                    // The extracted folder is removed only after the template import calls back.
                    DevelopActivity.importTemplateAsync(activity, des, () -> onDraftImported(activity, des));
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    private static void onDraftImported(final JFTBaseActivity activity, final String tempPath) {
        activity.showToast("导入草稿完成");
        // The extracted folder is deleted off the calling thread.
        MainHandler.getInstance().runInBackground(() -> deleteTempDir(tempPath));
    }

    private static void deleteTempDir(final String tempPath) {
        FileUtil.deleteFile(tempPath);
    }

    /**
     * Each branch calls setIntent(null), so a later call returns at the null check and the same
     * file is not imported twice.
     */
    public static void handleViewIntent(JFTBaseActivity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        if (Objects.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            final String type = intent.getType();
            if (type == null) {
                return;
            }
            if (type.startsWith("audio")) {
                activity.setIntent(null);
                Uri uri = intent.getData();
                if (uri != null) {
                    MediaFileUtils.importAudio(activity, uri);
                }
            }
            if (type.equals("application/zip")) {
                activity.setIntent(null);
                Uri uri = intent.getData();
                // Only zips whose file name ends in ".jy.zip" are imported; other zips are
                // ignored, though the intent is still cleared.
                if (uri != null && StringUtils.endsWith(FileNameUtils.getFileName(uri.getPath()), ".jy.zip")) {
                    importDraftInBackground(activity, uri);
                }
            }
            if (type.equalsIgnoreCase("font/ttf")) {
                activity.setIntent(null);
                Uri uri = intent.getData();
                if (uri != null) {
                    importFontFile(activity, uri);
                }
            }
        }
    }
}
