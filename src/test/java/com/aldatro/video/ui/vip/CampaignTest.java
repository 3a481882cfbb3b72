package com.aldatro.video.ui.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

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
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import testsupport.FreshState;

/** S19: the campaign page (opened by route with activity_name, as the home hub's gift banner does): join with a photo, or opt out. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CampaignTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + server.start(0) + "/");
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        ConfigStore.getInstance().putBoolean("activity_joined_20221112", false);
        ConfigStore.getInstance().putBoolean("activity_closed_20221112", false);
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
        server.stop();
    }

    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static VipActivity open() {
        ARouter.getInstance().build("/ui/home/VipActivity").withString("activity_name", "Photo of the month").navigation();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(VipActivity.class, intent).setup().get();
    }

    @Test
    public void joiningUploadsThePickedPhotoAndThanks() throws Exception {
        VipActivity page = open();
        assertEquals("Photo of the month", ((TextView) page.findViewById(R.id.activity_title)).getText().toString());

        page.findViewById(R.id.bt_join).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        File photo = new File(page.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(photo.getAbsolutePath());
        media.setCompressPath(photo.getAbsolutePath());
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        settle();

        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals("谢谢参与", ((TextView) thanks.findViewById(R.id.tv_title)).getText().toString());
        thanks.findViewById(R.id.tv_sure).performClick();
        assertTrue(ConfigStore.getInstance().getBoolean("activity_joined_20221112"));
    }

    @Test
    public void optingOutIsRemembered() {
        VipActivity page = open();
        page.findViewById(R.id.tv_right).performClick();
        assertTrue(page.isFinishing());
        assertTrue(ConfigStore.getInstance().getBoolean("activity_closed_20221112"));
    }
}
