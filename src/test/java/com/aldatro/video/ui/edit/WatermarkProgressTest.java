package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.ProgressLayer;
import com.aldatro.video.ui.template.model.TimeRange;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tool 109 → a watermark of the list lands in the composition, and its 文字 tab takes the text typed; tool 99 → a point at 1 s splits the progress bar in two, in the first bundled style; its 样式 tab restyles it; a second point at 2.5 s splits it again, and after ✓ the engine timeline (what the export compiles) carries the bar. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WatermarkProgressTest extends EditorTestBase {

    @Test
    public void pickedWatermarkIsAdded() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "水印");

        ToolsHomeDriver.click(row(EffectPanelTest.waitForList(activity, R.id.rv_items), 0));
        idle(10);
        assertEquals(1, activity.composition.getWatermarks().size());

        // 文字 lists the watermark's lines; the first, typed over, is its text in the composition and the saved draft.
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_material));
        EditText line = row(activity.findViewById(R.id.rv_texts), 0).findViewById(R.id.et_text);
        ToolsHomeDriver.touch(line);
        line.setText("My channel");
        idle(5);
        assertEquals("My channel", activity.composition.getWatermarks().get(0).getText());
        ToolsHomeDriver.click(EffectPanelTest.panelOf(line).findViewById(R.id.iv_ok));
        ToolsHomeDriver.click(activity.findViewById(R.id.iv_close)); // the editor's ✕ saves the draft
        assertDraftSaved(activity, "the typed watermark text", draft -> draft.getAsJsonArray("watermarks").get(0).getAsJsonObject().get("text").getAsString().equals("My channel"));
    }

    /** A picked watermark stays selected after ✓: the shortcut row's 删除 takes it off the composition. */
    @Test
    public void pickedWatermarkIsDeleted() throws Exception {
        VEditorActivity activity = editorWithPickedWatermark();
        assertEquals(1, activity.composition.getWatermarks().size());
        tapMenuItem(activity, "删除");
        assertEquals(0, activity.composition.getWatermarks().size());
    }

    /** The editor on a 2 s video with 水印's first watermark picked and confirmed with ✓. */
    private VEditorActivity editorWithPickedWatermark() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "水印");
        RecyclerView items = EffectPanelTest.waitForList(activity, R.id.rv_items);
        ToolsHomeDriver.click(row(items, 0));
        idle(10);
        ToolsHomeDriver.click(EffectPanelTest.panelOf(items).findViewById(R.id.iv_ok));
        return activity;
    }

    /** The watermark cut to 0–1 s with 删除右侧, then 分割 with the playhead at 1.5 s, past it: the watermark stays as it is. */
    @Test
    public void splitPastTheWatermarkLeavesIt() throws Exception {
        VEditorActivity activity = editorWithPickedWatermark();
        dragTimelineTo(activity, 1_000_000L);
        tapMenuItem(activity, "删除右侧");
        TimeRange range = activity.composition.getWatermarks().get(0).getRange();
        assertEquals(1_000_000L, range.getDurationL(), 50_000L);
        dragTimelineTo(activity, 1_500_000L);
        tapMenuItem(activity, "分割");
        assertEquals(1, activity.composition.getWatermarks().size());
        assertEquals(0L, range.getStartTimeL());
        assertEquals(1_000_000L, range.getDurationL(), 50_000L);
    }

    @Test
    public void progressPointSplitsTheBar() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 4));
        dragTimelineTo(activity, 1_000_000L);
        tapMenuItem(activity, "进度条");
        EffectPanelTest.waitForList(activity, R.id.rv_styles); // the bundled styles loaded

        ToolsHomeDriver.click(activity.findViewById(R.id.iv_point));
        idle(5);
        ProgressLayer layer = activity.composition.getProgressLayer();
        assertNotNull(layer);
        assertEquals(2, layer.getProgressRanges().size());
        assertEquals(1_000_000L, layer.getProgressRanges().get(1).getStartTime(activity.editor.getTimeline().getDuration()), 100_000L);
        ToolsHomeDriver.assertLabelsRead(EffectPanelTest.panelOf(activity.findViewById(R.id.rv_texts)));
        assertEquals("the points' rows shown whole with their times", 2, wholeRows(activity.findViewById(R.id.rv_texts), R.id.tv_time));

        // The bar takes the first of the bundled styles (jy_progress.zip); the 样式 tab lists them, and the second, tapped,
        // styles the bar; a point at 2.5 s (a second or more from the others) splits it again.
        assertEquals(0, (int) layer.getStyleBean().style);
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_style));
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_styles), 1));
        assertEquals(1, (int) layer.getStyleBean().style);
        dragTimelineTo(activity, 2_500_000L);
        ToolsHomeDriver.click(activity.findViewById(R.id.iv_point));
        assertEquals(3, layer.getProgressRanges().size());
        // ✓ closes the panel; the engine's timeline, which the export compiles, carries the bar.
        ToolsHomeDriver.click(EffectPanelTest.panelOf(activity.findViewById(R.id.rv_texts)).findViewById(R.id.iv_ok));
        assertTrue("the progress fx on the engine timeline", activity.editor.getTimeline().getTimelineVideoFxByTimelinePosition(3_000_000L).stream().anyMatch(fx -> fx.getAttachment("progressATTACHMENTTAG") != null));
        assertDraftSaved(activity, "the styled progress bar", draft -> draft.getAsJsonObject("progressLayer").getAsJsonArray("progressRanges").size() == 3
                && draft.getAsJsonObject("progressLayer").getAsJsonObject("styleBean").get("style").getAsInt() == 1
                && draft.getAsJsonObject("progressLayer").getAsJsonObject("styleBean").getAsJsonArray("colorList").size() == 2);
    }
}
