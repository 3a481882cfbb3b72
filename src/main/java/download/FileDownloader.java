/*
 * Downloads a URL into a file through one shared OkHttp client and hands results back on the main
 * thread via MainHandler. download creates a Request, whose setters add headers, a tag (the URL
 * unless setTag changes it) and a progress listener. start enqueues the call and records it under
 * its tag in the shared calls map. OkHttp's callback thread writes the body to disk, then finish
 * removes the map entry and posts completion or a DownloadError. cancel and cancelAll find calls
 * through the same map.
 */
package download;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import util.MainHandler;

/**
 * Downloads a URL into a file over OkHttp. Calls are keyed by a tag so they can be cancelled;
 * progress and the outcome are posted to the main thread. A cancelled call reports nothing.
 */
public class FileDownloader {

    /**
     * One client serves every download, so all calls share its connection pool and timeouts: 30 s
     * to connect and 60 s between reads.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Calls in flight, by tag. The map is concurrent because start and cancel run on the caller's
     * thread while finish runs on OkHttp's callback threads.
     */
    private static final Map<String, Call> calls = new ConcurrentHashMap<>();

    public static Request download(String url, String dirPath, String fileName) {
        return new Request(url, dirPath, fileName);
    }

    public static void cancel(String tag) {
        // The entry is removed before the call is cancelled, so the listener hears nothing: finish
        // sees isCanceled and returns before posting.
        Call call = calls.remove(tag);
        if (call != null) {
            call.cancel();
        }
    }

    public static void cancelAll() {
        // ConcurrentHashMap's key view lets cancel remove entries while this loop walks it.
        for (String tag : calls.keySet()) {
            cancel(tag);
        }
    }

    public interface OnProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    public interface OnDownloadListener {
        void onDownloadComplete();

        void onError(DownloadError error);
    }

    public static class DownloadError {
        private final String message;

        DownloadError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class Request {
        private final String url;
        private final File file;
        private final okhttp3.Request.Builder builder;
        private String tag;
        private OnProgressListener progressListener;

        Request(String url, String dirPath, String fileName) {
            this.url = url;
            this.file = new File(dirPath, fileName);
            this.builder = new okhttp3.Request.Builder().url(url);
            // Two downloads of the same URL share this default tag unless setTag separates them.
            this.tag = url;
        }

        public Request setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Request setHeader(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public Request build() {
            return this;
        }

        public Request setOnProgressListener(OnProgressListener listener) {
            this.progressListener = listener;
            return this;
        }

        public void start(OnDownloadListener listener) {
            Call call = client.newCall(builder.build());
            // put replaces any call already under this tag, so cancel(tag) reaches only the newest
            // one.
            calls.put(tag, call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    finish(call, listener, e.getMessage());
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    String error = null;
                    // try-with-resources closes the response and its body on every path, including
                    // a failed save.
                    try (Response r = response) {
                        if (!r.isSuccessful()) {
                            // For example "HTTP 404 " followed by the URL. The file is never
                            // opened on this path.
                            error = "HTTP " + r.code() + " " + url;
                        } else {
                            save(r.body());
                        }
                    } catch (IOException e) {
                        error = e.getMessage();
                        // A failed read or write can leave a partial file, so it is deleted before
                        // the error is reported.
                        file.delete();
                    }
                    finish(call, listener, error);
                }
            });
        }

        private void save(ResponseBody body) throws IOException {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // contentLength is -1 when the server sends no length, and progress is then never
            // posted.
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = body.byteStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (progressListener != null && total > 0) {
                        // The lambda needs an effectively final copy, so each posted callback
                        // carries the count at the moment it was posted.
                        long current = done;
                        MainHandler.getInstance().postOnMain(() -> progressListener.onProgress(current, total));
                    }
                }
            }
        }

        private void finish(Call call, OnDownloadListener listener, String error) {
            // The two-argument remove drops the entry only while it still maps to this call, so a
            // newer call started under the same tag stays cancellable.
            calls.remove(tag, call);
            if (call.isCanceled()) {
                return;
            }
            if (error == null) {
                MainHandler.getInstance().postOnMain(listener::onDownloadComplete);
            } else {
                MainHandler.getInstance().postOnMain(() -> listener.onError(new DownloadError(error)));
            }
        }
    }
}
