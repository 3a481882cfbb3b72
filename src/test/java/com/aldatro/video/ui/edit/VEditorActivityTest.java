package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsStreamingContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import util.TimeFormatUtils;

/** The free video editor, opened from the drafts page's "create" button with picked media. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VEditorActivityTest extends EditorTestBase {

    @Test
    public void createFromDraftsBuildsTimelineOfPickedMedia() throws Exception {
        File mp4 = makeVideo("a.mp4", 2);
        File png = makePng("b.png");
        Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.click(main.findViewById(R.id.tab_mine));
        idle(5);
        ToolsHomeDriver.click(main.findViewById(R.id.btn_cz));
        pick(mp4, png);

        Intent intent = nextStarted();
        assertEquals(VEditorActivity.class.getName(), intent.getComponent().getClassName());
        VEditorActivity editor = open(VEditorActivity.class, intent);
        ToolsHomeDriver.assertLabelsRead(editor.getWindow().getDecorView());

        assertNotNull(editor.editor);
        assertEquals(2, editor.composition.getAssets().size());
        assertEquals(2, editor.editor.getVideoTrack().getClipCount());
        assertTrue(editor.editor.getVideoTrack().getDuration() >= 2_000_000L);
        // What the editor's jobs need is on the phone's screen: the preview, the timeline, the menu, export, close, undo/redo, play.
        for (View shown : new View[]{editor.liveWindow, editor.mTimeLineEditorLayout, editor.menuView, editor.btnOutput, editor.ivClose,
                editor.ivRecallPre, editor.ivRecallNext, editor.ivVideoPlay}) {
            assertTrue(shown + " on screen", shown.isShown() && shown.getGlobalVisibleRect(new Rect()));
        }
        // The test-shader rows are for the developer switch only.
        assertFalse(editor.findViewById(R.id.btn_test_shader).isShown());
        assertFalse(editor.findViewById(R.id.clear_test_shader).isShown());
        for (View part : new View[]{editor.menuView, (View) editor.findViewById(R.id.tv_volume_title).getParent()}) ToolsHomeDriver.assertLabelsRead(part);

        // ▶ plays on (a tap idles a second): the engine still plays, a second in, the time label and the timeline with it; ⏸ stops it there.
        NvsStreamingContext engine = NvsStreamingContext.getInstance();
        ToolsHomeDriver.click(editor.ivVideoPlay);
        long at = engine.getTimelineCurrentPosition(editor.editor.getTimeline()), length = editor.editor.getTimeline().getDuration();
        assertEquals(3, engine.getStreamingEngineState());
        assertEquals(1_000_000L, at, 100_000L);
        assertEquals(TimeFormatUtils.formatMinutesSeconds(at / 1000), editor.tvCurrentTime.getText().toString());
        assertEquals(at * editor.mTimeLineEditorLayout.getSequenceWidth() / length, editor.mTimeLineEditorLayout.getScrollX(), 2);
        ToolsHomeDriver.click(editor.ivVideoPlay);
        assertEquals(0, engine.getStreamingEngineState());
        assertEquals(at, engine.getTimelineCurrentPosition(editor.editor.getTimeline()), 100_000L);

        // 添加 puts on the timeline only what is picked now, not the clips already there again.
        ToolsHomeDriver.click(editor.findViewById(R.id.iv_add));
        pick(makePng("c.png"));
        idle(20);
        assertEquals(3, editor.composition.getAssets().size());
        // The total time shows the longer timeline at once.
        assertEquals(TimeFormatUtils.formatMinutesSeconds(editor.editor.getTimeline().getDuration() / 1000), editor.tvCurrentTotal.getText().toString());
    }
}
