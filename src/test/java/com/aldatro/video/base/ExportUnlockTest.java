package com.aldatro.video.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.img.SignActivity;
import com.aldatro.video.widget.ExitInputDialog;
import com.douchuangzuo.ttcreate.R;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import util.KeyboardUtils;
import util.UserSession;
import testsupport.FreshState;

/**
 * An unpaid user's export asks for a rewarded ad or VIP (ads on, as the backend stand-in answers the main screen's
 * version check; not the first export, timer run out); the ad closes and the export goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExportUnlockTest {

    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @Before
    public void unpaid() {
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        ConfigStore.getInstance().putBoolean("isNotFirstExport", true);
        ConfigStore.getInstance().putLong("isOutOfExportTime", 0L);
        ConfigStore.getInstance().putBoolean("has_login_to_new_page3", false);
        UserSession.getInstance().logout();
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
        ConfigStore.getInstance().putBoolean("enableAds", false);
    }

    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** From the launcher: the main screen, which stores the backend's ad switch from its answer, then the tools tab's 电子签名. */
    private SignActivity openSignTool() throws InterruptedException {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.waitFor("the backend's answer: ads on", () -> ConfigStore.getInstance().getBoolean("enableAds"), 10);
        ToolsHomeDriver.tapTool(main, 13);
        return ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
    }

    private static ExitInputDialog exportDialog(SignActivity sign) {
        ToolsHomeDriver.click(sign.findViewById(R.id.btn_output));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitInputDialog);
        assertEquals(sign.getString(R.string.ad_export), ((TextView) dialog.findViewById(R.id.tv_sure)).getText().toString());
        assertTrue(dialog.findViewById(R.id.up_vip).isShown());
        ToolsHomeDriver.assertLabelsRead(dialog.getWindow().getDecorView());
        return (ExitInputDialog) dialog;
    }

    @Test
    public void signatureExportGoesOnAfterTheRewardAdCloses() throws InterruptedException {
        SignActivity sign = openSignTool();

        // No ad loaded yet: the export goes on and the ad loads for the next time.
        ToolsHomeDriver.click(exportDialog(sign).findViewById(R.id.tv_sure));
        settle();
        assertFalse(KeyboardUtils.isExpired("isOutOfExportTime"));

        // The wait runs out: the loaded ad is shown, closes, and the export goes on.
        ConfigStore.getInstance().putLong("isOutOfExportTime", 0L);
        ExitInputDialog dialog = exportDialog(sign);
        dialog.setContent("mysign");
        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_sure));
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(KeyboardUtils.isExpired("isOutOfExportTime"));
    }

    @Test
    public void vipButtonOnTheExportDialogAsksASignedOutUserToLogIn() throws InterruptedException {
        SignActivity sign = openSignTool();
        ToolsHomeDriver.click(exportDialog(sign).findViewById(R.id.up_vip));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.aldatro.video.ui.other.UserAgreementActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("tag_to_recharge", false));
        assertTrue(KeyboardUtils.isExpired("isOutOfExportTime"));
    }
}
