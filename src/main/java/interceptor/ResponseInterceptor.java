package interceptor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Response;
import request.ResponseListener;

/**
 * Turns a failed HTTP status into a call failure, so the listener gets an error instead of a
 * parsed body. 406 passes: its body carries the backend's message (see RequestManager).
 */
public class ResponseInterceptor<T> implements Interceptor {
    private final Class<T> clazz;
    private final String key;
    private final boolean decrypt;
    private final ResponseListener<T> listener;

    public ResponseInterceptor(Class<T> clazz, String key, boolean decrypt, ResponseListener<T> listener) {
        this.clazz = clazz;
        this.key = key;
        this.decrypt = decrypt;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (!response.isSuccessful() && response.code() != HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + clazz.getSimpleName()
                    + (key == null ? "" : " " + key) + ": " + chain.request().url());
        }
        return response;
    }
}
