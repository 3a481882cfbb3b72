// Stand-in for the ByteDance/Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a plain ad
// service that lets the flows run (ads load, show and close; callbacks on the main looper).
// render() reports success with the plain ad view; an interaction ad shows in a dialog for three
// seconds, then is dismissed.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Wraps one plain ad view: render always reports success, then a show, to the listener set before
 * it; setVideoAdListener, setCanInterruptVideoPlay and setSlideIntervalTime ignore their arguments
 * here, whereas Pangle's express ad acts on them.
 */
public class TTNativeExpressAd {
    private static final long INTERACTION_SHOW_MS = 3000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final View view;
    private final int width;
    private final int height;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;

    TTNativeExpressAd(Context context, int width, int height) {
        this.view = new PlainAdView(context);
        this.width = width;
        this.height = height;
        // A long press reports a dislike of the first reason at once, where Pangle opens its
        // dislike dialog and reports only what the user picks.
        view.setOnLongClickListener(v -> {
            if (dislikeCallback != null) {
                dislikeCallback.onShow();
                dislikeCallback.onSelected(0, "不感兴趣", false);
            }
            return true;
        });
    }

    public View getExpressAdView() {
        return view;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
        view.setOnClickListener(v -> listener.onAdClicked(v, TTAdConstant.INTERACTION_TYPE_LANDING_PAGE));
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    public void setVideoAdListener(ExpressVideoAdListener listener) {
    }

    public void setCanInterruptVideoPlay(boolean canInterrupt) {
    }

    public void setSlideIntervalTime(int intervalMs) {
    }

    public void render() {
        main.post(() -> {
            if (listener != null) {
                listener.onRenderSuccess(view, width, height);
                listener.onAdShow(view, TTAdConstant.INTERACTION_TYPE_LANDING_PAGE);
            }
        });
    }

    public void showInteractionExpressAd(Activity activity) {
        if (view.getParent() != null) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> {
            if (listener instanceof AdInteractionListener) {
                ((AdInteractionListener) listener).onAdDismiss();
            }
        });
        dialog.show();
        main.postDelayed(() -> {
            if (dialog.isShowing() && !activity.isFinishing()) {
                dialog.dismiss();
            }
        }, INTERACTION_SHOW_MS);
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    public interface ExpressVideoAdListener {
        void onVideoLoad();

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay();

        void onVideoAdPaused();

        void onVideoAdContinuePlay();

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete();

        void onClickRetry();
    }
}
