package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.MainV3Activity;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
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

import java.io.File;
import java.util.Collections;

import app.editor2.ConvertFileManager;
import audiojobs.Screens;
import backend.BackendServer;

/**
 * F2: extract the audio of a video. Its only entry is HomeFragment tool 6 (a hub the app no longer
 * mounts): AudioFormatPopup's format goes to ConvertFileManager.extractAudio, wired the same way on
 * the main screen; the picker's result is fed to the listener the program registers with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioFormatPopupTest {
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

    @Test
    public void chosenFormatGetsTheVideosSoundTrack() throws Exception {
        JFTBaseActivity main = Robolectric.buildActivity(MainV3Activity.class).setup().get();
        File video = Screens.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-shortest");
        String[] result = new String[1];
        ConvertFileManager.PickCallback done = new ConvertFileManager.PickCallback() {
            @Override
            public void onSuccess(LocalMedia media, String convertPath) {
                result[0] = convertPath;
            }

            @Override
            public void onError(LocalMedia media, String error) {
                result[0] = "error " + error;
            }
        };
        AudioFormatPopup popup = new AudioFormatPopup(main, format -> ConvertFileManager.extractAudio(main, format, done));
        popup.showAtBottom(R.layout.fragment_home);
        popup.getContentView().findViewById(R.id.mp3).performClick();

        LocalMedia picked = new LocalMedia();
        picked.setPath(video.getPath());
        picked.setRealPath(video.getPath());
        PictureSelectionConfig.listener.onResult(Collections.singletonList(picked));

        assertTrue(Screens.waitFor(() -> result[0] != null, 30));
        File audio = new File(result[0]);
        assertTrue(result[0], audio.getName().endsWith(".mp3") && audio.length() > 0);
        assertEquals("audio", CompressPopupTest.probe(audio, "stream=codec_type"));
    }
}
