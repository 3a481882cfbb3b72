/*
 * Drives the text-to-video flow end to end under Robolectric. Each test opens the main screen,
 * taps home tool 35, downloads the first template the local backend lists through its preview
 * dialog, types a text, and then checks one outcome. screenWithTemplateAndText relies on setUp
 * having started the backend and reset the VIP flag, the one-time speech-to-text flag and the tap
 * debounce, because those static stores outlive each test. The tests cover spoken subtitles with a
 * VIP-gated export, the sign-in gate and the single free speech-to-text use, an animation picked
 * with no subtitle, and the text pages across a rotation.
 */
package com.aldatro.video.ui.TextVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import java.io.File;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.MainV3Activity;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import backend.BackendServer;
import config.ConfigStore;
import util.ClickDebounceUtil;
import util.UserSession;

/** Text to video, opened from the 首页 tab (HomeFragment tool 35). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TextVideoTest {
    /**
     * Started anew in setUp and stopped in tearDown, so each test talks to its own server.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Started before anything opens, so the template list, the speech and the matching
        // requests the screens make get an answer.
        backend = ToolsHomeDriver.startBackend();
        // Unpaid by default, so the first export tap opens the VIP screen; the export test turns
        // VIP on itself.
        UserSession.getInstance().setVipLocal(false);
        // Cleared so the first btn_audio tap counts as the one free use of speech-to-text.
        ConfigStore.getInstance().putBoolean("has_use_audio_text", false);
        // The tap debounce is static and the clock restarts with each test: a tap on another id forgets earlier tests' taps.
        ClickDebounceUtil.isFastClick(-1, 0);
        // Storage and media reads are granted up front, so no permission prompt comes between the
        // taps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }

    @After
    public void tearDown() {
        backend.stop();
        // An empty id is a signed-out user, which is what screenWithTemplateAndText("") uses in
        // the login test.
        UserSession.getInstance().setUserId("");
        // The router's state is static; destroying it lets the next test start the router over.
        ARouter.getInstance().destroy();
    }

    /** Opens the screen from the 首页 tab, downloads the backend's template through its preview dialog and types a text. */
    private static TextVideoActivity screenWithTemplateAndText(String user) throws InterruptedException {
        MainV3Activity main = ToolsHomeDriver.openMain();
        UserSession.getInstance().setUserId(user); // after the start, which reads the stored session back
        // The tap records the start of the text-to-video screen as an intent; it does not build
        // the activity.
        ToolsHomeDriver.tapHomeTool(main, 35);
        // launch turns the recorded intent into a running activity; the cast fails if the tool
        // opened any other screen.
        TextVideoActivity screen = (TextVideoActivity) ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());
        RecyclerView list = screen.findViewById(R.id.rv_items);
        // A row that is not yet laid out has no view holder to tap, so the wait needs both the
        // backend's items and row 0 bound.
        ToolsHomeDriver.waitFor("the templates listed", () -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null, 20);
        ToolsHomeDriver.assertLabelsRead(list);
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView);
        ToolsHomeDriver.letRun(1);
        // letRun(1) gives the row tap time to show the preview dialog, which is then found by its
        // fragment tag.
        TextVideoPreviewDialog dialog = (TextVideoPreviewDialog) screen.getSupportFragmentManager().findFragmentByTag("TextVideoPreviewDialog");
        assertNotNull(dialog);
        ToolsHomeDriver.assertLabelsRead(dialog.getView().getRootView());
        ToolsHomeDriver.click(dialog.getView().findViewById(R.id.btn_download));
        // Waiting until the dialog leaves the fragment manager keeps the text from being typed
        // before the download has finished.
        ToolsHomeDriver.waitFor("the preview dialog closed", () -> !dialog.isAdded(), 20);

        ((EditText) screen.findViewById(R.id.et_content)).setText("Hello there. This is a short story!");
        // Returned with the two-sentence text in et_content; each caller's next tap starts from
        // this state.
        return screen;
    }

    @Test
    public void typedTextBecomesSpokenSubtitlesAndExportAsksForVip() throws Exception {
        // A signed-in user, so btn_next goes on to the editor rather than to sign-in.
        TextVideoActivity screen = screenWithTemplateAndText("u1");
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_next));
        Intent edit = ToolsHomeDriver.nextStarted();
        assertNotNull(edit);
        assertEquals(TextVideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isAutoResource", false));
        // configString is JSON; its ttsId names the voice, here "en".
        assertEquals("en", new JsonParser().parse(edit.getStringExtra("configString")).getAsJsonObject().get("ttsId").getAsString());

        // The editor speaks each subtitle (backend TTS) and matches a picture or clip to each (backend match).
        TextVideoEditActivity editor = (TextVideoEditActivity) ToolsHomeDriver.launch(edit);
        // templateFolder is the project directory whose musics and assets folders the editor fills
        // while it works.
        File project = new File(edit.getStringExtra("templateFolder"));
        RecyclerView texts = editor.findViewById(R.id.rv_textList);
        // On the phone's preview the two sentences are two lines of one subtitle: one spoken clip, and the list shows the two lines and the subtitle's footer.
        ToolsHomeDriver.waitFor("the matched music and footage", () -> count(new File(project, "musics")) == 1 && count(new File(project, "assets")) >= 1
                && texts.getAdapter().getItemCount() == 3, 60);
        ToolsHomeDriver.assertLabelsRead(editor.getWindow().getDecorView());
        // A total other than 0:00 shows that the timeline took on the spoken clip's length.
        assertNotEquals("0:00", ((TextView) editor.findViewById(R.id.tv_total_time)).getText().toString());

        ToolsHomeDriver.click(editor.findViewById(R.id.btn_output));
        // Unpaid, so export starts the VIP screen instead of compiling.
        assertEquals("com.aldatro.video.widget.NewVipActivity", ToolsHomeDriver.nextStarted().getComponent().getClassName());

        // Paid: the export compiles the spoken, matched timeline to a file.
        UserSession.getInstance().setVipLocal(true);
        // With VIP set locally, the same tap now exports; the wait needs exactly one video with
        // bytes in the gallery.
        ToolsHomeDriver.click(editor.findViewById(R.id.btn_output));
        ToolsHomeDriver.waitFor("the exported video saved", () -> ToolsHomeDriver.galleryVideos(editor.getContentResolver()).size() == 1
                && ToolsHomeDriver.galleryVideos(editor.getContentResolver()).get(0).length() > 0, 60);
    }

    @Test
    public void nextNeedsLoginAndSpeechToTextIsFreeOnce() throws Exception {
        // Empty id: the screen is reached signed out.
        TextVideoActivity screen = screenWithTemplateAndText("");
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_next));
        assertEquals("com.aldatro.video.ui.other.UserAgreementActivity", ToolsHomeDriver.nextStarted().getComponent().getClassName());
        // Nothing starts after the sign-in screen, so the editor was not opened behind it.
        assertNull(ToolsHomeDriver.nextStarted());

        UserSession.getInstance().setUserId("u1");
        // Signed in now; the first btn_audio tap must both spend the free use and show its popup.
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_audio));
        assertTrue(ConfigStore.getInstance().getBoolean("has_use_audio_text"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // Dismissed and idled so the popup is gone before the second tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_audio));
        // With the free use spent and no VIP, the second tap goes to the VIP screen.
        assertEquals("com.aldatro.video.widget.NewVipActivity", ToolsHomeDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void animationPickedBeforeAnySubtitleIsTaken() throws Exception {
        // Punctuation alone makes no subtitle, so the text style has no animation yet.
        TextVideoActivity screen = screenWithTemplateAndText("u1");
        ((EditText) screen.findViewById(R.id.et_content)).setText("...");
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_next));
        TextVideoEditActivity editor = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        // letRun(3) lets the editor settle with an empty subtitle list before the menu is used.
        ToolsHomeDriver.letRun(3);
        tapMenuItem(editor, "动画");
        RecyclerView anims = editor.findViewById(R.id.rv_anims);
        ToolsHomeDriver.click(ToolsHomeDriver.row(anims, 1));
        // The picked row's iv_img_bg shows it as selected, so the pick held even with no subtitle
        // to take it.
        assertEquals(View.VISIBLE, ToolsHomeDriver.row(anims, 1).findViewById(R.id.iv_img_bg).getVisibility());
    }

    @Test
    public void textPagesStayWhenTheEditorIsTurned() throws Exception {
        TextVideoActivity screen = screenWithTemplateAndText("u1");
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_next));
        TextVideoEditActivity editor = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        RecyclerView texts = editor.findViewById(R.id.rv_textList);
        // Three rows: the two lines of the one subtitle and its footer, as in the first test.
        ToolsHomeDriver.waitFor("the subtitles", () -> texts.getAdapter().getItemCount() == 3, 60);
        tapMenuItem(editor, "文字");
        Intent edit = ToolsHomeDriver.nextStarted();
        assertEquals(TextVideoTextEditActivity.class.getName(), edit.getComponent().getClassName());
        // Built with a controller rather than launch, so the test keeps a handle it can call
        // configurationChange on.
        ActivityController<TextVideoTextEditActivity> pages = Robolectric.buildActivity(TextVideoTextEditActivity.class, edit).setup();
        ToolsHomeDriver.idle(1);
        int shown = pages.get().<LinearLayout>findViewById(R.id.ll_scroll_content).getChildCount();
        assertTrue(shown > 0);

        // Landscape qualifiers and then configurationChange recreate the activity; the page count
        // must match the count taken before.
        RuntimeEnvironment.setQualifiers("+land");
        pages.configurationChange();
        ToolsHomeDriver.idle(1);
        assertEquals(shown, pages.get().<LinearLayout>findViewById(R.id.ll_scroll_content).getChildCount());
    }

    /** Taps the item of the editor's bottom menu that shows the label. */
    @SuppressWarnings("unchecked")
    private static void tapMenuItem(TextVideoEditActivity editor, String label) {
        // mainRecycler holds the bottom menu; its items are VevEditorBean whose getName is the
        // label shown.
        RecyclerView menu = editor.<TextVideoEditActivity.TextVideoMenuView>findViewById(R.id.menuView).mainRecycler;
        RecyclerAdapter<VevEditorBean> adapter = (RecyclerAdapter<VevEditorBean>) menu.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (label.equals(adapter.getItem(i).getName())) {
                // The first item whose name matches is tapped; a missing label fails the test with
                // that label.
                ToolsHomeDriver.click(ToolsHomeDriver.row(menu, i));
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private static int count(File dir) {
        String[] names = dir.list();
        // list() is null while the folder doesn't exist yet; counting that as zero keeps the wait
        // polling instead of throwing.
        return names == null ? 0 : names.length;
    }
}
