package request;

import com.android.volley.VolleyError;

/**
 * Receives a backend answer. RequestManager hands the parsed answer to onResult with its cache
 * key; the callers override the step they need under one of its names, and the steps they leave
 * pass it on, ending in onCacheResponse, which gives it to onResponse.
 */
public interface ResponseListener<T> {

    void onResponse(T response);

    void onErrorResponse(VolleyError error);

    default void onResult(T response, String key, ResponseListener<T> listener) {
        handleResponse(response, key, listener);
    }

    default void handleResponse(T response, String key, ResponseListener<T> listener) {
        onSuccess(response, key, listener);
    }

    default void onSuccess(T response, String key, ResponseListener<T> listener) {
        onResponse(response, key, listener);
    }

    default void onResponse(T response, String key, ResponseListener<T> listener) {
        onCacheHit(response, key, listener);
    }

    default void onCacheHit(T response, String key, ResponseListener<T> listener) {
        onCacheLoaded(response, key, listener);
    }

    default void onCacheLoaded(T response, String key, ResponseListener<T> listener) {
        onError(response, key, listener);
    }

    default void onError(T response, String key, ResponseListener<T> listener) {
        onCacheResponse(response, key, listener);
    }

    default void onCacheResponse(T response, String key, ResponseListener<T> listener) {
        listener.onResponse(response);
    }
}
