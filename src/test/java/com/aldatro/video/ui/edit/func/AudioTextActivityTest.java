/*
 * Walks speech to text from the home tab's tool 22 through its gates. Signed out, submit opens no
 * popup and leaves the free-use flag false. Signed in, the first submit spends the free use and
 * opens a source popup. After the result, a second submit opens the VIP page. The picked file is
 * the speech file AiScreens.speech builds from the given sentence, and the recognised text must
 * come back as a time-range line followed by words. AiScreens owns the backend for each test and
 * is stopped in tearDown, which also signs the user out.
 */
package com.aldatro.video.ui.edit.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.AiScreens;
import config.ConfigStore;
import util.UserSession;

/** Speech to text, from the 首页 tab's tool 22: sign-in, one free use (pocketsphinx behind the backend stand-in), then VIP. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioTextActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in each test with the sign-in state (false here) and stopped in tearDown.
     */
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
        UserSession.getInstance().setUserId("");
    }

    /**
     * Latest popup window the application has shown, or null if there has been none; it is read
     * fresh on each call because a newer popup replaces the old one.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void firstUseTurnsThePickedSpeechIntoTimedTextThenAsksForVip() throws Exception {
        screens.start(false);
        ConfigStore.getInstance().putBoolean("has_use_audio_text", false);
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapHomeTool(main, 22);
        AudioTextActivity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_submit));
        // Signed out, a tap must not open the source popup; the null case covers no popup ever
        // having been shown.
        assertTrue(popup() == null || !popup().isShowing());
        assertFalse(ConfigStore.getInstance().getBoolean("has_use_audio_text"));

        UserSession.getInstance().setUserId("u1");
        // Lets pending main-thread work run after the sign-in change before tapping again.
        ToolsHomeDriver.idle(1);
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_submit));
        // The flag is set as soon as the signed-in tap is made, before any text is recognised.
        assertTrue(ConfigStore.getInstance().getBoolean("has_use_audio_text"));
        ToolsHomeDriver.assertLabelsRead(popup().getContentView());
        ToolsHomeDriver.click(popup().getContentView().findViewById(R.id.btnAlbum));
        Intent pick = ToolsHomeDriver.nextStarted();
        assertEquals("com.aldatro.video.ui.editor.music.SelectAudioActivity", pick.getComponent().getClassName());

        ToolsHomeDriver.pickAudio(screen, pick, AiScreens.speech(tmp.newFile("voice.wav"), "hello world. the weather is good today."));

        EditText text = screen.findViewById(R.id.et_feed_content);
        ToolsHomeDriver.waitFor("the recognised text", () -> text.getText().length() > 0, 60);
        // One "start-end" line a recognised utterance, then its words.
        assertTrue(text.getText().toString(), text.getText().toString().matches("(\\d+:)?\\d+-(\\d+:)?\\d+\\n[a-z' ]+\\n(?s).*"));

        // The free use is spent: a second try stops at the VIP gate.
        ToolsHomeDriver.idle(1);
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_submit));
        assertEquals("com.aldatro.video.widget.NewVipActivity", ToolsHomeDriver.nextStarted().getComponent().getClassName());
    }
}
