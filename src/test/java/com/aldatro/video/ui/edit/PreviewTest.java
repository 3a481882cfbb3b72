/*
 * Checks that the editor's full-screen preview starts where the editor's playhead is, and keeps
 * playing from there. The test opens a 2 s video, moves the playhead to 0.5 s and taps the preview
 * button. It then builds the started PreviewActivity from that intent. It reads the position of
 * its progress bar, taps play, closes the preview and checks the result code.
 */
package com.aldatro.video.ui.edit;

import static com.aldatro.video.ui.same.SameTemplateTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;
import com.widget.BubbleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The editor's full-screen preview button opens the composition at the editor's time; its play button plays on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreviewTest extends EditorTestBase {

    @Test
    public void previewPlaysFromTheEditorsTime() throws Exception {
        VEditorActivity editor = openEditor(makeVideo("a.mp4", 2));
        // The playhead at 0.5 s of 2 s, where a swipe of the timeline leaves it.
        dragTimelineTo(editor, 500_000L);
        ToolsHomeDriver.click(editor.ivPreview);
        Intent[] open = new Intent[1];
        // The one-slot array lets the lambda store the polled intent. getNextStartedActivity
        // removes the intent it returns, so the value has to be kept at the moment it is read.
        ToolsHomeDriver.waitFor("the preview opened", () -> (open[0] = shadowOf(editor).getNextStartedActivity()) != null, 30);
        assertEquals(PreviewActivity.class.getName(), open[0].getComponent().getClassName());
        PreviewActivity preview = open(PreviewActivity.class, open[0]);

        BubbleSeekBar progress = preview.findViewById(R.id.bubbleSeekBar);
        // 0.5 s of 2 s is 25 on the bar's 0–100 scale, allowed within 1.
        waitFor(() -> Math.abs(progress.getProgressFloat() - 25f) < 1f);
        ToolsHomeDriver.click(preview.findViewById(R.id.iv_play));
        // Passing 26 shows that playback moved forward from 25 rather than restarting at 0.
        waitFor(() -> progress.getProgressFloat() > 26f);
        assertTrue(progress.getProgressFloat() <= 100f);

        ToolsHomeDriver.click(preview.findViewById(R.id.iv_close));
        assertTrue(preview.isFinishing());
        // The close button must finish with the literal result code 10085.
        assertEquals(10085, shadowOf(preview).getResultCode());
    }
}
