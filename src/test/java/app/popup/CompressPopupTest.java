package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.widget.ShareVideoDialog;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.editor2.ConvertFileManager;
import audiojobs.Screens;
import backend.BackendServer;
import media.MediaFileUtils;
import util.HashUtils;

/**
 * F1: compress a video. Its only entry is HomeFragment tool 5, a hub the app no longer mounts (and
 * that can't be mounted as it stands): the picked video goes into CompressPopup, whose confirmation
 * HomeFragment hands to ConvertFileManager.compressVideo; wired here the same way on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CompressPopupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Screens.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
        ARouter.getInstance().destroy();
    }

    static String probe(File f, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", f.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    @Test
    public void mutedCompressionWrites320pVideoWithoutSound() throws Exception {
        JFTBaseActivity main = Robolectric.buildActivity(MainV3Activity.class).setup().get();
        File video = Screens.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=640x480:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-shortest");
        LocalMedia picked = new LocalMedia();
        picked.setPath(video.getPath());
        picked.setRealPath(video.getPath());
        // HomeFragment.compressVideo's hand-off, with the picked video it keeps.
        CompressPopup popup = new CompressPopup(main, (bean, isMute, withFFmpeg) ->
                ConvertFileManager.getInstance().compressVideo(main, picked, bean, isMute, withFFmpeg));
        popup.showAtBottom(R.layout.activity_veditor);

        RecyclerView presets = popup.getContentView().findViewById(R.id.rv_compress);
        assertEquals(5, presets.getAdapter().getItemCount());
        presets.scrollToPosition(4);
        Screens.waitFor(() -> presets.findViewHolderForAdapterPosition(4) != null, 2);
        presets.findViewHolderForAdapterPosition(4).itemView.performClick();
        popup.getContentView().findViewById(R.id.ll_choose_all).performClick();
        popup.getContentView().findViewById(R.id.iv_ok).performClick();

        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareVideoDialog, 60));
        File out = new File(MediaFileUtils.getCachePath(main) + "/" + HashUtils.hash(video.getPath()) + ".mp4");
        assertEquals("320", probe(out, "stream=height").split("\\s+")[0]);
        assertEquals("", probe(out, "stream=codec_type").replace("video", "").trim());
    }
}
