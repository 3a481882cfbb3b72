package com.aldatro.video.ui.editor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.edit.puzzle2.PuzzleLongActivity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import backend.BackendServer;

/** I6: tool 12 plays the picked video; frames captured at two times go on to the long picture as picture files. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class ExtractImgActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; backend = new BackendServer();
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + backend.start(0) + "/");
        PuzzleLongActivity.pendingPaths = null;
    }

    @After
    public void tearDown() {
        backend.stop();
        ARouter.getInstance().destroy();
    }

    private static int frames(ExtractImgActivity screen) {
        return screen.rvItems.getAdapter() == null ? 0 : screen.rvItems.getAdapter().getItemCount();
    }

    @Test
    public void capturedFramesGoToLongPicture() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 12);
        File video = ToolsHomeDriver.video(tmp.getRoot());
        ToolsHomeDriver.pick(video);
        Intent next = ToolsHomeDriver.nextStarted();
        assertEquals(ExtractImgActivity.class.getName(), next.getComponent().getClassName());
        ExtractImgActivity screen = Robolectric.buildActivity(ExtractImgActivity.class, next).setup().get();
        ToolsHomeDriver.waitFor("the timeline length", () -> screen.tvCurrentTotal.getText().toString().contains(":01"), 20);

        ToolsHomeDriver.click(screen.btnTrack);
        ToolsHomeDriver.waitFor("the first frame", () -> frames(screen) == 1, 20);
        ToolsHomeDriver.click(screen.ivVideoPlay);
        ToolsHomeDriver.waitFor("played to the end", () -> screen.tvCurrentTime.getText().toString().equals("0:01"), 20);
        ToolsHomeDriver.click(screen.btnTrack);
        ToolsHomeDriver.waitFor("the second frame", () -> frames(screen) == 2, 20);

        ToolsHomeDriver.click(screen.llPuzzleImg);
        ToolsHomeDriver.waitFor("the long picture", () -> PuzzleLongActivity.pendingPaths != null, 30);
        assertEquals(PuzzleLongActivity.class.getName(), ToolsHomeDriver.nextStarted().getComponent().getClassName());
        List<String> paths = PuzzleLongActivity.pendingPaths;
        assertEquals(2, paths.size());
        assertNotEquals(paths.get(0), paths.get(1));
        for (String path : paths) {
            Bitmap frame = ToolsHomeDriver.decode(new File(path));
            assertTrue(path, frame != null && frame.getWidth() == 160 && frame.getHeight() == 120);
        }
    }
}
