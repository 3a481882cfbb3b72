package app.network;

import android.text.TextUtils;

import app.model.ApiResponse;
import app.network2.ApiError;
import executor.BackgroundExecutor;

import request.ResponseListener;

import com.android.volley.VolleyError;

import log.Logger;

import config.ConfigStore;

/**
 * 用来为重复的后台API返回数据提供支持的response listener
 */
public abstract class CachingResponseListener<T> implements ResponseListener<T> {
    /**
     * No-op so that subclasses only override the callbacks they need.
     */
    @Override
    public void onResponse(T response) {
        // stub function in order to allow for override
    }

    private static void logMessage(final String message) {
        Logger.d(message);
    }

    public void showMessage(final String message) {
        // Null or empty messages are dropped before anything is queued on the dispatcher.
        if(TextUtils.isEmpty(message))
            return;
        BackgroundExecutor.getInstance().execute(() -> logMessage(message));
    }

    @Override
    public void onCacheResponse(T cachedResponse, String url, ResponseListener<T> forwardingResponseListener) {
        // The listener is called before setCache(true), so code inside onResponse sees the
        // response before this method flags it as cached.
        forwardingResponseListener.onResponse(cachedResponse);
        if(cachedResponse instanceof ApiResponse) {
            ApiResponse response = (ApiResponse) cachedResponse;
            response.setCache(true);
            ConfigStore.getInstance().putObject(url, response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only ApiError messages are logged; any other VolleyError is ignored here.
        if(error instanceof ApiError) {
            ApiError apiError = (ApiError) error;
            showMessage(apiError.getMessage());
        }
    }


}
