/*
 * Drives the frame-capture screen end to end: tool 12 is tapped, a generated 3-second video is
 * picked, two frames are captured at different timeline positions, and the long-picture entry is
 * tapped. Robolectric's media retriever reads nothing from a file, so the test registers the
 * video's metadata itself. Once the captured times are known, it also registers frames rendered by
 * ffmpeg at exactly those times. The checks then require PuzzleLongActivity to start, with its
 * static pendingPaths holding two distinct 160x120 pictures whose pixels differ.
 */
package com.aldatro.video.ui.editor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.alibaba.android.arouter.launcher.ARouter;
import com.base.basemodule.baseadapter.RecyclerAdapter;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Tool 12 shows the picked video; frames captured at two times go on to the long picture as picture files. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtractImgActivityTest {
    /**
     * Holds clip.mp4 and one PNG per captured time, and is emptied after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend server, which tearDown stops.
        backend = ToolsHomeDriver.startBackend();
        // pendingPaths is static and so outlives a test; clearing it lets the later wait for a
        // non-null value see only this test's hand-off.
        PuzzleLongActivity.pendingPaths = null;
    }

    @After
    public void tearDown() {
        backend.stop();
        // ARouter is a process-wide singleton, so it is torn down after every test.
        ARouter.getInstance().destroy();
    }

    private static int frames(ExtractImgActivity screen) {
        // The adapter may not be set yet while polling starts; the count is then taken as 0 rather
        // than failing.
        return screen.rvItems.getAdapter() == null ? 0 : screen.rvItems.getAdapter().getItemCount();
    }

    /** A 160x120 test video of the given seconds, with what a phone's media retriever reads from it. */
    private File video(int seconds) throws Exception {
        // Ten frames a second for the given length, so 3 seconds gives 30 frames.
        File video = ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "" + seconds, "-pix_fmt", "yuv420p");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // The duration is in milliseconds: 3 seconds is registered as "3000".
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000 + "");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        return video;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void capturedFramesGoToLongPicture() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 12);
        File video = video(3);
        ToolsHomeDriver.pick(video);
        Intent next = ToolsHomeDriver.nextStarted();
        assertEquals(ExtractImgActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the intent the hub started and made visible, so the isShown
        // checks below can pass.
        ExtractImgActivity screen = Robolectric.buildActivity(ExtractImgActivity.class, next).setup().visible().get();
        assertTrue("capture button shown", screen.btnTrack.isShown());
        assertTrue("long picture entry shown", screen.llPuzzleImg.isShown());
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());
        // The capture button does nothing until the player is laid out.
        ToolsHomeDriver.waitFor("the first frame", () -> {
            // The tap is repeated on each poll round and stops as soon as the list holds exactly
            // one frame.
            ToolsHomeDriver.click(screen.btnTrack);
            return frames(screen) == 1;
        }, 20);
        // Dragging the timeline to its middle moves the player there.
        screen.mTimeLineEditorLayout.scrollTo(screen.mTimeLineEditorLayout.getSequenceWidth() / 2, 0);
        // One second of main-looper time lets the player follow the scroll before the second
        // capture.
        ToolsHomeDriver.idle(1);
        ToolsHomeDriver.click(screen.btnTrack);
        ToolsHomeDriver.waitFor("the second frame", () -> frames(screen) == 2, 20);

        // The phone's media retriever decodes the captured times from the file.
        for (Object item : ((RecyclerAdapter<?>) screen.rvItems.getAdapter()).getData()) {
            // Each item's key is its captured time. Dividing it by 1e6 for ffmpeg's -ss treats it
            // as microseconds, so 1500000 seeks to 1.5 s.
            long time = ((Map.Entry<Long, Bitmap>) item).getKey();
            File frame = ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), time + ".png"), "-ss", time / 1e6 + "", "-i", video.getPath(), "-frames:v", "1");
            // The frame is registered under the exact key the screen captured, so the retriever
            // returns it when the screen asks for that time.
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), time, ToolsHomeDriver.decode(frame));
        }
        ToolsHomeDriver.click(screen.llPuzzleImg);
        // Writing the pictures happens off the main thread, so this waits up to 30 real seconds
        // for the static hand-off.
        ToolsHomeDriver.waitFor("the long picture", () -> PuzzleLongActivity.pendingPaths != null, 30);
        assertEquals(PuzzleLongActivity.class.getName(), ToolsHomeDriver.nextStarted().getComponent().getClassName());
        List<String> paths = PuzzleLongActivity.pendingPaths;
        assertEquals(2, paths.size());
        // Two captures must be written to two separate files.
        assertNotEquals(paths.get(0), paths.get(1));
        Bitmap[] grabbed = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            grabbed[i] = ToolsHomeDriver.decode(new File(paths.get(i)));
            assertTrue(paths.get(i), grabbed[i] != null && grabbed[i].getWidth() == 160 && grabbed[i].getHeight() == 120);
        }
        // The testsrc pattern changes over time, so frames taken at two times must differ pixel
        // for pixel.
        assertFalse("two times give two frames", grabbed[0].sameAs(grabbed[1]));
    }
}
