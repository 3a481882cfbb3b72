/*
 * Decides, on the first onResume, whether to show a splash ad, the policy agreement dialog, or go
 * straight to the main screen, and then routes there through navigateToMain. First opens, and
 * opens before the splash interval has expired, wait 2 s and go through handleAgreementAndAd;
 * later opens may initialise the ad SDK and request an ad. Ad errors, timeouts, skips and closes,
 * a 3 s timer and SDK init results all end in navigateToMain, whose redirect latch lets only the
 * first call act. Two nested classes carry the agreement dialog and SDK init callbacks back into
 * the activity.
 */
package com.aldatro.video.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.MainThread;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.ad.VipAdManager;
import com.aldatro.video.ui.ad.VipLabel;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.PolicyAgreementDialog;
import com.umeng.commonsdk.UMConfigure;

import com.alibaba.android.arouter.launcher.ARouter;

import log.Logger;

import util.AdSdkInitializer;
import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;
import util.UserSession;

/**
 * 启动页Activity，负责展示启动广告和初始化逻辑。
 */
@Route(path = "/ui/SplashActivity")
public class SplashActivity extends JFTBaseActivity {

    /**
     * When true, navigateToMain only finishes this activity instead of opening the main screen.
     */
    @Autowired(name = "isFront")
    public boolean front;
    /**
     * Set as soon as a non-null ad object arrives, after which onAdTimeout's 3 s fallback no
     * longer navigates.
     */
    private boolean adShown = false;
    @BindView(R.id.surfaceView)
    ImageView surfaceView;
    @BindView(R.id.mSplashContainer)
    FrameLayout mSplashContainer;
    @BindView(R.id.id_play_texture)
    FrameLayout idPlayTexture;
    private PolicyAgreementDialog agreementDialog;

    /**
     * 检查启动广告是否到时间。
     */
    private void checkSplashConditions() {
        // Runs on the first onResume only. Only the first navigateToMain call has any effect, so a repeat
        // run does not open the main screen twice.
        try {
            boolean isNoFirstOpen = getCacheManager().getBoolean("isNoFirstOpen");
            boolean isOutOfTime = KeyboardUtils.isExpired("isSplashOutOfTime");
            boolean enableAds = getCacheManager().getBoolean("enableAds");

            // Example: on a first open isNoFirstOpen is false, so the ad branch is skipped and the
            // agreement check runs 2 s later with the ad switch read here.
            if (!isNoFirstOpen || !isOutOfTime) {
                // 首次启动或未到广告时间
                MainHandler.getInstance().postOnMainDelayed(() -> handleAgreementAndAd(enableAds), 2000);
                return;
            }

            // 非首次启动，且时间到了
            if (ScreenUtils.isLargeScreen(this)) {
                MainHandler.getInstance().postOnMainDelayed(this::navigateToMain, 500);
            } else if (!enableAds || userManager.isVip()) {
                MainHandler.getInstance().postOnMainDelayed(this::navigateToMain, 500);
            } else {
                // 广告可用且时间到了，进行广告展示
                if (TTAdSdk.getAdManager() == null) {
                    // In this anonymous class, this::navigateAfterInit is its own method. On
                    // failure it goes to main after 500 ms. On success it makes the ad loader,
                    // requests the ad and stores the time.
                    AdSdkInitializer.init(this, new TTAdSdk.InitCallback() {
                        @Override public void fail(int i, String s) {
                            MainHandler.getInstance().postOnMainDelayed(this::navigateAfterInit, 500);
                        }
                        @Override public void success() {
                            initAdNative();
                            requestSplashAd();
                            getCacheManager().putLong("isSplashOutOfTime", System.currentTimeMillis());
                        }
                        private void navigateAfterInit() { navigateToMain(); }
                    });
                } else {
                    initAdNative();
                    requestSplashAd();
                    // The time is stored right after the request, under the key isExpired reads,
                    // whether or not the ad ends up showing.
                    getCacheManager().putLong("isSplashOutOfTime", System.currentTimeMillis());
                }
            }
        } catch (Exception ex) {
            Logger.error(tag, ex);
            MainHandler.getInstance().postOnMainDelayed(this::navigateToMain, 500);
        }
    }

    private void handleAgreementAndAd(boolean enableAds) {
        // Once the user has agreed, the same large-screen, ad-switch and VIP checks as in
        // checkSplashConditions apply, with VIP read from UserSession. Without agreement the
        // dialog is created once and reused on later calls.
        if (getCacheManager().getBoolean("isAgree")) {
            if (ScreenUtils.isLargeScreen(this)) {
                MainHandler.getInstance().postOnMainDelayed(this::navigateToMain, 500);
            } else if (!enableAds || UserSession.getInstance().isVip()) {
                MainHandler.getInstance().postOnMainDelayed(this::navigateToMain, 500);
            } else {
                if (TTAdSdk.getAdManager() == null) {
                    // AdInitCallback goes to main on success as well, so this path shows no ad.
                    AdSdkInitializer.init(this, new AdInitCallback(this));
                } else {
                    // initAdNative is not called here; if adNative is still null, requestSplashAd
                    // goes straight to main.
                    requestSplashAd();
                }
            }
        } else {
            if (agreementDialog == null) {
                agreementDialog = new PolicyAgreementDialog(this, R.style.WeslyDialog);
                agreementDialog.setListener(new AgreementListener(this));
            }
            agreementDialog.show();
        }
    }

    private void requestSplashAd() {
        // The slot is built before the null check and asks for 1080x1920 images under the app id
        // from UserSession.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(UserSession.getInstance().getAppId())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        if (adNative == null) {
            navigateToMain();
            return;
        }
        int time = 3000;
        // If no ad object has arrived within 3 s, onAdTimeout navigates; the same 3000 ms is also
        // passed to loadSplashAd.
        MainHandler.getInstance().postOnMainDelayed(() -> onAdTimeout(), time);
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @MainThread
            @Override
            public void onError(int i, String s) {
                android.util.Log.d(tag, String.valueOf(s));
                navigateToMain();
            }

            @MainThread
            @Override
            public void onTimeout() {
                navigateToMain();
            }

            @MainThread
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad returns without navigating and leaves adShown false, so the 3 s timer
                // still opens the main screen.
                if (ad == null) {
                    return;
                }
                adShown = true;
                View splashView = ad.getSplashView();
                // With the ad loaded, a view present and the activity alive, the view replaces the
                // container's children and the VIP overlay is shown; otherwise main opens at once,
                // and adShown is already true so the timer stays idle.
                if (splashView != null && mSplashContainer != null && !SplashActivity.this.isFinishing()) {
                    mSplashContainer.removeAllViews();
                    //把开屏广告view添加到容器中
                    mSplashContainer.addView(splashView);
                    VipAdManager.getInstance().show(SplashActivity.this, new VipLabel.Callback() {
                        @Override
                        public void onAdClicked() {
                            // Forwards a click on the overlay's ad area to the splash view.
                            if (splashView != null) {
                                splashView.performClick();
                            }
                        }

                        @Override
                        public void onVipClicked() {
                            showVipPurchase(null);
                        }

                        @Override
                        public void onJumpClicked() {

                        }

                        @Override
                        public void close() {
                            navigateToMain();
                        }
                    });
                } else {
                    navigateToMain();
                }
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {

                    }

                    @Override
                    public void onAdSkip() {
                        // Skip and time-over both end in navigateToMain; repeat calls have no
                        // effect because of the redirect latch.
                        navigateToMain();
                    }

                    @Override
                    public void onAdTimeOver() {
                        navigateToMain();
                    }
                });
                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean hasShow = false;

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!hasShow) {
                                hasShow = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {

                        }

                        @Override
                        public void onIdle() {
                        }
                    });
                }
            }
        }, time);

    }

    private void onAdTimeout() {
        if (adShown) {
            return;
        }
        navigateToMain();
    }


    /**
     * Latch for navigateToMain: set on the first call and never cleared, so every later call
     * returns at once.
     */
    private boolean redirect;

    private void navigateToMain() {
        if (redirect) {
            return;
        }
        redirect = true;
        // With front true the activity only finishes. Otherwise it records the policy grant, marks
        // isNoFirstOpen so later launches skip the first-open branch, initializes the SDKs, and
        // routes to MainV3Activity before finishing.
        if (front) {
            finish();
        } else {
            UMConfigure.submitPolicyGrantResult(this, true);
            getCacheManager().putBoolean("isNoFirstOpen", true);
            JFTBaseApplication.instance.initSdks();
            ARouter.getInstance().build("/ui/MainV3Activity").navigation();
            finish();
        }
    }

    @Override
    public void initLoading() {
        super.initLoading();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(true, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 非任务栈根且由桌面图标启动时直接结束
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                // Returning here skips setContentView and ButterKnife binding, so no views are
                // bound.
                return;
            }
        }
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        try {
            // Exceptions from the base onDestroy are logged instead of propagated.
            super.onDestroy();
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private boolean splashChecked;

    @Override
    protected void onResume() {
        super.onResume();
        if (!splashChecked) {
            splashChecked = true;
            checkSplashConditions();
        }
    }

    /**
     * Carries the agreement dialog's result back into the activity.
     */
    static final class AgreementListener implements PolicyAgreementDialog.PolicyListener {
        final SplashActivity splashActivity;

        AgreementListener(SplashActivity splashActivity) {
            this.splashActivity = splashActivity;
        }

        @Override
        public void onDisagree() {
            // Stores the refusal, then on a later pass of the main loop finishes the activity and
            // shows the disagree message.
            splashActivity.getCacheManager().putBoolean("isAgree", false);
            MainHandler.getInstance().postOnMain(this::exitApp);
        }

        @Override
        public void onAgree() {
            // Stores the agreement, dismisses the dialog and goes to main directly, with no ad on
            // this launch.
            this.splashActivity.getCacheManager().putBoolean("isAgree", true);
            splashActivity.agreementDialog.dismiss();
            splashActivity.navigateToMain();
        }

        private void exitApp() {
            this.splashActivity.finish();
            splashActivity.showToast(this.splashActivity.getResources().getString(R.string.disagree_des));
        }
    }

    static final class AdInitCallback implements TTAdSdk.InitCallback {
        final SplashActivity splashActivity;

        AdInitCallback(SplashActivity splashActivity) {
            this.splashActivity = splashActivity;
        }

        @Override
        public void fail(int i, String s) {
            // An init failure reaches main after 500 ms, while success goes there at once.
            MainHandler.getInstance().postOnMainDelayed(this::navigateAfterInit, 500);
        }

        private void navigateAfterInit() {
            splashActivity.navigateToMain();
        }

        @Override
        public void success() {
            splashActivity.navigateToMain();
        }
    }
}
