// Stand-in for the ByteDance/Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a plain ad
// service that lets the flows run (ads load, show and close; callbacks on the main looper).
// Every load succeeds with plain ads, delivered on the main looper.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Every load posts a success with fresh plain ads to the main looper, and the splash timeout is
 * ignored, so onError and onTimeout never fire here, unlike Pangle, whose loads go over the
 * network and can fail or time out.
 */
public class TTAdNative {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeout) {
        main.post(() -> listener.onSplashAdLoad(new TTSplashAd(context)));
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        main.post(() -> listener.onNativeExpressAdLoad(expressAds(slot)));
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        main.post(() -> listener.onNativeExpressAdLoad(expressAds(slot)));
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        main.post(() -> listener.onNativeExpressAdLoad(expressAds(slot)));
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        main.post(() -> {
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    private List<TTNativeExpressAd> expressAds(AdSlot slot) {
        List<TTNativeExpressAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.adCount; i++) {
            ads.add(new TTNativeExpressAd(context, slot.width, slot.height));
        }
        return ads;
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }
}
