package com.aldatro.video.ui.videoscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import aijobs.AiScreens;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import config.ConfigStore;

/** A9: AI copywriting from the AI tab; the backend can't write here; three free answers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WordScriptActivityTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void questionGoesToBackendAndItsRefusalShowsThenTrialsEnd() throws Exception {
        screens.start(false);
        ConfigStore.getInstance().putInt("ai_script_times_key", 0);
        AiScreens.tapFeature(AiScreens.openAiTab(), "AI copywriting");
        WordScriptActivity script = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ((EditText) script.findViewById(R.id.et_content)).setText("A 40 second video about a picnic");
        View commit = script.findViewById(R.id.btn_commit);

        commit.performClick();
        assertFalse(commit.isEnabled());
        ToolsHomeDriver.waitFor("the commit button enabled", commit::isEnabled, 20);
        assertEquals("AI copywriting is not available in the stand-in backend", ShadowToast.getTextOfLatestToast());
        // A refused question uses no trial.
        assertEquals(0, ConfigStore.getInstance().getInt("ai_script_times_key"));

        ConfigStore.getInstance().putInt("ai_script_times_key", 3);
        // Past the screen's one-second double-tap guard.
        ToolsHomeDriver.nextStarted();
        commit.performClick();
        ToolsHomeDriver.nextStarted();
        assertEquals("试用次数已用完，请升级VIP后无限使用", ShadowToast.getTextOfLatestToast());
    }
}
