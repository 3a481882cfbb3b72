/*
 * Robolectric test that drives tool 6 of the home tab end to end. It checks that the popup that
 * opens is an AudioFormatPopup and taps mp3. It then hands in a one-second clip that ffmpeg
 * generates with a test picture and a sine tone. The file whose path the rename dialog shows must
 * be a non-empty .mp3, and ffprobe must report it as audio only.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.ExitInputDialog;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Extract the audio of a video. Tool 6 on the 首页 tab: AudioFormatPopup's format, then the picked
 * video, gives an audio file offered for renaming.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioFormatPopupTest {
    /**
     * Holds the generated clip; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * ToolsHomeDriver's backend rule wraps each test.
     */
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @After
    public void tearDown() {
        // Destroys ARouter's state so the next test sets it up again.
        ARouter.getInstance().destroy();
    }

    @Test
    public void chosenFormatGetsTheVideosSoundTrack() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapHomeTool(main, 6);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof AudioFormatPopup);
        ToolsHomeDriver.assertLabelsRead(popup.getContentView());
        ToolsHomeDriver.click(popup.getContentView().findViewById(R.id.mp3));
        // -t 1 caps the clip at one second and -shortest ends it with the shorter input, so the
        // clip has both a video and an audio stream.
        ToolsHomeDriver.pick(ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-shortest"));

        // The extracted file is offered for renaming, its path shown on the dialog.
        ToolsHomeDriver.waitFor("the rename dialog of the extracted audio", () -> ShadowDialog.getLatestDialog() instanceof ExitInputDialog, 30);
        ToolsHomeDriver.assertLabelsRead(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String tips = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips)).getText().toString();
        // The path starts at the first slash of the tips text, so the substring from there gives
        // an absolute file path.
        File audio = new File(tips.substring(tips.indexOf('/')));
        assertTrue(tips, audio.getName().endsWith(".mp3") && audio.length() > 0);
        // probe prints one codec_type per stream, so exactly "audio" means a single audio stream
        // and no video.
        assertEquals("audio", CompressPopupTest.probe(audio, "stream=codec_type"));
    }
}
