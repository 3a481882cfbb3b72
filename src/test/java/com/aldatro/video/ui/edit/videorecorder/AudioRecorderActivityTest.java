package com.aldatro.video.ui.edit.videorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.PopupWindow;

import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.ShareVideoDialog;

/** A2: the voice recorder, through its history screen (tool 11 on the 首页 tab): record a clip, export. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioRecorderActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void recordedClipIsKeptOnTheTimelineAndExported() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 11);
        Activity history = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        history.findViewById(R.id.btn_add).performClick();
        Activity recorder = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        assertTrue(recorder instanceof AudioRecorderActivity);
        ToolsHomeDriver.letRun(3);

        recorder.findViewById(R.id.btn_output).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("您还没有录音音频", ShadowToast.getTextOfLatestToast());

        recorder.findViewById(R.id.tv_record_text).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        recorder.findViewById(R.id.tv_record_text).performClick();
        ToolsHomeDriver.letRun(2);

        recorder.findViewById(R.id.btn_output).performClick();
        ToolsHomeDriver.letRun(1);
        PopupWindow formats = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(formats.isShowing());
        formats.getContentView().findViewById(R.id.m4a).performClick();
        ToolsHomeDriver.waitFor("the share dialog of the exported audio", () -> ShadowDialog.getLatestDialog() instanceof ShareVideoDialog
                && ShadowDialog.getLatestDialog().isShowing(), 60);
    }
}
