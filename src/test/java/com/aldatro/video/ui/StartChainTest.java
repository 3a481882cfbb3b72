package com.aldatro.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.widget.PolicyAgreementDialog;
import com.douchuangzuo.ttcreate.R;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** S1: launch through the splash screen to the main screen, first launch and later launches. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartChainTest {

    /** The store outlives a test's Application (as it outlives nothing in the app): start each test afresh. */
    @Before
    public void firstRun() {
        ConfigStore.getInstance().putBoolean("isAgree", false);
        ConfigStore.getInstance().putBoolean("isNoFirstOpen", false);
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    private Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return intent;
    }

    private String nextScreen() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchAsksConsentThenOpensMain() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PolicyAgreementDialog);
        assertTrue(dialog.isShowing());
        assertNull(nextScreen());

        dialog.findViewById(R.id.tv_agree).performClick();

        assertEquals(MainV3Activity.class.getName(), nextScreen());
        assertTrue(ConfigStore.getInstance().getBoolean("isAgree"));
        assertTrue(ConfigStore.getInstance().getBoolean("isNoFirstOpen"));
    }

    @Test
    public void disagreeingLeavesTheAppWithoutMain() {
        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_disagree).performClick();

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
}
