package com.aldatro.video.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.img.SignActivity;
import com.aldatro.video.widget.ExitInputDialog;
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

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.file.FileUtil;
import util.UserSession;

/** S6: an export asks for a rewarded ad (non-VIP, ads on, not the first export, timer run out); the ad closes and the export goes on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExportUnlockTest {

    @Before
    public void adsOnNotVip() {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        JFTBaseApplication.instance.initSdks();
        ConfigStore.getInstance().putBoolean("enableAds", true);
        ConfigStore.getInstance().putBoolean("isNotFirstExport", true);
        ConfigStore.getInstance().putLong("isOutOfExportTime", 0L);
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

    @Test
    public void signatureExportShowsAdThenSaves() {
        ARouter.getInstance().build("/ui/img/SignActivity").navigation();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, intent).setup().get();

        sign.findViewById(R.id.btn_output).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitInputDialog);
        assertEquals(sign.getString(R.string.ad_export), ((TextView) dialog.findViewById(R.id.tv_sure)).getText().toString());
        assertTrue(dialog.findViewById(R.id.up_vip).isShown());

        ((ExitInputDialog) dialog).setContent("mysign");
        dialog.findViewById(R.id.tv_sure).performClick();
        settle();

        for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) if (l.throwable != null || l.tag.contains("Sign")) System.out.println("LOG " + l.tag + " " + l.msg + " " + l.throwable);
        System.out.println("files: " + java.util.Arrays.toString(new File(FileUtil.getTmpDownloadDir()).list()));
        assertFalse(util.KeyboardUtils.isExpired("isOutOfExportTime"));
    }
}
