package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** E1 clip edits from the main-track menu (CropHandler), and E9 undo/redo (CompositionHistory). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClipEditTest extends EditorTestBase {

    private VEditorActivity editorWithSelectedClip() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        tapClip(activity, 0);
        return activity;
    }

    @Test
    public void copyRotateDeleteChangeClipsOnTimeline() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        // The shortcut bar of a selected clip lays out each of its items.
        RecyclerView shortcuts = activity.menuView.normalRecycler;
        assertEquals(5, shortcuts.getAdapter().getItemCount());
        assertEquals(5, shortcuts.getChildCount());

        tapMenuItem(activity, "复制");
        assertEquals(3, activity.composition.getAssets().size());
        assertEquals(3, activity.editor.getVideoTrack().getClipCount());

        MediaAsset selected = activity.editor.getSelectedAsset();
        float before = selected.metadata.rotation;
        tapMenuItem(activity, "编辑");
        tapMenuItem(activity, "右旋转");
        tapMenuItem(activity, "右旋转");
        assertEquals(before - Math.PI / 2, selected.metadata.rotation, 1e-4);

        // Back to the clip's menu → 删除.
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "删除");
        assertEquals(2, activity.composition.getAssets().size());
        assertEquals(2, activity.editor.getVideoTrack().getClipCount());

        // A tap on the timeline leaves the clip's menu and clears the selection.
        tapClip(activity, 0);
        assertNotNull(activity.editor.getSelectedAsset());
        ToolsHomeDriver.touch(activity.mTimeLineEditorLayout, 10, 10);
        idle(5);
        assertNull(activity.editor.getSelectedAsset());

        // 抠像 of a selected clip: the panel's switch turns on its green-screen key.
        tapClip(activity, 0);
        tapMenuItem(activity, "抠像");
        View key = activity.findViewById(R.id.ll_green_main);
        ToolsHomeDriver.assertLabelsRead(EffectPanelTest.panelOf(key));
        ToolsHomeDriver.click(((View) key.getParent()).findViewById(R.id.rb_in));
        ToolsHomeDriver.click(key.findViewById(R.id.rb_open));
        MediaAsset keyed = activity.composition.getAssets().get(0);
        assertTrue(keyed.chroma.greenChroma);
        assertEquals(1.5f, keyed.chroma.thresholdSensitivity, 1e-6f);
        // Confirmed, then the editor closed: its draft keeps the key.
        ToolsHomeDriver.click(EffectPanelTest.panelOf(key).findViewById(R.id.iv_ok));
        ToolsHomeDriver.click(activity.ivClose);
        assertDraftSaved(activity, "the key", draft -> draft.toString().contains("\"thresholdSensitivity\":1.5"));
    }

    @Test
    public void splitAtPlayheadMakesTwoClipsAndTrimsDeleteEachSide() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        long before = activity.editor.getVideoTrack().getDuration();
        dragTimelineTo(activity, 1_000_000L);

        tapMenuItem(activity, "分割");
        assertEquals(3, activity.composition.getAssets().size());
        assertEquals(3, activity.editor.getVideoTrack().getClipCount());
        assertEquals(1.0, activity.composition.getAssets().get(0).getRange().getDuration(), 0.05);
        assertEquals(1.0, activity.composition.getAssets().get(1).getRange().startTime, 0.05);
        assertEquals(before, activity.editor.getVideoTrack().getDuration(), 50_000L);

        // The second part is selected; the shortcut bar's 删除左侧/删除右侧 trim it at the playhead.
        tapClip(activity, 0);
        dragTimelineTo(activity, 500_000L);
        tapMenuItem(activity, "删除左侧");
        MediaAsset clip = activity.composition.getAssets().get(0);
        assertEquals(0.5, clip.getRange().startTime, 0.05);
        assertEquals(0.5, clip.getRange().getDuration(), 0.05);

        tapClip(activity, 1);
        dragTimelineTo(activity, 800_000L);
        tapMenuItem(activity, "删除右侧");
        assertEquals(0.3, activity.composition.getAssets().get(1).getRange().getDuration(), 0.05);
        assertEquals(before - 1_200_000L, activity.editor.getVideoTrack().getDuration(), 50_000L);
    }

    @Test
    public void undoRestoresBeforeCopyAndRedoReappliesIt() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        splitThenCopy(activity);
        assertTrue(activity.ivRecallPre.isEnabled());

        ToolsHomeDriver.click(activity.ivRecallPre);
        idle(10);
        assertEquals(3, activity.composition.getAssets().size());
        assertEquals(3, activity.editor.getVideoTrack().getClipCount());

        resetTapDebounce();
        ToolsHomeDriver.click(activity.ivRecallNext);
        idle(10);
        assertEquals(4, activity.composition.getAssets().size());
        assertEquals(4, activity.editor.getVideoTrack().getClipCount());

        resetTapDebounce();
        ToolsHomeDriver.click(activity.ivRecallPre);
        idle(10);
        assertEquals(3, activity.editor.getVideoTrack().getClipCount());
        assertEquals(compositionLength(activity), activity.editor.getTimeline().getDuration(), 50_000L);
    }

    /** Splits the first clip at 1 s and copies the selected part: four clips. */
    static void splitThenCopy(VEditorActivity activity) {
        tapClip(activity, 0);
        dragTimelineTo(activity, 1_000_000L);
        tapMenuItem(activity, "分割");
        tapMenuItem(activity, "复制");
        assertEquals(4, activity.composition.getAssets().size());
    }

    /** The length of the composition's clips, in microseconds. */
    static long compositionLength(VEditorActivity activity) {
        long length = 0;
        for (MediaAsset asset : activity.composition.getAssets()) length += (long) (asset.getRange().getDurationL() / asset.speed);
        return length;
    }
}
