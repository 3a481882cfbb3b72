/*
 * Holds the backend base URL and per-request credentials as static state, and runs two flows
 * through a screen's request method. reload fetches the export parameters with a GET and stores
 * them in both cachedConfig and the user session. segmentVideoBody uploads a local video and posts
 * its uploaded URL as a JSON "data" form field to the segmentation endpoint. saveResult then
 * checks the answer and downloads the result file to outputPath. Every ending of that chain
 * reports once through the ApiCallback.
 */
package app.network2;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.aldatro.video.model.ImageDoBean;
import com.aldatro.video.model.ParamsSettingBean;
import com.base.basemodule.activity.BaseAbstractActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import download.DownloadManager;
import request.RequestParams;
import request.ResponseListener;
import upload.ImageUploader;
import util.UserSession;

/**
 * Backend settings: the base URL (Java system property {@code app.baseUrl}, else
 * {@link #DEFAULT_BASE_URL}), the signed-in user's token and id sent with each request, the export
 * parameters the backend hands out, and the backend's video body segmentation.
 */
public class ApiConfig {

    /**
     * Used when the app.baseUrl system property is unset; it already ends with a slash, so
     * getBaseUrl returns it unchanged.
     */
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    /**
     * volatile so a write on one thread is seen by request code on another; both start empty.
     */
    public static volatile String token = "";
    public static volatile String userId = "";

    /** Export parameters last loaded from the backend; null until loaded. */
    public static ParamsSettingBean cachedConfig;

    public static String getBaseUrl() {
        String url = System.getProperty("app.baseUrl", DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Plain concatenation: the path should have no leading slash, or the URL gets a double slash.
     */
    public static String url(String path) {
        return getBaseUrl() + path;
    }

    /**
     * Loads the export parameters again and hands them to the user session.
     */
    public static void reload(Application application, BaseAbstractActivity activity) {
        // Sends an empty parameter map. On error, cachedConfig keeps its previous value and the
        // activity's own handler reports the failure.
        activity.request(Request.Method.GET, url("config/params"), new HashMap<>(), ParamsSettingBean.class,
                new RequestParams(false, false, "params", new ResponseListener<ParamsSettingBean>() {
                    @Override
                    public void onResponse(ParamsSettingBean response) {
                        // Both fields get the same parsed object.
                        cachedConfig = response;
                        UserSession.getInstance().setParams(response);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        activity.onErrorResponse(error);
                    }
                }));
    }


    /**
     * The progress dialog opened here is closed later in the upload-failure branch or in
     * saveResult.
     */
    public void segmentVideoBody(BaseAbstractActivity activity, String videoPath, String outputPath, ApiCallback callback) {
        activity.showProgressDialog();
        // Only the uploaded remote URL reaches the backend, never the local path.
        ImageUploader.getInstance().upload(videoPath, ImageUploader.UploadDir.once, new ImageUploader.UploadCallback() {
            @Override
            public void onSuccess(String localPath, String url) {
                Map<String, String> params = new HashMap<>();
                Map<String, String> body = new HashMap<>();
                body.put("type", "video_body_segment");
                body.put("url", url);
                // The body travels as one JSON string in the form field "data", the same format
                // MaterialVideoPresenter.post builds.
                params.put("data", new JSONObject(body).toString());
                activity.request(Request.Method.POST, url("ai/videoSegment"), params, ImageDoBean.class,
                        new RequestParams(false, false, new ResponseListener<ImageDoBean>() {
                            @Override
                            public void onResponse(ImageDoBean response) {
                                saveResult(activity, response, outputPath, callback);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The activity reports the error first; then the callback gets the
                                // Volley message, which may be null.
                                activity.onErrorResponse(error);
                                callback.onError(error.getMessage());
                            }
                        }));
            }

            @Override
            public void onProgress(long done, long total) {
            }

            @Override
            public void onFailure() {
                activity.dismissProgressDialog();
                activity.showToast("上传失败");
                callback.onError("upload failed");
            }
        });
    }

    /**
     * Accepts only code "0" together with a non-empty data.imageUrl. A null response, any other
     * code, or a missing URL takes the error branch. The toast and the callback get the response's
     * desc there, or null if there is no response.
     */
    private static void saveResult(BaseAbstractActivity activity, ImageDoBean response,
                                   String outputPath, ApiCallback callback) {
        String resultUrl = response == null || response.data == null ? null : response.data.imageUrl;
        if (!"0".equals(response == null ? null : response.code) || resultUrl == null || resultUrl.isEmpty()) {
            activity.dismissProgressDialog();
            String message = response == null ? null : response.desc;
            activity.showToast(message);
            callback.onError(message);
            return;
        }
        // Splits outputPath into a directory and a file name, which are the two arguments the
        // downloader takes.
        File out = new File(outputPath);
        DownloadManager.downloadNoUnzip(resultUrl, out.getParent(), out.getName(), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onFailure() {
                activity.dismissProgressDialog();
                activity.showToast("下载失败");
                callback.onError("download failed");
            }

            @Override
            public void onSuccess(String path) {
                activity.dismissProgressDialog();
                // Passes on the path reported by the downloader, not outputPath itself.
                callback.onSuccess(path);
            }

            @Override
            public void onProgress(float percent) {
            }
        });
    }

    /**
     * Receives exactly one of the two calls per segmentVideoBody run, either a file path or an
     * error message.
     */
    public interface ApiCallback {
        void onSuccess(String path);

        void onError(String message);
    }

    /**
     * Adds no methods to ApiCallback.
     */
    public interface DownloadCallback extends ApiCallback {
    }

    public interface ResultCallback extends ApiCallback {
    }
}
