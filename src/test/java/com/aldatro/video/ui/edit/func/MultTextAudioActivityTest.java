/*
 * Checks the multi-paragraph dubbing screen opened as tool 21 from the home tab. Two paragraphs
 * are submitted, the first with a pause tag inserted from the pause bar, and they must yield one
 * sizeable audio file in the saved history; after that, a changed text goes to the VIP page. A
 * second test checks that deleting a lone < or > leaves the other characters alone. setUp signs in
 * as u1 without VIP, marks the free use unspent and clears the history and text cache. tearDown
 * stops the backend, signs out and destroys ARouter's instance.
 */
package com.aldatro.video.ui.edit.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.Config;

import java.io.File;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import backend.BackendServer;
import config.ConfigStore;
import util.UserSession;

/** Multi-paragraph dubbing, tool 21 on the 首页 tab; first use free, then VIP. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MultTextAudioActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setVipLocal(false);
        UserSession.getInstance().setUserId("u1");
        // False makes the next submit the free one.
        ConfigStore.getInstance().putBoolean("has_use_text_audio", false);
        ConfigStore.getInstance().putObject("textAudioAllItem", null);
        ConfigStore.getInstance().putObject("flag_text_cache", null);
    }

    @After
    public void tearDown() {
        backend.stop();
        UserSession.getInstance().setUserId("");
        ARouter.getInstance().destroy();
    }

    private static TextAudioListBean history() {
        // Read back on every call because the screen rewrites textAudioAllItem; it is null until a
        // dubbing is saved, since setUp cleared it.
        return ConfigStore.getInstance().getObject("textAudioAllItem", TextAudioListBean.class);
    }

    @Test
    public void twoParagraphsAreSpokenIntoOneFileThenVipIsAsked() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 21);
        MultTextAudioActivity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());
        RecyclerView rows = screen.findViewById(R.id.rv_texts_info);
        ToolsHomeDriver.assertLabelsRead(rows);
        EditText first = rows.getChildAt(0).findViewById(R.id.et_content);
        first.setText("first paragraph");
        // With the caret in the box, the pause bar's 1 s button inserts its tag there.
        ToolsHomeDriver.touch(first);
        ToolsHomeDriver.touch(screen.findViewById(R.id.tv_pause_05));
        // The tag lands at the caret, after the typed text, giving exactly first paragraph<1s>.
        assertEquals("first paragraph<1s>", ((EditText) rows.getChildAt(0).findViewById(R.id.et_content)).getText().toString());
        // The first row's add button puts a second row in the list, taking the count from 1 to 2.
        ToolsHomeDriver.click(rows.getChildAt(0).findViewById(R.id.btn_add));
        assertEquals(2, rows.getAdapter().getItemCount());
        EditText second = ToolsHomeDriver.row(rows, 1).findViewById(R.id.et_content);
        second.setText("second paragraph");

        ToolsHomeDriver.click(screen.findViewById(R.id.btn_submit));
        // Polls, with a limit of 60, until the history holds an item.
        ToolsHomeDriver.waitFor("the dubbing saved to history", () -> history() != null && !history().items.isEmpty(), 60);
        File speech = new File(history().items.get(0).filePath);
        // More than 10000 bytes requires real audio content, not just a file that exists.
        assertTrue(speech.length() > 10000);

        // The free use is spent: a changed text now stops at the VIP page.
        second.setText("third");
        // Lets the text change be processed before the tap, so submit sees the changed text.
        ToolsHomeDriver.letRun(2);
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_submit));
        assertEquals("com.aldatro.video.widget.NewVipActivity", ToolsHomeDriver.nextStarted().getComponent().getClassName());
        // Still one item: the gated submit saved nothing new.
        assertEquals(1, history().items.size());
    }

    @Test
    public void aLoneAngleBracketIsDeletedLikeAnyCharacter() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 21);
        MultTextAudioActivity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        RecyclerView rows = screen.findViewById(R.id.rv_texts_info);
        EditText box = rows.getChildAt(0).findViewById(R.id.et_content);
        box.setText("3>2");
        // delete(1, 2) removes the single character at index 1, the >, which should leave 32.
        box.getText().delete(1, 2);
        // A new row rebinds the list: the first row keeps what the deletion left.
        ToolsHomeDriver.click(rows.getChildAt(0).findViewById(R.id.btn_add));
        assertEquals("32", ((EditText) ToolsHomeDriver.row(rows, 0).findViewById(R.id.et_content)).getText().toString());

        EditText second = ToolsHomeDriver.row(rows, 1).findViewById(R.id.et_content);
        second.setText("1<2");
        // Removes the <, the character that opens pause tags such as <1s>; only that character may
        // go, leaving 12.
        second.getText().delete(1, 2);
        // Runs pending work so any text watcher's change is applied before the row is read.
        ToolsHomeDriver.letRun(1);
        assertEquals("12", ((EditText) ToolsHomeDriver.row(rows, 1).findViewById(R.id.et_content)).getText().toString());
    }
}
