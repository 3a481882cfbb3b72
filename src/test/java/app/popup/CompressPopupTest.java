/*
 * Robolectric test of tool 5 of the home tab. An ffmpeg-made 640x480 clip with sound is picked,
 * and the CompressPopup that opens must offer five presets. The test picks the last preset, taps
 * ll_choose_all and confirms. Once the share dialog appears, the compressed file in the cache must
 * be 320 pixels high and hold only video. That file is named by HashUtils.hash of the source path.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.ShareVideoDialog;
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

import media.MediaFileUtils;
import util.HashUtils;

/** Compress a video. Tool 5 on the 首页 tab: the picked video goes into CompressPopup, whose confirmation compresses it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CompressPopupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    /**
     * Runs ffprobe from the PATH on f and returns its trimmed output. With -of csv=p=0 it prints
     * bare values, one line per stream, with no section names. The output is read to the end
     * before waitFor, so the process is not left blocked writing to a full pipe.
     */
    static String probe(File f, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", f.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    @Test
    public void mutedCompressionWrites320pVideoWithoutSound() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapHomeTool(main, 5);
        File video = ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=640x480:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-shortest");
        ToolsHomeDriver.pick(video);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof CompressPopup);
        assertTrue(popup.isShowing());

        RecyclerView presets = popup.getContentView().findViewById(R.id.rv_compress);
        ToolsHomeDriver.assertLabelsRead(presets);
        assertEquals(5, presets.getAdapter().getItemCount());
        // Row 4 is the last of the five presets.
        ToolsHomeDriver.click(ToolsHomeDriver.row(presets, 4));
        ToolsHomeDriver.click(popup.getContentView().findViewById(R.id.ll_choose_all));
        ToolsHomeDriver.click(popup.getContentView().findViewById(R.id.iv_ok));

        ToolsHomeDriver.waitFor("the share dialog of the compressed video", () -> ShadowDialog.getLatestDialog() instanceof ShareVideoDialog, 60);
        File out = new File(MediaFileUtils.getCachePath(main) + "/" + HashUtils.hash(video.getPath()) + ".mp4");
        // With several streams ffprobe prints several lines, so splitting on white space and
        // taking the first value keeps the first stream's height, here "320".
        assertEquals("320", probe(out, "stream=height").split("\\s+")[0]);
        // Removing every "video" leaves an empty string only when each stream is video; an audio
        // stream would leave "audio" behind.
        assertEquals("", probe(out, "stream=codec_type").replace("video", "").trim());
    }
}
