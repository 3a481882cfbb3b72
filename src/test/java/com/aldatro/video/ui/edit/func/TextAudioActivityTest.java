/*
 * Tests the text-to-speech screen reached through its route. The first test picks a voice in
 * TextAudioSelectActivity, where using a voice is refused until the local VIP flag is on. It then
 * hands the picker's result back to the screen, submits typed text and checks that the saved
 * speech is a non-empty MP3. The other two tests fill the history directly and rename its first
 * entry. A name holding a slash must leave the file in place, and another entry's name must not
 * overwrite that entry's file. setUp starts the backend and resets VIP, free use and history;
 * tearDown stops the backend, resets VIP and destroys ARouter's instance.
 */
package com.aldatro.video.ui.edit.func;

import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.model.TextAudioListBean;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import backend.BackendServer;
import com.aldatro.video.widget.ExitInputDialog;
import media.MediaFileUtils;
import config.ConfigStore;
import util.UserSession;

/** Text to speech, opened by its route; voice from the voice picker, speech from the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TextAudioActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setVipLocal(false);
        ConfigStore.getInstance().putBoolean("has_use_text_audio", false);
        ConfigStore.getInstance().putObject("textAudioAllItem", null);
    }

    @After
    public void tearDown() {
        backend.stop();
        UserSession.getInstance().setVipLocal(false);
        ARouter.getInstance().destroy();
    }

    /**
     * Polls, with a limit of 20, until a shown RecyclerView with at least one row is found; the
     * search repeats on each poll because the list fills later. The one-element array lets the
     * lambda hand out the view it found.
     */
    private static RecyclerView voices(Activity picker) throws InterruptedException {
        RecyclerView[] found = new RecyclerView[1];
        ToolsHomeDriver.waitFor("the voices listed", () -> (found[0] = find(picker.getWindow().getDecorView())) != null
                && found[0].getChildCount() > 0, 20);
        return found[0];
    }

    /**
     * Depth-first search that returns the first shown RecyclerView in child order, or null; a
     * hidden RecyclerView is still a ViewGroup, so its children are searched.
     */
    private static RecyclerView find(View v) {
        if (v instanceof RecyclerView && v.isShown()) {
            return (RecyclerView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = find(g.getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    public void typedTextBecomesSpeechWithAVoiceChosenByAVip() throws Exception {
        // Opened by its route rather than from the home tab.
        TextAudioActivity screen = (TextAudioActivity) ToolsHomeDriver.open("/ui/same/TextAudioActivity");
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());
        click(screen.findViewById(R.id.ll_select_audio));
        Intent pickIntent = ToolsHomeDriver.nextStarted();
        Activity picker = ToolsHomeDriver.launch(pickIntent);
        assertTrue(picker instanceof TextAudioSelectActivity);
        click(voices(picker).getChildAt(0));
        View row = voices(picker).getChildAt(0); // the list rebinds its rows once a voice was heard
        ToolsHomeDriver.assertLabelsRead(picker.getWindow().getDecorView());

        // Unpaid: choosing a voice stops at the VIP gate.
        click(row.findViewById(R.id.btn_use));
        // Still open: the gate stopped the choice, and no result was returned.
        assertFalse(picker.isFinishing());

        UserSession.getInstance().setVipLocal(true);
        click(row.findViewById(R.id.btn_use));
        // With VIP the picker finishes with RESULT_OK; its result intent is then passed to the
        // screen with receiveResult, as onActivityResult would deliver it.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(screen).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        ((EditText) screen.findViewById(R.id.et_feed_content)).setText("hello world");
        click(screen.findViewById(R.id.btn_submit));

        // Polls, with a limit of 30, until the history holds a spoken item.
        ToolsHomeDriver.waitFor("the speech saved", () -> {
            TextAudioListBean list = ConfigStore.getInstance().getObject("textAudioAllItem", TextAudioListBean.class);
            return list != null && list.items != null && !list.items.isEmpty();
        }, 30);
        TextAudioListBean.TextItem item = ConfigStore.getInstance()
                .getObject("textAudioAllItem", TextAudioListBean.class).items.get(0);
        File speech = new File(item.filePath);
        // More than 1000 bytes, so the file holds audio and is not just a name.
        assertTrue(speech.length() > 1000);
        byte[] head = Files.readAllBytes(speech.toPath());
        // An MP3 starts either with an ID3 tag or with an MPEG frame sync of eleven set bits: the
        // whole first byte 0xFF and the top three bits of the second byte, masked by 0xE0.
        assertTrue(item.filePath + " is MP3, as its name says", item.filePath.endsWith(".mp3")
                && (new String(head, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3") || (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0));
        assertNotNull(item.name);
    }

    /** Puts the speeches in the history, opens it from the screen's 历史 and renames its first one to the typed name. */
    private static TextAudioListBean.TextItem renameFirst(String typed, File... speeches) throws Exception {
        // Items are built in argument order, each with its path as filePath and localPath and its
        // file name as name, so item 0 is the first file passed.
        TextAudioListBean list = new TextAudioListBean();
        list.items = new ArrayList<>();
        for (File speech : speeches) {
            TextAudioListBean.TextItem item = new TextAudioListBean.TextItem();
            item.filePath = item.localPath = speech.getPath();
            item.name = speech.getName();
            list.items.add(item);
        }
        ConfigStore.getInstance().putObject("textAudioAllItem", list);
        TextAudioActivity screen = (TextAudioActivity) ToolsHomeDriver.open("/ui/same/TextAudioActivity");
        click(screen.findViewById(R.id.tv_right));
        Activity history = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        click(ToolsHomeDriver.row(history.findViewById(R.id.rv_tts_result), 0).findViewById(R.id.iv_more));
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnRename));
        ExitInputDialog dialog = (ExitInputDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText(typed);
        click(dialog.findViewById(R.id.tv_sure));
        // Read back from the store after the dialog is confirmed, so the returned entry reflects
        // what the rename saved.
        return ConfigStore.getInstance().getObject("textAudioAllItem", TextAudioListBean.class).items.get(0);
    }

    private static File speech(String name, String content) throws Exception {
        // Files go under the cache path's music folder; mkdirs changes nothing when the folder
        // already exists.
        File dir = new File(MediaFileUtils.getCachePath(RuntimeEnvironment.getApplication()), "music");
        dir.mkdirs();
        // The content is plain text, not audio: the rename tests look only at paths and bytes.
        return Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    public void aNameTheFileCannotTakeLeavesTheSpeechWhereItIs() throws Exception {
        File speech = speech("A-hello-1.mp3", "hello");
        // day/night holds a path separator, so it is not a single file name; the entry must keep
        // its old path, and the file must still exist.
        TextAudioListBean.TextItem item = renameFirst("day/night", speech);
        assertEquals(speech.getPath(), item.filePath);
        assertTrue(new File(item.filePath).exists());
    }

    @Test
    public void theNameOfAnotherSpeechDoesNotReplaceIt() throws Exception {
        File first = speech("A-hello-1.mp3", "hello");
        File second = speech("A-world-2.mp3", "world");
        // The first speech is renamed to the second's name without .mp3; the second file must
        // still read world afterwards, so it was not overwritten.
        renameFirst("A-world-2", first, second);
        assertEquals("world", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
    }
}
