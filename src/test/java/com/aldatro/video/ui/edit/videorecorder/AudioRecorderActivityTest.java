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

import audiojobs.Screens;
import com.aldatro.video.widget.ShareVideoDialog;

/** A2: the voice recorder, opened from its history screen's route (HomeFragment 11, dormant): record a clip, export. */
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
    public void recordedClipIsKeptOnTheTimelineAndExported() {
        Activity history = Screens.open("/ui/func/VideoRecorderHistoryActivity");
        history.findViewById(R.id.btn_add).performClick();
        Activity recorder = Screens.next();
        assertTrue(recorder instanceof AudioRecorderActivity);
        Screens.waitFor(() -> false, 3);

        recorder.findViewById(R.id.btn_output).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("您还没有录音音频", ShadowToast.getTextOfLatestToast());

        recorder.findViewById(R.id.tv_record_text).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        recorder.findViewById(R.id.tv_record_text).performClick();
        Screens.waitFor(() -> false, 2);

        recorder.findViewById(R.id.btn_output).performClick();
        Screens.waitFor(() -> false, 1);
        PopupWindow formats = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(formats.isShowing());
        formats.getContentView().findViewById(R.id.m4a).performClick();
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareVideoDialog
                && ShadowDialog.getLatestDialog().isShowing(), 60));
    }
}
