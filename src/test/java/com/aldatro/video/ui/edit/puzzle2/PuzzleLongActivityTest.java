/*
 * A Robolectric test that drives tool 41 from the main screen. Each test gets a fresh backend and
 * temporary folder, and the router is torn down afterwards. Three single-colour pictures are made
 * with ffmpeg and picked. The test launches the activity from the intent that was started, waits
 * until the board draws red at its top, and drags the offset bar. It then exports, checks the
 * saved picture's colours, and deletes the middle picture through the menu action of type 6.
 */
package com.aldatro.video.ui.edit.puzzle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.edit.puzzle2.view.PuzzleLongView;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import backend.BackendServer;

/** Tool 41 stacks the picked pictures into one long picture, saved to the gallery; a picture tapped on the board can be deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleLongActivityTest {
    /**
     * JUnit empties this folder after each test, so the ffmpeg pictures never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so tearDown can stop the same server that this test started.
        backend = ToolsHomeDriver.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Destroying the router lets the next test's main screen set it up again from scratch.
        ARouter.getInstance().destroy();
    }

    /**
     * Passes ffmpeg's lavfi colour source the arguments for one 160x120 frame in the given colour,
     * written under the temporary folder.
     */
    private File plain(String name, String colour) throws Exception {
        return ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), name), "-f", "lavfi", "-i", "color=c=" + colour + ":size=160x120", "-frames:v", "1");
    }

    /**
     * Renders the view at its current size; createBitmap throws on a width or height of 0, so call
     * this only once the view is laid out.
     */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickedPicturesAreStackedTopToBottom() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 41);
        ToolsHomeDriver.pick(plain("top.png", "red"), plain("middle.png", "lime"), plain("bottom.png", "blue"));
        Intent next = ToolsHomeDriver.nextStarted();
        assertEquals(PuzzleLongActivity.class.getName(), next.getComponent().getClassName());
        // Building with the captured intent hands the picked pictures in its extras to the
        // activity.
        PuzzleLongActivity puzzle = Robolectric.buildActivity(PuzzleLongActivity.class, next).setup().get();
        View board = puzzle.findViewById(R.id.puzzleLongView);
        // The height test comes first so drawn is never called on an unlaid board; pixel (width/2,
        // 10) must be strongly red because the first pick sits on top.
        ToolsHomeDriver.waitFor("the pictures on the board", () -> board.getHeight() > 0 && Color.red(drawn(board).getPixel(board.getWidth() / 2, 10)) > 200, 20);
        ToolsHomeDriver.assertLabelsRead(puzzle.getWindow().getDecorView());
        // The 偏移 bar opens at the board's offset; a finger drags its thumb (where the bar draws it) a little left.
        IndicatorSeekBar offset = puzzle.findViewById(R.id.bubbleSeekBar);
        PuzzleLongView pictures = (PuzzleLongView) board;
        assertEquals("the 偏移 bar opens at the board's offset", pictures.getOffsetPercent(), offset.getProgressFloat(), 0.01f);
        // The thumb's x is progress/max times the bar's width, clamped inside the bar; for
        // example, progress 100, max 100 and width 400 give 400, clamped to 399.
        float thumb = Math.min(offset.getWidth() - 1, offset.getProgressFloat() / offset.getMax() * offset.getWidth());
        float y = offset.getHeight() / 2f;
        // The finger moves left in two steps, 1/40 and 1/20 of the width; with width 400 that is
        // 399 to 389 to 379.
        ToolsHomeDriver.swipe(offset, thumb, y, thumb - offset.getWidth() / 40f, y, thumb - offset.getWidth() / 20f, y);
        float moved = pictures.getOffsetPercent();
        // The open bounds require that the offset really moved, and only by a little.
        assertTrue("a small drag moves the offset a little from 100: " + moved, moved > 90 && moved < 100);

        ToolsHomeDriver.click(puzzle.findViewById(R.id.btn_next));
        Bitmap png = ToolsHomeDriver.waitForSavedImage(puzzle.getContentResolver());

        assertTrue("taller than wide", png.getHeight() > png.getWidth());
        // On three equal strips, 1/4 of the height falls in the top strip and 3/4 in the bottom
        // one.
        int top = png.getPixel(png.getWidth() / 2, png.getHeight() / 4);
        int bottom = png.getPixel(png.getWidth() / 2, png.getHeight() * 3 / 4);
        assertTrue("red on top", Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue("blue below", Color.blue(bottom) > 200 && Color.red(bottom) < 60);

        // After the save a tap on the middle picture selects it: delete, on screen under the board, leaves red over blue.
        ToolsHomeDriver.idle(1);
        ToolsHomeDriver.assertLabelsRead(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ToolsHomeDriver.touch(board, board.getWidth() / 2f, board.getHeight() / 2f);
        RecyclerView menu = puzzle.findViewById(R.id.menuView);
        ToolsHomeDriver.assertLabelsRead(menu);
        // This unchecked cast is why the method suppresses the warning.
        List<VevEditorBean> actions = ((RecyclerAdapter<VevEditorBean>) menu.getAdapter()).getData();
        for (int i = 0; i < actions.size(); i++) {
            // The loop clicks every action of type 6, so that action's holder must already be laid
            // out; otherwise findViewHolderForAdapterPosition returns null.
            if (actions.get(i).getType() == 6) ToolsHomeDriver.click(menu.findViewHolderForAdapterPosition(i).itemView);
        }
        ToolsHomeDriver.waitFor("the middle picture gone", () -> {
            Bitmap shown = drawn(board);
            // At 3/5 of the height the lime strip sat in the middle third before the delete. With
            // only red over blue left, that point falls in the blue half.
            return Color.blue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 3 / 5)) > 200;
        }, 20);
    }
}
