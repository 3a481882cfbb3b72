// Stand-in for the ByteDance/Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a plain ad
// service that lets the flows run (ads load, show and close; callbacks on the main looper).
// The splash shows for three seconds after its listener is set, then times over.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TTSplashAd {
    private static final long SHOW_MS = 3000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final View view;

    TTSplashAd(Context context) {
        view = new PlainAdView(context);
    }

    public View getSplashView() {
        return view;
    }

    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_LANDING_PAGE;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        view.setOnClickListener(v -> listener.onAdClicked(v, getInteractionType()));
        main.post(() -> listener.onAdShow(view, getInteractionType()));
        main.postDelayed(listener::onAdTimeOver, SHOW_MS);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
