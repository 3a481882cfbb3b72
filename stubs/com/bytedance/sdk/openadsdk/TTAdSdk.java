// Stand-in for the ByteDance/Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a plain ad
// service that lets the flows run (ads load, show and close; callbacks on the main looper).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {
    private static TTAdManager manager;
    private static Context appContext;

    public static void init(Context context, TTAdConfig config) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        manager = new TTAdManager();
    }

    /** Success is reported on the main looper once init has run. */
    public static void start(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appContext == null) {
                callback.fail(4000, "TTAdSdk.init was not called");
                return;
            }
            callback.success();
        });
    }

    /** Null until init has run. */
    public static TTAdManager getAdManager() {
        return manager;
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }
}
