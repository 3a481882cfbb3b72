package com.aldatro.video.ui.edit.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.aldatro.video.ui.edit.EditorTestBase;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.editor2.CompositionHistory;
import media.MediaFileUtils;
import puzzle.PuzzleLayouts;

/** V11 (dormant hub HomeFragment 31: PuzzleLayoutPopup → openPuzzleFromRects): layout → videos in cells → export. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PuzzleActivityTest extends EditorTestBase {

    /** As HomeFragment.openPuzzleFromRects does with the grid the popup hands on. */
    private PuzzleActivity openPuzzle(int rows, int columns) {
        TemplateMediaAssetsComposition composition = PuzzleUtils.createComposition(null,
                PuzzleLayouts.getInstance().getLayout(rows, columns));
        CompositionHistory.Companion.getInstance().saveComposition(composition, null, true);
        // The save runs in the background; on a phone it ends before the editor has started.
        File json = new File(composition.editorDirectory, "composition.json");
        for (int i = 0; i < 100 && !json.exists(); i++) idle(1);
        ARouter.getInstance().build("/ui/edit/ActivityPuzzle").withString("type_template_file", composition.editorDirectory).navigation();
        return open(PuzzleActivity.class, nextStarted());
    }

    private static void tapCell(PuzzleView view, int index) {
        RectF b = view.getDrawRects().get(index).bounds;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, b.centerX(), b.centerY(), 0));
        idle(5);
    }

    private File[] exported() {
        return new File(MediaFileUtils.getCacheSubDir(RuntimeEnvironment.getApplication(), "jy_export_videos"))
                .listFiles((d, n) -> n.endsWith(".mp4"));
    }

    @Test
    public void videosInTwoCellsExportToMp4() throws Exception {
        PuzzleActivity activity = openPuzzle(1, 2);
        PuzzleView view = activity.findViewById(R.id.puzzleView);
        assertEquals(2, view.getDrawRects().size());
        tapCell(view, 0);
        pick(makeVideo("a.mp4", 1), makeVideo("b.mp4", 1));
        idle(20);

        ((TextView) activity.findViewById(R.id.btn_output)).performClick();
        File[] files = null;
        for (int i = 0; i < 300 && (files == null || files.length == 0); i++) {
            idle(2);
            files = exported();
        }
        assertNotNull(files);
        assertTrue(files.length > 0 && files[0].length() > 0);
    }

    @Test
    public void moreThanTwoCellsNeedVipToExport() {
        PuzzleActivity activity = openPuzzle(1, 3);
        ((TextView) activity.findViewById(R.id.btn_output)).performClick();
        idle(10);
        assertEquals("您使用了需要VIP才能导出的功能，需要先升级VIP", ShadowToast.getTextOfLatestToast());
        File[] files = exported();
        assertFalse(files != null && files.length > 0);
    }
}
