/*
 * Runs the puzzle editor, opened as tool 31 from the home tab's layout popup with a typed grid of
 * rows and columns. One test fills a 1×2 grid with two videos and checks that the selection frame
 * lies over the tapped cell. It also checks that tapping another cell selects without swapping,
 * that the swap icon swaps and that export writes an mp4. Another test trims a 3 s clip by
 * dragging its right handle, and a third checks that a 1×3 grid refuses to export without VIP. The
 * inherited helpers open, pick, makeVideo, idle and nextStarted make the videos and drive the
 * screen.
 */
package com.aldatro.video.ui.edit.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;

import com.aldatro.video.ui.edit.EditorTestBase;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import media.MediaFileUtils;

/** Tool 31 on the 首页 tab (PuzzleLayoutPopup): layout → videos in cells → export. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PuzzleActivityTest extends EditorTestBase {

    /** Tool 31 on the 首页 tab: the layout popup's own grid of the given rows and columns. */
    private PuzzleActivity openPuzzle(int rows, int columns) throws InterruptedException {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 31);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ToolsHomeDriver.assertLabelsRead(popup);
        // The custom option is chosen before the row and column boxes are filled.
        ToolsHomeDriver.click(popup.findViewById(R.id.ll_define));
        ((EditText) popup.findViewById(R.id.et_row)).setText(String.valueOf(rows));
        ((EditText) popup.findViewById(R.id.et_col)).setText(String.valueOf(columns));
        ToolsHomeDriver.click(popup.findViewById(R.id.tv_sure));
        Intent puzzle = nextStarted();
        // The layout is saved in the background; on a phone it ends before the editor has started.
        File json = new File(puzzle.getStringExtra("type_template_file"), "composition.json");
        // Waits, with a limit of 10, for composition.json in the folder that type_template_file
        // names, so the editor reads a complete layout.
        ToolsHomeDriver.waitFor("the saved layout", json::exists, 10);
        return open(PuzzleActivity.class, puzzle);
    }

    private static void tapCell(PuzzleView view, int index) {
        // The centre of the cell's bounds is used, so the touch lands inside that cell whatever
        // the grid's size; idle then lets the touch be handled.
        RectF b = view.getDrawRects().get(index).bounds;
        ToolsHomeDriver.touch(view, b.centerX(), b.centerY());
        idle(5);
    }

    private File[] exported() {
        // Lists the .mp4 files in the export cache folder; listFiles gives null when the folder
        // does not exist, which every caller checks.
        return new File(MediaFileUtils.getCacheSubDir(RuntimeEnvironment.getApplication(), "jy_export_videos"))
                .listFiles((d, n) -> n.endsWith(".mp4"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the 交换 icon at the phone's density
    public void videosInTwoCellsExportToMp4() throws Exception {
        PuzzleActivity activity = openPuzzle(1, 2);
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        PuzzleView view = activity.findViewById(R.id.puzzleView);
        assertEquals(2, view.getDrawRects().size());
        tapCell(view, 0);
        // Two one-second videos are picked after the tap on the first cell; the idle that follows
        // lets the pick be processed.
        pick(makeVideo("a.mp4", 1), makeVideo("b.mp4", 1));
        idle(20);
        tapCell(view, 1); // its frame lies on the cell, the frame's ⊗ (top right) on the screen
        View frame = activity.findViewById(R.id.dragLayout);
        int[] f = new int[2], c = new int[2];
        frame.getLocationOnScreen(f);
        view.getLocationOnScreen(c);
        RectF b = view.getDrawRects().get(1).bounds;
        // The cell's bounds are relative to the view, so the view's screen offset c is added
        // before comparing with the frame's screen box; each edge may differ by up to 6 pixels.
        assertArrayEquals(new float[]{c[0] + b.left, c[1] + b.top, c[0] + b.right, c[1] + b.bottom},
                new float[]{f[0], f[1], f[0] + frame.getWidth(), f[1] + frame.getHeight()}, 6);
        // The frame's right edge, where its ⊗ sits, must stay within the root view's width.
        assertTrue(f[0] + frame.getWidth() <= frame.getRootView().getWidth());
        tapCell(view, 0);
        // The asset selected in cell 0 is kept so it can be followed through the taps below.
        Object first = activity.editor.getSelectedAsset();
        tapCell(view, 1); // with cell 1 selected, the middle of cell 2 swaps nothing
        assertSame(first, PuzzleUtils.findLayerComposition(view.getDrawRects().get(0).rect).getAsset());
        assertTrue(view.getDrawRects().get(1).selected);
        tapCell(view, 0);
        // The swap icon sits at cell 2's top right corner, so a touch one icon width in from the
        // right and down from the top lands on it; for example, a 48-pixel icon in a cell ending
        // at right 1080 is touched at x 1032.
        int icon = activity.getDrawable(R.drawable.ic_puzzle_changer).getIntrinsicWidth();
        ToolsHomeDriver.touch(view, b.right - icon, b.top + icon); // cell 2's 交换 icon swaps
        idle(5);
        // The first asset now sits in cell 2's rect, so the swap moved it.
        assertSame(first, PuzzleUtils.findLayerComposition(view.getDrawRects().get(1).rect).getAsset());

        ToolsHomeDriver.click(activity.findViewById(R.id.btn_output));
        // Waits, with a limit of 120, until a non-empty mp4 exists.
        ToolsHomeDriver.waitFor("the exported video", () -> {
            File[] files = exported();
            return files != null && files.length > 0 && files[0].length() > 0;
        }, 120);
    }

    /** A cell's clip selected: the strip's right handle, at the clip's end, dragged in by a third of the 3 s clip trims 1 s off its end. */
    @Test
    public void rightHandleTrimsTheClipsEnd() throws Exception {
        PuzzleActivity activity = openPuzzle(1, 2);
        PuzzleView view = activity.findViewById(R.id.puzzleView);
        tapCell(view, 0);
        pick(makeVideo("a.mp4", 3), makeVideo("b.mp4", 1));
        idle(20);
        tapCell(view, 0);
        MediaAsset clip = activity.editor.getSelectedAsset();
        View left = activity.mTimeLineEditorLayout.findViewById(R.id.iv_left_control), right = activity.mTimeLineEditorLayout.findViewById(R.id.iv_right_control);
        int[] l = new int[2], r = new int[2];
        left.getLocationInWindow(l);
        right.getLocationInWindow(r);
        // The gap between the handles' left edges, minus one handle's width, is the 3 s clip's
        // strip, so a third of it is 1 s; the drag starts 5 px inside the right handle at half its
        // height and moves left by that third.
        float third = (r[0] - l[0] - left.getWidth()) / 3f, y = right.getHeight() / 2f;
        ToolsHomeDriver.swipe(right, 5, y, 5 - third, y, 5 - third, y);
        idle(10);
        // Duration 2.0 within 0.02, and the timeline clip's trim out is 2,000,000, which is 2 s in
        // microseconds, within 20,000.
        assertEquals(2.0, clip.getRange().getDuration(), 0.02);
        assertEquals(2_000_000L, activity.editor.getTimelineController().getVideoClip(clip).getTrimOut(), 20_000L);
    }

    @Test
    public void moreThanTwoCellsNeedVipToExport() throws Exception {
        PuzzleActivity activity = openPuzzle(1, 3);
        // Both the menu list and the VIP tips view must have readable labels.
        for (View part : new View[]{activity.menuRV, activity.vipTipsView}) ToolsHomeDriver.assertLabelsRead(part);
        ToolsHomeDriver.click(activity.findViewById(R.id.btn_output));
        idle(10);
        assertEquals("您使用了需要VIP才能导出的功能，需要先升级VIP", ShadowToast.getTextOfLatestToast());
        File[] files = exported();
        // No mp4 may be written; a null listing, meaning no folder, counts as none.
        assertFalse(files != null && files.length > 0);
    }
}
