/*
 * Cuts an object out of a user-picked image and returns the result as a local file path. pickImage
 * checks the free-use limit, creates the shared progress dialog and opens a single-image picker.
 * matteImage uploads the chosen file, and extractObject submits the uploaded URL as an
 * "object_extract" effect. A result URL is downloaded and copied into a media directory by
 * uploadImage and saveResult. Inline base64 data is instead decoded to a PNG in the temp download
 * directory. The private steps use progressDialog, so they only work after pickImage has assigned
 * it, and UI work is always posted back to the main thread.
 */
package app.editor2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.ImageEffectsEffectsBean;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.LoadingDialog;

import download.DownloadManager;

import app.file.FileUtil;

import java.io.File;
import java.util.List;

import log.Logger;

import media.MediaFileUtils;

import files.FileNameUtils;

import request.ResponseListener;

import request.RequestParams;

import upload.ImageUploader;

import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;
import util.MediaScanner;
import util.UserSession;

/**
 * 万物抠图
 */
public class ObjectMatting {
    private final String TAG = ObjectMatting.class.getSimpleName();
    /**
     * Assigned in pickImage and dismissed on the success and failure branches of the later steps.
     */
    private LoadingDialog progressDialog;
    private JFTBaseActivity activity;

    public ObjectMatting(JFTBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Takes the URL returned by the upload step. The work happens in handleResponse, and
     * onResponse is left empty.
     */
    private void extractObject(String imageUrl, ResultCallback callback) {
        activity.activityHelper.submitEffect("object_extract", imageUrl, new RequestParams(false, false, new ResponseListener() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void handleResponse(Object response, String ori, ResponseListener listener) {
                try {
                    if (response instanceof ImageEffectsEffectsBean) {
                        ImageEffectsEffectsBean bean = (ImageEffectsEffectsBean) response;
                        // Only code "0" counts as success. Any other code shows the server's desc,
                        // closes the dialog and stops.
                        if (!"0".equals(bean.code)) {
                            activity.showToast(bean.desc + "");
                            progressDialog.dismiss();
                            return;
                        }
                        // A result URL takes priority over inline base64 data in bean.data.data.
                        if (!TextUtils.isEmpty(bean.data.url)) {
                            uploadImage(bean.data.url, callback);
                        } else if (!TextUtils.isEmpty(bean.data.data)) {
                            // Decoding and file writing run on the application executor so they
                            // stay off the main thread. Each outcome is posted back through
                            // MainHandler because toasts, the dialog and the callback are UI work.
                            JFTBaseApplication.instance.getExecutor().execute(() -> {
                                byte[] bytes = Base64.decode(bean.data.data, Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                // The name comes from hashing the current time in milliseconds, so
                                // repeated extractions get separate files in the temp download
                                // directory.
                                String fileName = "extract_img_" + HashUtils.hash("" + System.currentTimeMillis()) + ".png";
                                // saveBitmap reports success as a boolean. False leads to the
                                // failure toast instead of a result.
                                if (ScreenUtils.saveBitmap(activity, bitmap, FileUtil.getTmpDownloadDir(), fileName)) {
                                    MainHandler.getInstance().postOnMain(() -> {
                                        MediaSaver.saveMedia(FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), fileName), activity, "png");
                                        deliverResult(callback, fileName);
                                    });
                                } else {
                                    MainHandler.getInstance().postOnMain(() -> {
                                        activity.showToast("抠图失败，请稍后重试");
                                        progressDialog.dismiss();
                                    });
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }

            // Rebuilds the full path from the same temp directory and file name used when saving,
            // so the caller gets the file that was just written.
            private void deliverResult(ResultCallback callback, String fileName) {
                if (callback != null) {
                    progressDialog.dismiss();
                    callback.onResult(FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), fileName));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showToast("抠图失败，请稍后重试");
                progressDialog.dismiss();
            }
        }));
    }

    /**
     * Downloads the remote result into the movie download directory under an automatic name, then
     * passes the local file to saveResult.
     */
    private void uploadImage(String url, ResultCallback callback) {
        DownloadManager.downloadAutoName(url, FileUtil.getMovieDownloadDir(), new DownloadManager.DownloadCallbackAdapter() {

            @Override
            public void onFailure() {
                if (activity != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(String tempFile) {
                if (activity != null) {
                    progressDialog.dismiss();
                }
                saveResult(tempFile, callback);
            }

            @Override
            public void onProgress(float progress) {

            }
        });
    }

    /**
     * The file key from the downloaded path names the copy. The copy runs in the background, and
     * scanning, saving and the callback run on the main thread.
     */
    private void saveResult(String url, ResultCallback callback) {
        String key = FileUtil.getFileKey(url);
        MainHandler.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The suffix is ".mp4" only when the path has a non-empty extension that
                    // FileUtil does not treat as an image. For example, "x.mov" gives ".mp4",
                    // while "x.jpg" or a path with no extension gives ".png".
                    String suffix = !TextUtils.isEmpty(FileNameUtils.getExtension(url)) && !FileUtil.isImageFile(url) ? ".mp4" : ".png";
                    File dest = new File(MediaFileUtils.getCameraDir() + "/" + key + suffix);
                    // The camera directory is tried first. If that copy fails, the same name is
                    // copied into MediaFileUtils.videoDir, and the result of that second copy is
                    // not checked.
                    boolean state = ScreenUtils.copyFile(MediaFileUtils.getCameraDir(), key + suffix, url);
                    if (!state) {
                        ScreenUtils.copyFile(MediaFileUtils.videoDir, key + suffix, url);
                    }
                    // copied reflects only the first copy, and it decides which of the two paths
                    // is scanned and reported.
                    boolean copied = state;
                    String finalSuffix = suffix;
                    MainHandler.getInstance().postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Videos are only passed to MediaScanner. Images are also handed
                                // to MediaSaver.
                                if (".mp4".equals(finalSuffix)) {
                                    if (!copied) {
                                        MediaScanner.scanFile(MediaFileUtils.videoDir + "/" + key + ".mp4", "video/mp4");
                                    } else {
                                        MediaScanner.scanFile(dest.getAbsolutePath(), "video/mp4");
                                    }
                                } else {
                                    if (!copied) {
                                        MediaScanner.scanFile(MediaFileUtils.videoDir + "/" + key + ".png", "image/png");
                                        MediaSaver.saveMedia(MediaFileUtils.videoDir + "/" + key + ".png", activity, "png");
                                    } else {
                                        MediaScanner.scanFile(dest.getAbsolutePath(), "image/png");
                                        MediaSaver.saveMedia(dest.getAbsolutePath(), activity, "png");
                                    }
                                }
                                progressDialog.dismiss();
                                if (callback != null) {
                                    // With key "abc" and suffix ".png", a failed first copy
                                    // reports videoDir + "/abc.png". A successful one reports the
                                    // camera-directory path.
                                    callback.onResult(copied ? dest.getAbsolutePath() : MediaFileUtils.videoDir + "/" + key + finalSuffix);
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * Shows the waiting message before uploading. The upload's public URL is handed to
     * extractObject.
     */
    private void matteImage(String imagePath, ResultCallback callback) {
        progressDialog.showMessage("抠图处理中，请稍等");
        ImageUploader.getInstance().upload(activity, ImageUploader.UploadDir.once, imagePath, new ImageUploader.UploadCallback() {
            @Override
            public void onSuccess(String key, String url) {
                extractObject(url, callback);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onFailure() {
                activity.showToast("抠图失败，请稍后重试");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Entry point. When KeyboardUtils.isLimitReached reports the "tag_matting_times" limit with 2
     * and the user is not VIP, it shows a toast and the VIP purchase screen and returns before any
     * dialog or picker.
     */
    public void pickImage(ResultCallback callback) {
        if (KeyboardUtils.isLimitReached("tag_matting_times", 2L) && !UserSession.getInstance().isVip()) {
            activity.showToast("免费次数，已用完");
            activity.showVipPurchase("万物抠图");
            return;
        }
        // A new dialog is created on every pick, before the picker opens, so every later callback
        // finds it assigned.
        progressDialog = new LoadingDialog(activity);
        ScreenUtils.openImagePickerWithPermission(activity, 1, true, true, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                try {
                    // Only the first picked item is used. An empty result throws, and the
                    // exception is only logged.
                    LocalMedia media = result.get(0);
                    String realPath = media.getRealPath();
                    matteImage(realPath, callback);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Receives the absolute local path of the cut-out result.
     */
    public interface ResultCallback {
        void onResult(String path);
    }
}
