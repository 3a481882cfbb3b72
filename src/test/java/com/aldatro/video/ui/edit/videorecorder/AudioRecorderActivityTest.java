/*
 * A Robolectric test that grants the microphone permission, then walks from home tool 11 through
 * the history screen's add button into the recorder. It checks the top bar's icons and the script
 * box's contrast, and that exporting with nothing recorded only shows a toast. It records one clip
 * by tapping record twice, two seconds apart, and checks where the clip sits on the timeline. It
 * deletes the clip, restores it with undo, and exports it as m4a until the share dialog shows. The
 * helper clips collects the waveform views that are shown, and every timeline assertion counts
 * through it.
 */
package com.aldatro.video.ui.edit.videorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.aldatro.video.ui.edit.videorecorder.widget.AudioRecorderItemWaveformView;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.ShareVideoDialog;

/** The voice recorder, through its history screen (tool 11 on the 首页 tab): record a clip, delete and undo it, export. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioRecorderActivityTest {

    @Before
    public void setUp() {
        // The shadow application reports this permission as granted to any check the recorder
        // makes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Clears the router so the next test starts with a fresh instance.
        ARouter.getInstance().destroy();
    }

    @Test
    public void recordedClipIsKeptOnTheTimelineAndExported() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 11);
        Activity history = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(history.getWindow().getDecorView());
        ToolsHomeDriver.click(history.findViewById(R.id.btn_add));
        Activity recorder = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        assertTrue(recorder instanceof AudioRecorderActivity);
        // Lets the recorder settle before its labels are read.
        ToolsHomeDriver.letRun(3);
        ToolsHomeDriver.assertLabelsRead(recorder.getWindow().getDecorView());
        // The top bar's buttons show 关闭, 撤销, 重做 (greyed while disabled), and the script box reads over the black preview.
        int[][] words = {{R.id.iv_close, R.drawable.icon_close}, {R.id.iv_recallPre, R.drawable.ic_act_undo_state}, {R.id.iv_recallNext, R.drawable.ic_act_redo_state}};
        for (int[] word : words) {
            ImageView button = recorder.findViewById(word[0]);
            assertTrue(button.isShown() && button.getDrawable() != null);
            // Comparing the resource a drawable was created from checks the icon itself, whatever
            // state it is in.
            assertEquals(word[1], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        TextView script = recorder.findViewById(R.id.et_content);
        // 4.5 is the WCAG contrast ratio for normal text; both the typed text and the hint must
        // meet it against black.
        assertTrue(ColorUtils.calculateContrast(script.getCurrentTextColor(), Color.BLACK) >= 4.5
                && ColorUtils.calculateContrast(script.getCurrentHintTextColor(), Color.BLACK) >= 4.5);

        ToolsHomeDriver.click(recorder.findViewById(R.id.btn_output));
        // Advancing the main looper lets the toast be posted before its text is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("您还没有录音音频", ShadowToast.getTextOfLatestToast());

        ToolsHomeDriver.click(recorder.findViewById(R.id.tv_record_text));
        // Two seconds of main-looper time pass between the start tap and the stop tap, which gives
        // the clip its length.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ToolsHomeDriver.click(recorder.findViewById(R.id.tv_record_text));
        ToolsHomeDriver.letRun(2);

        // Delete the clip from its action row, then the enabled undo button brings it back.
        View timeline = recorder.findViewById(R.id.mTimeLineEditorLayout);
        // Exactly one clip proves the two taps made a single recording.
        assertEquals(1, clips(timeline).size());
        // The clip, recorded from 0 s, starts where the ruler puts 0 s: half a screen into the scrolled strip.
        int[] clipAt = new int[2], stripAt = new int[2];
        clips(timeline).get(0).getLocationOnScreen(clipAt);
        ((ViewGroup) timeline).getChildAt(0).getLocationOnScreen(stripAt);
        // The strip's left plus half the timeline's width must equal the clip's left; for example,
        // a strip at -200 on a timeline 1080 wide puts the clip at 340.
        assertEquals(stripAt[0] + timeline.getWidth() / 2, clipAt[0]);
        ToolsHomeDriver.click(clips(timeline).get(0));
        RecyclerView actions = recorder.findViewById(R.id.rv_items);
        ToolsHomeDriver.assertLabelsRead(actions);
        // Position 2 of the action row must be the delete action, and its holder must already be
        // laid out.
        ToolsHomeDriver.click(actions.findViewHolderForAdapterPosition(2).itemView);
        ToolsHomeDriver.letRun(1);
        assertEquals(0, clips(timeline).size());
        View undo = recorder.findViewById(R.id.iv_recallPre);
        assertTrue("undo enabled after the delete", undo.isEnabled());
        ToolsHomeDriver.click(undo);
        ToolsHomeDriver.letRun(1);
        assertEquals("the clip is back", 1, clips(timeline).size());

        ToolsHomeDriver.click(recorder.findViewById(R.id.btn_output));
        ToolsHomeDriver.letRun(1);
        // The format chooser is taken as the latest popup window the application opened.
        PopupWindow formats = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(formats.isShowing());
        ToolsHomeDriver.click(formats.getContentView().findViewById(R.id.m4a));
        // The condition holds only when the newest dialog is the share dialog and it is showing.
        ToolsHomeDriver.waitFor("the share dialog of the exported audio", () -> ShadowDialog.getLatestDialog() instanceof ShareVideoDialog
                && ShadowDialog.getLatestDialog().isShowing(), 60);
    }

    /** The recorded clips the timeline shows. */
    private static List<View> clips(View view) {
        // Searches depth-first and keeps the views in tree order.
        List<View> found = new ArrayList<>();
        // isShown also needs every ancestor to be visible, so clips inside a hidden container are
        // left out.
        if (view instanceof AudioRecorderItemWaveformView && view.isShown()) found.add(view);
        // A waveform view that is itself a ViewGroup still has its children searched.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(clips(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
