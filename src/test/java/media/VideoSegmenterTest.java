/*
 * Draws a 160x120, one-second clip with ffmpeg, a blue box on white, and feeds it to home tool 28
 * through the picker. The test waits until exactly one video appears in the gallery and its file
 * is non-empty. It then extracts the first frame, requires red at a background pixel and blue at
 * the box's centre.
 */
package media;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import testsupport.AiScreens;

/** Video person segmentation from the 首页 tab's tool 28: the person comes back on red, the colour the app keys out, and is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoSegmenterTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void pickedVideoComesBackWithItsBackgroundKeyedToRedAndIsSaved() throws Exception {
        screens.start(false);
        MainV3Activity main = ToolsHomeDriver.openMain();
        File dir = main.getCacheDir();
        // A blue "person" on a white background, 1 s.
        File clip = ToolsHomeDriver.ffmpeg(new File(dir, "person.mp4"), "-f", "lavfi", "-i", "color=c=white:size=160x120:rate=10",
                "-t", "1", "-vf", "drawbox=x=60:y=30:w=40:h=60:color=blue:t=fill", "-pix_fmt", "yuv420p");
        // Tool 28 opens a picker, and pick answers it with the generated clip.
        ToolsHomeDriver.tapHomeTool(main, 28);
        ToolsHomeDriver.pick(clip);

        // The check is for exactly one gallery video, so a leftover video from another run would
        // keep this wait from passing.
        ToolsHomeDriver.waitFor("the segmented video saved", () -> ToolsHomeDriver.galleryVideos(main.getContentResolver()).size() == 1, 60);
        File saved = ToolsHomeDriver.galleryVideos(main.getContentResolver()).get(0);
        // The gallery entry can show up before its bytes are written, so this waits for a non-zero
        // file length before decoding.
        ToolsHomeDriver.waitFor("the video written", () -> saved.length() > 0, 10);
        Bitmap frame = ToolsHomeDriver.decode(ToolsHomeDriver.ffmpeg(new File(dir, "frame.png"), "-i", saved.getPath(), "-frames:v", "1"));
        // (5,5) lies outside the box, which spans x 60–100 and y 30–90, so it samples the keyed
        // background.
        int ground = frame.getPixel(5, 5);
        // (80,60) is the box's centre: 60 + 40/2 and 30 + 60/2.
        int person = frame.getPixel(80, 60);
        assertTrue(Integer.toHexString(ground), Color.red(ground) > 200 && Color.green(ground) < 60 && Color.blue(ground) < 60);
        assertTrue(Integer.toHexString(person), Color.blue(person) > 200 && Color.red(person) < 60);
    }
}
