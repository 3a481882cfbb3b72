// Stand-in for the ByteDance/Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a plain ad
// service that lets the flows run (ads load, show and close; callbacks on the main looper).
// showRewardVideoAd plays the plain ad through: shown, completed, reward granted, closed.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TTRewardVideoAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardAdInteractionListener listener;

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String scenesName) {
        RewardAdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        main.post(l::onAdShow);
        main.post(l::onVideoComplete);
        main.post(() -> l.onRewardArrived(true, 0, new Bundle()));
        main.post(() -> l.onRewardVerify(true, 1, "reward", 0, ""));
        main.post(l::onAdClose);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }
}
