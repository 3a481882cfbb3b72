/*
 * Applies a named image effect to an image URL and reports a local file path through
 * EffectCallback. Results are cached in app preferences under a hash of the URL and effect. The
 * "face" effect runs local segmentation and saves the foreground as a PNG. Any other effect loads
 * the bitmap with Glide, compresses it and uploads it. It then submits the uploaded URL for the
 * effect. The server answers with either a file URL, which is downloaded, or inline Base64 image
 * data, which is decoded to a PNG.
 */
package app.editor2;

import request.RequestParams;

import app.network.CachingResponseListener;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.ImageEffectsEffectsBean;

import request.ResponseListener;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import hms.ImageSegmenter;

import app.file.FileUtil;
import app.network2.ImageCompressor;
import download.DownloadManager;
import files.FileNameUtils;
import log.Logger;
import media.MediaFileUtils;
import upload.ImageUploader;
import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util2.StringUtils;

import java.io.File;

public class ImageEffectProcessor {
    private static final String TAG = "ImageEffectProcessor";

    /**
     * The activity drives effect submission, Glide's load lifecycle, toasts and the cache
     * directory.
     */
    private final JFTBaseActivity activity;

    public ImageEffectProcessor(JFTBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The url here is the uploaded image's remote path; cacheKey and callback are carried through
     * to whichever result branch runs.
     */
    private void requestEffectData(String effect, String url, String cacheKey, EffectCallback callback) {
        activity.activityHelper.submitEffect(effect, url, new RequestParams(false, false, new CachingResponseListener<ImageEffectsEffectsBean>() {

            private static void notifySuccess(EffectCallback callback, String newPath) {
                if (callback != null) {
                    callback.success(newPath);
                }
            }

            // This runs on the shared executor: it decodes the Base64 payload to a bitmap and
            // writes it as a randomly named PNG in the temp download dir, and only the success
            // notification is posted to the main thread.
            private static void decodeAndSave(ImageEffectsEffectsBean bean, EffectCallback callback) {
                String dataStr = bean.data.data;
                byte[] bytes = Base64.decode(dataStr, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                String ta = FileUtil.getTmpDownloadDir();
                String name = FileUtil.generateRandomPngName();
                String filepath = FileUtil.joinPaths(ta, name);
                FileUtil.saveBitmapAsPng(bitmap, filepath);

                MainHandler.getInstance()
                        .postOnMain(() -> {
                                    notifySuccess(callback, filepath);
                                }
                        );
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The superclass handler runs first; the callback then receives the Volley
                // message.
                super.onErrorResponse(error);
                if (callback != null) {
                    callback.error(error.getMessage());
                }
                Logger.logError(TAG, url + " ：" + error.getMessage());
            }

            @Override
            public void onResponse(ImageEffectsEffectsBean bean, String responseText, ResponseListener<ImageEffectsEffectsBean> responseListener) {
                super.onResponse(bean, responseText, responseListener);
                try {
                    // A result URL wins over inline data; if neither is present, the callback gets
                    // a fixed error message.
                    if (!TextUtils.isEmpty(bean.data.url)) {
                        // The extension comes from the submitted url, not the result URL, so an
                        // upload ending in .png makes the downloaded result end in .png.
                        String fileExt = FileNameUtils.getExtension(url);
                        downloadFile(bean.data.url, fileExt, cacheKey, callback);
                    } else if (!TextUtils.isEmpty(bean.data.data)) {
                        // Decoding and writing the file run off the response thread.
                        JFTBaseApplication.instance.getExecutor().execute(() -> {
                            decodeAndSave(bean, callback);
                        });
                    } else {
                        if (callback != null) {
                            // Any exception in this handler, including a null bean.data, is logged
                            // and forwarded below.
                            callback.error("数据获取失败");
                        }
                        Logger.logError(TAG, url + " ： 数据无法获取");
                    }
                } catch (Exception e) {
                    // Exceptions here are logged and reported to the callback as an error.
                    Logger.logException(TAG, e);
                    if (callback != null) {
                        callback.error(e.getMessage());
                    }
                }
            }
        }));
    }

    private void segmentFace(String url, String cacheKey, EffectCallback callback) {
        // The segmenter loads the url itself; whatever it yields, including an empty foreground,
        // is handed to saveForeground.
        ImageSegmenter.getInstance().loadImageAndSegment(activity, url, segmentation -> {
            saveForeground(callback, cacheKey, segmentation);
        });
    }

    private void downloadImage(String effect, String url, boolean faceSeg, String cacheKey, EffectCallback callback) {
        // Glide's request is scoped to the activity; the bitmap it delivers is processed on the
        // executor.
        Glide.with(activity)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {

                    private void noFaceDetected(EffectCallback callback) {
                        activity.showToast("未检测到人脸");
                        if (callback != null) {
                            callback.error("未检测到人脸");
                        }
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        JFTBaseApplication.instance.getExecutor().execute(() -> {
                            processBitmap(faceSeg, resource, callback, url, effect, cacheKey);
                        });
                    }

                    private void processBitmap(boolean faceSeg, Bitmap resource, EffectCallback callback, String url, String effect, String cacheKey) {
                        if (faceSeg) {
                            // With faceSeg set, a bitmap that KeyboardUtils rejects stops the
                            // chain, and a toast plus an error are sent on the main thread.
                            if (!KeyboardUtils.isBitmapUsable(resource)) {
                                MainHandler.getInstance().postOnMain(() -> noFaceDetected(callback));
                                return;
                            }
                        }

                        try {
                            // The compressed copy is named by the hash of the source URL, so
                            // repeated runs on one URL reuse the same file name under cache/img.
                            final String pic = MediaFileUtils.getCachePath(activity) + "/img/" + HashUtils.hash(url) + ".png";
                            boolean ok = ImageCompressor.compressImage(
                                    url,
                                    200,
                                    pic
                            );
                            // If compression fails, the original url is uploaded instead, so the
                            // chain continues either way.
                            if (ok) {
                                uploadFile(effect, pic, cacheKey, callback);
                            } else {
                                uploadFile(effect, url, cacheKey, callback);
                            }
                        } catch (Exception e) {
                            Logger.logException(TAG, e);
                            if (callback != null) {
                                callback.error(e.getMessage());
                            }
                        }
                    }
                });
    }


    private void downloadFile(String url, String fileExt, String cacheKey, EffectCallback callback) {
        // The file downloads into the temp directory under a generated name; progress is ignored.
        DownloadManager.downloadAutoName(url, FileUtil.getTmpDownloadDir(), new DownloadManager.DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                if (callback != null) {
                    // When the downloaded name lacks the expected extension, the file is copied to
                    // the same base name with fileExt and the original is deleted. The new path is
                    // then reported and cached. Both branches cache the path only when a callback
                    // is present.
                    if (!FileNameUtils.hasExtension(filePath, fileExt)) {
                        String newFilePath = new File(filePath).getParent() + File.separator + FileNameUtils.getBaseName(filePath) + "." + fileExt;
                        FileUtil.copyFile(filePath, newFilePath);
                        FileUtil.deleteFile(filePath);
                        callback.success(newFilePath);
                        JFTBaseApplication.instance.getPrefs().put(cacheKey, newFilePath);
                    } else {
                        callback.success(filePath);
                        JFTBaseApplication.instance.getPrefs().put(cacheKey, filePath);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.error("下载图片失败！");
                }
            }

            @Override
            public void onProgress(float progress) {
            }
        });
    }

    /**
     * Writes the segmented foreground to a random PNG in the temp dir and confirms the file exists
     * before caching its path and reporting success; a missing foreground or file yields an error.
     */
    private static void saveForeground(EffectCallback callback, String cacheKey, MLImageSegmentation segmentation) {
        // When there is no foreground, an error is reported.
        if (segmentation.foreground != null) {
            String ta = FileUtil.getTmpDownloadDir();
            String name = FileUtil.generateRandomPngName();
            String filepath = FileUtil.joinPaths(ta, name);
            FileUtil.saveBitmapAsPng(segmentation.foreground, filepath);
            boolean exists = new File(filepath).exists();
            if (exists) {
                if (callback != null) {
                    JFTBaseApplication.instance.getPrefs().put(cacheKey, filepath);
                    callback.success(filepath);
                }
            } else {
                if (callback != null) {
                    callback.error("本地抠图失败");
                }
            }
        } else if (callback != null) {
            callback.error("本地抠图失败");
        }
    }

    private void uploadFile(String effect, String pic, String cacheKey, EffectCallback callback) {
        // Uploads go to the one-off directory; on success the remote path feeds requestEffectData,
        // continuing the chain.
        ImageUploader.getInstance().upload(
                activity, ImageUploader.UploadDir.once, pic, new ImageUploader.UploadCallback() {
                    @Override
                    public void onSuccess(String localPath, String resultPath) {
                        // 上传成功处理
                        // 发起请求
                        requestEffectData(effect, resultPath, cacheKey, callback);
                    }

                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onProgress(long progress, long total) {

                    }

                    @Override
                    public void onFailure() {
                        if (callback != null) {
                            callback.error("上传失败！");
                        }
                    }
                }
        );
    }


    public void applyEffect(String url, String effect, boolean faceSeg, EffectCallback callback) {
        // The key joins url and effect with a dash character before hashing, so "a.jpg" with
        // "blur" and "a.jpg" with "face" get separate cache entries.
        String key = url + "—" + effect;
        String cacheKey = HashUtils.hash(key);

        String string = JFTBaseApplication.instance.getPrefs().getString(cacheKey);
        // A cache hit returns the stored path without calling start(), provided the file still
        // exists.
        if (!StringUtils.isEmpty(string) && new File(string).exists()) {
            if (callback != null) {
                callback.success(string);
            }
            return;
        }
        // Only "face" uses local segmentation and ignores faceSeg; every other effect name takes
        // the download, upload and request chain.
        switch (effect) {
            case "face":
                if (callback != null) {
                    callback.start();
                }
                segmentFace(url, cacheKey, callback);
                break;
            default:
                if (callback != null) {
                    callback.start();
                }

                downloadImage(effect, url, faceSeg, cacheKey, callback);
                break;
        }
    }

    /**
     * start is called before any asynchronous work but not on a cache hit; after that, success
     * carries a local file path and error carries a message.
     */
    public interface EffectCallback {
        void start();

        void success(String newPath);

        void error(String msg);
    }
}
