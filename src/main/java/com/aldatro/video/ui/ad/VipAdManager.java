/*
 * Shows a VIP label on top of an activity half a second after a request, if the user session
 * allows it. Callers take the single shared instance from getInstance and call show, which posts
 * the work on the calling thread's looper. The label goes into the activity's android.R.id.content
 * frame, centred horizontally at the top, and passes its taps to the caller's callback.
 */
package com.aldatro.video.ui.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import util.UserSession;

public class VipAdManager {

    private static VipAdManager instance = null;

    /**
     * Names of ad activities, filled once when the class loads.
     */
    private static List<String> activityNames = new ArrayList<>();
    static {
        activityNames.add("PortraitADActivity");
        activityNames.add("RewardvideoPortraitADActivity");
        activityNames.add("RewardvideoLandscapeADActivity");
        activityNames.add("TTRdEpVdActivity");
        activityNames.add("TTRdVkActivity");
        activityNames.add("TTRewardExpressVideoActivity");
        activityNames.add("TTRewardVideoActivity");
        activityNames.add("XMRewardVideoActivity");
        activityNames.add("KsRewardVideoActivity");
        activityNames.add("KSRewardLandScapeVideoActivity");
    }

    private VipAdManager() {

    }

    /**
     * Locks only while no instance exists and checks again inside the lock, so two threads that
     * both pass the first check still build just one.
     */
    public static VipAdManager getInstance() {
        if (instance == null) {
            synchronized (VipAdManager.class) {
                if (instance == null) {
                    instance = new VipAdManager();
                }
            }
        }
        return instance;
    }

    private VipLabel vipLabel;

    private void addVipLabel(Activity activity, VipLabel.Callback callback) {
        if (activity == null) {
            return;
        }
        // Looper.myLooper() is the caller's looper, so show must run on a thread that has one; the
        // delayed label is then added on that same thread.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }
                // Either flag is enough to show the label; VipLabel then hides the button whose
                // flag is off.
                if (UserSession.getInstance().hasDoubleConfirm() || UserSession.getInstance().isVipRemoveAdsShown()) {
                    FrameLayout layout = (FrameLayout) activity.findViewById(android.R.id.content);
                    // The label is not kept here; each call adds another one.
                    VipLabel vipLabel = new VipLabel(activity, callback);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    layout.addView(vipLabel, lp);
                }
            }
        }, 500);

    }

    public void show(Activity activity, VipLabel.Callback callback) {
        addVipLabel(activity, callback);
    }
}
