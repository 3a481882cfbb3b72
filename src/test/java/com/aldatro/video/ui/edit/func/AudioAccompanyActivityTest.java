/*
 * Drives the vocal and accompaniment split from the home tab's tool 42 through the audio picker.
 * It checks that the split runs only once the local VIP flag is set, that both output files have
 * content and that the list shows one row. It also checks that a song that cannot be decoded ends
 * with a toast and the loading dialog closed. setUp starts the backend and clears the VIP flag and
 * the saved history under audio_accompany_history, so each test starts unpaid with no earlier
 * results. tearDown stops the backend, clears the flag again and destroys ARouter's instance.
 */
package com.aldatro.video.ui.edit.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.model.AudioSeparateItem;
import com.aldatro.video.widget.LoadingDialog;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import backend.BackendServer;
import config.ConfigStore;
import util.UserSession;

/** Vocal / accompaniment split, tool 42 on the 首页 tab; VIP only. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioAccompanyActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setVipLocal(false);
        // Null clears the saved split list, so the wait below can only pass on a result this test
        // produced.
        ConfigStore.getInstance().putObject("audio_accompany_history", null);
    }

    @After
    public void tearDown() {
        backend.stop();
        UserSession.getInstance().setVipLocal(false);
        // Destroys the router's singleton state so none of it carries over into the next test.
        ARouter.getInstance().destroy();
    }

    @Test
    public void pickedSongSplitsIntoVoiceAndAccompanimentForVipOnly() throws Exception {
        // Tool 42 on the home tab; the intent it starts is taken with nextStarted and launched as
        // the screen under test.
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 42);
        AudioAccompanyActivity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());
        ToolsHomeDriver.click(screen.findViewById(R.id.ll_voice));
        Intent pick = ToolsHomeDriver.nextStarted();
        assertEquals("com.aldatro.video.ui.editor.music.SelectAudioActivity", pick.getComponent().getClassName());
        // Two one-second sine sources merged by amerge into one two-channel song, giving the split
        // real audio to work on.
        File song = ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), "song.m4a"), "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-f", "lavfi", "-i", "sine=frequency=880:duration=1", "-filter_complex", "amerge=inputs=2");

        // Unpaid (and signed out): the VIP page's sign-in comes first, nothing is split.
        ToolsHomeDriver.pickAudio(screen, pick, song);
        // The sign-in screen opens in place of any split, because the user is neither VIP nor
        // signed in.
        assertEquals("com.aldatro.video.ui.other.UserAgreementActivity", ToolsHomeDriver.nextStarted().getComponent().getClassName());

        UserSession.getInstance().setVipLocal(true);
        // The picker is opened again because the first pick was used up at the gate.
        ToolsHomeDriver.click(screen.findViewById(R.id.ll_voice));
        ToolsHomeDriver.pickAudio(screen, ToolsHomeDriver.nextStarted(), song);
        RecyclerView list = screen.findViewById(R.id.rv_items);
        // Polls, with a limit of 60, until the history list the screen saves holds an item; the
        // RecyclerView is checked only after the result is stored.
        ToolsHomeDriver.waitFor("the separated tracks", () -> {
            List<AudioSeparateItem> saved = ConfigStore.getInstance().getTypedObject("audio_accompany_history",
                    new TypeToken<List<AudioSeparateItem>>() { }.getType());
            return saved != null && !saved.isEmpty();
        }, 60);
        AudioSeparateItem item = ((List<AudioSeparateItem>) ConfigStore.getInstance().getTypedObject("audio_accompany_history",
                new TypeToken<List<AudioSeparateItem>>() { }.getType())).get(0);
        // Both paths, voidAudio and backAudio, must name non-empty files; a missing file has
        // length 0, so this check fails for it too.
        assertTrue(new File(item.voidAudio).length() > 0);
        assertTrue(new File(item.backAudio).length() > 0);
        // One picked song gives exactly one row in the list.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void unreadableSongTakesTheWaitingIndicatorDown() throws Exception {
        // VIP from the start, so the pick goes straight to decoding with no gate in between.
        UserSession.getInstance().setVipLocal(true);
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 42);
        AudioAccompanyActivity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.click(screen.findViewById(R.id.ll_voice));
        // A song file no decoder can read: its sound can't be taken out, the failure is told.
        File broken = new File(tmp.getRoot(), "broken.mp3");
        Files.write(broken.toPath(), new byte[4096]);
        // Toast count taken before the pick, so the wait below only passes on a toast shown after
        // it.
        int toasts = ShadowToast.shownToastCount();
        ToolsHomeDriver.pickAudio(screen, ToolsHomeDriver.nextStarted(), broken);
        // The dialog is captured right after the pick, while it still shows, so the same object
        // can be checked as closed later.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof LoadingDialog);
        ToolsHomeDriver.waitFor("the failure's message", () -> ShadowToast.shownToastCount() > toasts, 30);
        // One more idle so anything posted after the toast runs before the dialog is checked.
        ToolsHomeDriver.idle(1);
        assertFalse(waiting.isShowing());
    }
}
