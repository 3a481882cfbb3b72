package upload;

import android.content.Context;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.network2.ApiConfig;
import interceptor.HeadersInterceptor;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Uploads a local file to the backend's file store ({@code upload} endpoint) and reports the URL
 * the file is served under. Callbacks run on the network thread.
 */
public class ImageUploader {

    private static final ImageUploader INSTANCE = new ImageUploader();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(new HeadersInterceptor())
            .build();

    public static ImageUploader getInstance() {
        return INSTANCE;
    }

    public void upload(Context context, String dir, String path, UploadCallback callback) {
        upload(path, dir, callback);
    }

    /**
     * @param dir folder of the store, e.g. {@link UploadDir#once}
     */
    public void upload(String path, String dir, UploadCallback callback) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            callback.onFailure();
            return;
        }
        RequestBody fileBody = new ProgressBody(RequestBody.create(file, MediaType.parse("application/octet-stream")), callback);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("dir", dir == null ? "" : dir)
                .addFormDataPart("file", file.getName(), fileBody)
                .build();
        Request request = new Request.Builder().url(ApiConfig.url("upload")).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                String url = null;
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        url = new JSONObject(r.body().string()).optString("url", null);
                    }
                } catch (Exception e) {
                    url = null;
                }
                if (url == null || url.isEmpty()) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(path, url);
                }
            }
        });
    }

    /** Folders of the file store. */
    public static final class UploadDir {
        public static final String once = "once";
        public static final String audioDir = "audio";
        public static final String draftsDir = "drafts";
    }

    /**
     * onSuccess gets the local path and the URL the backend serves the file under. Failure is
     * reported through onFailure; callers override it under one of its names.
     */
    public interface UploadCallback {
        void onSuccess(String localPath, String url);

        void onProgress(long sentBytes, long totalBytes);

        default void onFailure() {
            onError();
        }

        default void onError() {
            onFailed();
        }

        default void onFailed() {
            onUploadFailed();
        }

        default void onUploadFailed() {
        }
    }

    private static final class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final UploadCallback callback;

        ProgressBody(RequestBody body, UploadCallback callback) {
            this.body = body;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(@NonNull BufferedSink sink) throws IOException {
            long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long sent;

                @Override
                public void write(@NonNull Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    sent += byteCount;
                    callback.onProgress(sent, total);
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}
