package com.aldatro.video.ui.edit.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import backend.BackendServer;
import config.ConfigStore;
import media.MediaFileUtils;
import util.UserSession;

/** A6: speech to text, opened by its route (HomeFragment 22, dormant); the backend has no speech recognition. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioTextActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setVipLocal(false);
        UserSession.getInstance().setUserId("");
        ConfigStore.getInstance().putBoolean("has_use_audio_text", false);
    }

    @After
    public void tearDown() {
        backend.stop();
        UserSession.getInstance().setUserId("");
        ARouter.getInstance().destroy();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void firstUseSendsThePickedAudioAndShowsTheBackendsAnswerThenAsksForVip() throws Exception {
        AudioTextActivity screen = (AudioTextActivity) ToolsHomeDriver.open("/ui/same/AudioTextActivity");
        screen.findViewById(R.id.btn_submit).performClick();
        assertTrue(popup() == null || !popup().isShowing());
        assertFalse(ConfigStore.getInstance().getBoolean("has_use_audio_text"));

        UserSession.getInstance().setUserId("u1");
        ToolsHomeDriver.letRun(1);
        screen.findViewById(R.id.btn_submit).performClick();
        assertTrue(ConfigStore.getInstance().getBoolean("has_use_audio_text"));
        popup().getContentView().findViewById(R.id.btnAlbum).performClick();
        Intent pick = ToolsHomeDriver.nextStarted();
        assertEquals("com.aldatro.video.ui.editor.music.SelectAudioActivity", pick.getComponent().getClassName());

        MediaFileUtils.FileInfo info = new MediaFileUtils.FileInfo();
        info.path = ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), "voice.wav"), "-f", "lavfi", "-i", "sine=frequency=440:duration=1").getPath();
        info.name = "voice.wav";
        shadowOf(screen).receiveResult(pick, 1008, new Intent().putExtra("audioInfo", info));

        ToolsHomeDriver.waitFor("the recognition answer", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("not available"), 30);

        // The free use is spent: a second try stops at the VIP gate.
        ToolsHomeDriver.letRun(1);
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("com.aldatro.video.widget.NewVipActivity", ToolsHomeDriver.nextStarted().getComponent().getClassName());
    }
}
