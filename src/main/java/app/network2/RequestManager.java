package app.network2;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import crypto.AesCipher;
import crypto.KeyUtils;
import crypto.ResponseDecryptor;
import interceptor.ContentTypeInterceptor;
import interceptor.HeadersInterceptor;
import interceptor.ResponseInterceptor;
import json.GsonProvider;
import request.ResponseListener;
import log.Logger;
import util.MainHandler;
import util2.StringUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class RequestManager {
    private static final String logTag = "";
    // responses arrive on OkHttp's threads, two at a time: the map is shared between them
    private Map<String, Call> calls = new ConcurrentHashMap<>();

    private RequestManager() {
    }

    private static final class InstanceHolder {
        static final RequestManager INSTANCE = new RequestManager();
    }

    public static RequestManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Builds a client with timeouts, interceptors and logging.
     */
    private <T> OkHttpClient buildClient(final Class<T> _class, final String _key, final boolean _decrypt, final ResponseListener<T> _listener) {

        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HeadersInterceptor())
                .addInterceptor(new ContentTypeInterceptor())
                .addInterceptor(new ResponseInterceptor<>(_class, _key, _decrypt, _listener))
                .addInterceptor(new HttpLoggingInterceptor(RequestManager::logDebug) // custom logger
                        .setLevel(HttpLoggingInterceptor.Level.HEADERS)) // log headers
                .build();
    }

    private static void logDebug(String message) {
        if (Logger.enabled) {
            Logger.debug(logTag, message);
        }
    }


    /**
     * The method will cancel all ongoing requests associated with this instance.
     * Use {@link #cancel(String)} to cancel a specific request.
     */
    public void cancelAll() {
        if (calls != null && calls.size() > 0) {
            for (Map.Entry<String, Call> entry : calls.entrySet()) {
                Call call = entry.getValue();
                if (call != null) {
                    call.cancel();
                }
            }
            calls.clear();
        }
    }

    /**
     * Cancels a specific request associated with the provided tag.
     *
     * @param _key The tag associated with the request to cancel.
     */
    public void cancel(String _key) {
        if (calls != null && calls.size() > 0) {
            Call call = calls.get(_key);
            if (call != null) {
                call.cancel();
            }
        }
    }

    private <T> Callback createCallback(final Class<T> _class, final String _key, final boolean _decrypt, final ResponseListener<T> _listener) {
        return new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException ex) {
                try {
                    // retry
                    if (shouldRetry(call, ex)) {
                        retryRequest(call.request(), _class, _key, _decrypt, _listener);
                    } else {
                        MainHandler.getInstance().postOnMain(() -> notifyIoError(_listener, ex));
                    }
                    Logger.info(logTag, ex.getMessage() + "" + call.request().url().uri().toString());
                    removeCall(call);
                } catch (Exception e) {
                    Logger.error(logTag, e);
                    MainHandler.getInstance().postOnMain(() -> notifyUnexpectedError(_listener, ex));
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response _response) {
                try {

                    removeCall(call);
                    if (_listener != null) {
                        ResponseBody body = _response.body();
                        if (body != null) {
                            String _string = body.string();
                            JSONObject json = new JSONObject(ResponseDecryptor.decrypt(_string));
                            String output = json.toString();
                            Logger.debug(logTag, output);
                            if (_response.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                                String desc = json.getString("desc");
                                if (StringUtils.hasText(desc)) {
                                    MainHandler.getInstance().postOnMain(() -> notifyApiError(_listener, desc));
                                    return;
                                }
                            }
                            T result = GsonProvider.getInstance().getGson().fromJson(output.trim(), _class);
                            MainHandler.getInstance().postOnMain(() -> notifySuccess(_listener, result, _class, _key));
                        }
                    }

                } catch (Exception e) {
                    Logger.error(logTag, e);
                    MainHandler.getInstance().postOnMain(() -> notifyException(_listener, e));
                }
            }

            private static void notifyIoError(ResponseListener _listener, IOException e) {
                if (_listener != null) {
                    _listener.onErrorResponse(new VolleyError(e));
                }
            }

            private static void notifyUnexpectedError(ResponseListener _listener, IOException e) {
                if (_listener != null) {
                    _listener.onErrorResponse(new VolleyError(e));
                }
            }

            private static void notifyApiError(ResponseListener _listener, String desc) {
                _listener.onErrorResponse(new ApiError(desc));
            }

            private static void notifySuccess(ResponseListener _listener, Object result, Class _class, String _key) {
                String className = _class.getSimpleName();
                String suffix = TextUtils.isEmpty(_key) ? "" : _key;
                _listener.onResult(result, className + suffix, _listener);
            }

            private static void notifyException(ResponseListener _listener, Exception e) {
                if (_listener != null) {
                    _listener.onErrorResponse(new VolleyError(e));
                }
            }

        };
    }

    /**
     * Builds and enqueues an HTTP GET request.
     */
    public <T> Call get(final String _url,
                        final Class<T> _class, final String _key, final boolean _decrypt, final ResponseListener<T> _listener) {
        OkHttpClient finalClient = buildClient(_class, _key, _decrypt, _listener);
        okhttp3.Request request =
                new okhttp3.Request.Builder()
                        .url(_url)
                        .build();
        Call _call = finalClient.newCall(request);
        _call.enqueue(createCallback(_class, _key, _decrypt, _listener));
        return _call;
    }

    public <T> Call post(final String _url, final Map<String, String> _params,
                         final Class<T> _class, final boolean _decrypt, final String _key, final ResponseListener<T> _listener) throws Throwable {
        // Build client
        OkHttpClient finalClient = buildClient(_class, _key, _decrypt, _listener);
        // Build JSON body
        MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
        // Encrypt if requested
        String bodyString = TextUtils.isEmpty(_params.get("data")) ? "" : _params.get("data");
        if (_decrypt) {
            byte[] string = _params.get("data").getBytes(StandardCharsets.UTF_8);
            byte[] key = KeyUtils.toBytes(""
                    .substring(518));
            bodyString = new String(AesCipher.encrypt(string, KeyUtils.toKey(key)), "UTF-8");
        }
        RequestBody requestBody = RequestBody.create(bodyString, jsonMediaType);
        okhttp3.Request request =
                new okhttp3.Request.Builder()
                        .url(_url)
                        .post(requestBody)
                        .build();
        Call _call = finalClient.newCall(request);
        _call.enqueue(createCallback(_class, _key, _decrypt, _listener));
        return _call;
    }


    /**
     * Executes an HTTP request based on the specified method, URL, parameters, callback, and other options.
     *
     * @param _method   The HTTP method (  GET,   POST).
     * @param _url      The URL of the request.
     * @param params   The parameters for the request (used for POST requests).
     * @param _listener The listener to receive the response.
     * @param _decrypt  Indicates whether the request data is encrypted.
     * @param key       Optional key associated with the request.
     */
    public <T>  void request(final int _method, final String _url, final Map<String, String> params,
                                 final Class<T> _class, final boolean _decrypt, final String key,
                                 final ResponseListener<T> _listener) {
        Call _call = null;
        try {
            switch (_method) {
                case Request.Method.POST -> _call = post(_url, params, _class, _decrypt, key, _listener);
                case Request.Method.GET -> _call = get(_url, _class, key, _decrypt, _listener);
            }

            if (_call != null) calls.put(TextUtils.isEmpty(key) ? _url : key, _call);
        } catch (Throwable ex) {
            Logger.error(logTag, ex);
            if (_listener != null) {
                MainHandler.getInstance().postOnMain(() -> _listener.onErrorResponse(new VolleyError(ex)));
            }
        }
    }

    /**
     * Removes the specified HTTP call from the internal map of active calls.
     *
     * @param call The call to be removed from the map.
     */
    public void removeCall(Call call) {
        for (Map.Entry<String, Call> entry : calls.entrySet()) {
            Call c = entry.getValue();
            if (c == call) {
                calls.remove(entry.getKey());
                break;
            }
        }
    }


    /**
     * Check if a request should be retried based on the exception type.
     * Retries when the failure is a timeout/DNS/socket issue and the target URL string
     * does NOT contain the configured base URL.
     */
    private boolean shouldRetry(@NonNull Call call, @NonNull IOException ex) {
        boolean isTransient =
                ex instanceof SocketTimeoutException
                        || ex instanceof ConnectTimeoutException
                        || ex instanceof UnknownHostException
                        || ex instanceof UnknownServiceException
                        || ex instanceof SocketException;

        if (!isTransient) return false; // not a network error

        return !call.request()
                .url()
                .uri()
                .toString()
                .contains(ApiConfig.getBaseUrl());
    }

    /**
     * Retry by switching to the configured base host while keeping path/query intact.
     */
    public <T> void retryRequest(okhttp3.Request request, final Class<T> _class,
                             final String _key, final boolean _decrypt, final ResponseListener<T> _listener) throws Exception {
        // If it still fails, do NOT retry again; just notify through the normal callback
        okhttp3.Request.Builder builder = request.newBuilder();
        HttpUrl httpUrl = request.url();
        // Replace scheme, host and port (keep path, query, fragment)
        URL base = new URL(ApiConfig.getBaseUrl());
        HttpUrl replaced =
                httpUrl.newBuilder()
                        .scheme(base.getProtocol())
                        .host(base.getHost())
                        .port(base.getPort() != -1 ? base.getPort() : base.getDefaultPort())
                        .build();

        buildClient(_class, _key, _decrypt, _listener)
                .newCall(builder.url(replaced).build())
                .enqueue(createCallback(_class, _key, _decrypt, _listener));
    }

}
