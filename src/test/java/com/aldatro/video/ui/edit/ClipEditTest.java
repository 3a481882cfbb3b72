package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.template.model.MediaAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** E1 clip edits from the main-track menu (CropHandler), and E9 undo/redo (CompositionHistory). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClipEditTest extends EditorTestBase {

    /** A tap on an item of the menu on top (MenuView.onActionClicked). */
    private static void menuTap(int type) {
        EditMenuManager.getInstance().getTopInfo().getCallback().onPositionChanged(type);
        idle(10);
        resetTapDebounce();
    }

    private VEditorActivity editorWithSelectedClip() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        post(new SelectedAsset(activity.composition.getAssets().get(0)));
        return activity;
    }

    @Test
    public void copyRotateDeleteChangeClipsOnTimeline() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();

        menuTap(15);
        assertEquals(3, activity.composition.getAssets().size());
        assertEquals(3, activity.editor.getVideoTrack().getClipCount());

        MediaAsset selected = activity.editor.getSelectedAsset();
        float before = selected.metadata.rotation;
        menuTap(90);
        assertNotEquals(before, selected.metadata.rotation, 1e-6);

        menuTap(6);
        assertEquals(2, activity.composition.getAssets().size());
        assertEquals(2, activity.editor.getVideoTrack().getClipCount());
    }

    @Test
    public void splitLeftAtPlayheadCutsClipStart() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        long before = activity.editor.getVideoTrack().getDuration();
        activity.editor.seekTimeline2(1_000_000L, 0, true);
        idle(5);

        menuTap(5);

        MediaAsset clip = activity.composition.getAssets().get(0);
        assertEquals(1.0, clip.getRange().startTime, 0.05);
        assertEquals(1.0, clip.getRange().getDuration(), 0.05);
        assertEquals(before - 1_000_000L, activity.editor.getVideoTrack().getDuration(), 50_000L);
    }

    @Test
    public void undoRestoresBeforeCopyAndRedoReappliesIt() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        menuTap(15);
        assertEquals(3, activity.composition.getAssets().size());
        assertTrue(activity.ivRecallPre.isEnabled());

        activity.ivRecallPre.performClick();
        idle(10);
        assertEquals(2, activity.composition.getAssets().size());
        assertEquals(2, activity.editor.getVideoTrack().getClipCount());

        resetTapDebounce();
        activity.ivRecallNext.performClick();
        idle(10);
        assertEquals(3, activity.composition.getAssets().size());
    }
}
