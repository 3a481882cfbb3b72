/*
 * Adds the signed-in user's token and id, read from the static ApiConfig fields when each request
 * is made, plus a fixed platform header, then forwards the rebuilt request.
 */
package interceptor;

import androidx.annotation.NonNull;

import java.io.IOException;

import app.network2.ApiConfig;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the signed-in user's token and id with every backend request.
 */
public class HeadersInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // header() replaces any earlier value, and a null token or id is sent as an empty string,
        // so all three headers are always present.
        Request request = chain.request().newBuilder()
                .header("token", ApiConfig.token == null ? "" : ApiConfig.token)
                .header("userId", ApiConfig.userId == null ? "" : ApiConfig.userId)
                .header("platform", "android")
                .build();
        return chain.proceed(request);
    }
}
