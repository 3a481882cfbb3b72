package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.aldatro.video.ui.template.model.ProgressLayer;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** E8: tool 109 → a watermark of the list lands in the composition; tool 99 → a point at 1 s splits the progress bar in two. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WatermarkProgressTest extends EditorTestBase {

    @Test
    public void pickedWatermarkIsAdded() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        TextPanelTest.menuTap(109);

        EffectPanelTest.tapFirst(EffectPanelTest.waitForList(activity, R.id.rv_items));
        idle(10);
        assertEquals(1, activity.composition.getWatermarks().size());
    }

    @Test
    public void progressPointSplitsTheBar() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        activity.editor.seekTimeline2(1_000_000L, 0, true);
        idle(5);
        TextPanelTest.menuTap(99);

        activity.findViewById(R.id.iv_point).performClick();
        idle(5);
        ProgressLayer layer = activity.composition.getProgressLayer();
        assertNotNull(layer);
        assertEquals(2, layer.getProgressRanges().size());
        assertEquals(1_000_000L, layer.getProgressRanges().get(1).getStartTime(activity.editor.getTimeline().getDuration()), 100_000L);
    }
}
