/*
 * Rewrites each outgoing request so it asks for a JSON answer and, when it carries a body, labels
 * that body as UTF-8 JSON, then passes it down the chain.
 */
package interceptor;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Marks request bodies as JSON and asks for JSON back.
 */
public class ContentTypeInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder().header("Accept", "application/json");
        // Requests without a body, such as plain GETs, get only the Accept header.
        if (chain.request().body() != null) {
            builder.header("Content-Type", "application/json; charset=utf-8");
        }
        return chain.proceed(builder.build());
    }
}
