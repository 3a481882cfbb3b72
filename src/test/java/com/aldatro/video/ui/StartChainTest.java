package com.aldatro.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.PolicyAgreementDialog;
import com.douchuangzuo.ttcreate.R;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import util.AdSdkInitializer;
import util.KeyboardUtils;

/** Launch through the splash screen to the main screen, first launch and later launches. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartChainTest {

    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    /** The store outlives a test's Application (as it outlives nothing in the app): start each test afresh. */
    @Before
    public void firstRun() {
        ConfigStore.getInstance().putBoolean("isAgree", false);
        ConfigStore.getInstance().putBoolean("isNoFirstOpen", false);
        ConfigStore.getInstance().remove("enableAds");
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    /** A new process: the ad SDK is not started yet (its state lives as long as the process). */
    private static void newProcess() throws Exception {
        Field initialized = AdSdkInitializer.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Field manager = TTAdSdk.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    private Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return intent;
    }

    /**
     * A later start in a new process: an earlier start's main screen stored the backend's answer to its version check
     * (ads on, for an unpaid user), and the splash ad is due.
     */
    private static ActivityController<SplashActivity> laterLaunch() throws Exception {
        ToolsHomeDriver.openMain();
        ToolsHomeDriver.waitFor("the backend's answer: ads on", () -> ConfigStore.getInstance().getBoolean("enableAds"), 10);
        newProcess();
        ConfigStore.getInstance().putLong("isSplashOutOfTime", 0);
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    private String nextScreen() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchAsksConsentThenOpensMain() throws Exception {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PolicyAgreementDialog);
        assertTrue(dialog.isShowing());
        assertNull(nextScreen());

        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_agree));

        assertEquals(MainV3Activity.class.getName(), nextScreen());
        assertTrue(ConfigStore.getInstance().getBoolean("isAgree"));
        assertTrue(ConfigStore.getInstance().getBoolean("isNoFirstOpen"));
        // Umeng's init finds its asms library (else it logs this and toasts it at every start).
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").stream().noneMatch(l -> l.msg.contains("SDK 初始化失败")));
        // A phone grants only what the manifest declares: the network, and each permission the tools ask for (storage is
        // declared up to Android 12 only, so a phone on 15 leaves it out).
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.REQUEST_INSTALL_PACKAGES)));
    }

    @Test
    public void disagreeingLeavesTheAppWithoutMain() {
        launch();
        ToolsHomeDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_disagree));

        assertNull(nextScreen());
        assertFalse(ConfigStore.getInstance().getBoolean("isAgree"));
    }

    @Test
    public void laterLaunchGoesStraightToMain() {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        ConfigStore.getInstance().putBoolean("isNoFirstOpen", true);

        launch();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainV3Activity.class.getName(), nextScreen());
    }

    @Test
    public void laterLaunchInANewProcessShowsTheSplashAdThenMain() throws Exception {
        SplashActivity splash = laterLaunch().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, splash.<FrameLayout>findViewById(R.id.mSplashContainer).getChildCount());
        assertNull(nextScreen());
        assertFalse(KeyboardUtils.isExpired("isSplashOutOfTime"));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(MainV3Activity.class.getName(), nextScreen());
    }

    @Test
    public void splashAdStaysWhenTheUserComesBack() throws Exception {
        ActivityController<SplashActivity> controller = laterLaunch();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        FrameLayout container = controller.get().findViewById(R.id.mSplashContainer);
        View ad = container.getChildAt(0);

        // The user taps the ad, its page opens over the splash, and comes back.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertSame(ad, container.getChildAt(0));
        assertEquals(1, container.getChildCount());
    }
}
