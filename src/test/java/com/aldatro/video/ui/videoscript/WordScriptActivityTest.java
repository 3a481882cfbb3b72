/*
 * Checks the AI copywriting screen, opened from the AI tab through AiScreens. The test submits one
 * question, reads the answer row that heads the list and checks that the trial counter in
 * ConfigStore went from 0 to 1. It then presets the counter to 3 and expects the upgrade toast on
 * the next submission. AiScreens is started inside the test and stopped in tearDown.
 */
package com.aldatro.video.ui.videoscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testsupport.AiScreens;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import config.ConfigStore;

/** AI copywriting from the AI tab; the stand-in builds a plain script from the question; three free answers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WordScriptActivityTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        // Stops what screens.start set up, even when an assertion in the test failed.
        screens.stop();
    }

    @Test
    public void questionsAnswerIsListedThenTrialsEnd() throws Exception {
        screens.start(false);
        // The counter is reset so this run starts with all free answers left.
        ConfigStore.getInstance().putInt("ai_script_times_key", 0);
        AiScreens.tapFeature(AiScreens.openAiTab(), "AI copywriting");
        WordScriptActivity script = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(script.getWindow().getDecorView());
        ((EditText) script.findViewById(R.id.et_content)).setText("A 40 second video about a picnic");
        View commit = script.findViewById(R.id.btn_commit);

        ToolsHomeDriver.click(commit);
        // The test waits up to 20 for the commit button to be enabled again after the tap before
        // reading the list.
        ToolsHomeDriver.waitFor("the commit button enabled", commit::isEnabled, 20);
        // The answer heads the list, under its question: a script built from the question.
        RecyclerView list = script.findViewById(R.id.rv_items);
        ToolsHomeDriver.assertLabelsRead(list);
        View top = list.getChildAt(0);
        assertEquals("A 40 second video about a picnic", ((TextView) top.findViewById(R.id.tv_title)).getText().toString());
        String answer = ((TextView) top.findViewById(R.id.tv_content)).getText().toString();
        assertTrue(answer, answer.contains("Scene 1: Open with the question: A 40 second video about a picnic?"));
        // One answered question raises the stored counter by exactly one.
        assertEquals(1, ConfigStore.getInstance().getInt("ai_script_times_key"));

        // Setting the counter to 3 uses up every free answer, so the next tap must be refused.
        ConfigStore.getInstance().putInt("ai_script_times_key", 3);
        // Past the screen's one-second double-tap guard.
        ToolsHomeDriver.nextStarted();
        ToolsHomeDriver.click(commit);
        ToolsHomeDriver.nextStarted();
        // The refusal is shown as a toast rather than a new screen.
        assertEquals("试用次数已用完，请升级VIP后无限使用", ShadowToast.getTextOfLatestToast());
    }
}
