/*
 * Runs tool 17 on a generated 120x160 picture of a red box on white, taps the preview dialog's
 * btn_neg, and checks the single picture saved to the gallery. The box covers x 40 to 80 and y 40
 * to 120. So (60, 80) lies inside it and must stay opaque red, while the corner (5, 5) is
 * background and must be fully transparent.
 */
package com.aldatro.video.ui.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.widget.SplitPeopleDialog;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import backend.BackendServer;

/** Tool 17 cuts the person out of a picked picture and saves it as a PNG. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SegmentationResultListenerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // A fresh backend server for each test, stopped in tearDown.
        backend = ToolsHomeDriver.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
        ARouter.getInstance().destroy();
    }

    @Test
    public void cutOutPersonIsSavedAsTransparentPng() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 17);
        ToolsHomeDriver.pick(ToolsHomeDriver.person(tmp.getRoot()));
        // The cut-out runs in the background, so this polls for up to 20 seconds until the latest
        // dialog is a SplitPeopleDialog.
        ToolsHomeDriver.waitFor("cut-out preview", () -> ShadowDialog.getLatestDialog() instanceof SplitPeopleDialog, 20);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ToolsHomeDriver.assertLabelsRead(dialog.getWindow().getDecorView());
        // In this dialog, btn_neg is the button that leads to the saved picture waited for below.
        ToolsHomeDriver.click(dialog.findViewById(R.id.btn_neg));

        Bitmap png = ToolsHomeDriver.waitForSavedImage(main.getContentResolver());
        assertEquals(120, png.getWidth());
        // Alpha 0 at the corner shows the background was removed, not painted over.
        assertEquals(0, Color.alpha(png.getPixel(5, 5)));
        assertEquals(255, Color.alpha(png.getPixel(60, 80)));
        assertTrue("the person stays red", Color.red(png.getPixel(60, 80)) > 200 && Color.green(png.getPixel(60, 80)) < 50);
    }
}
