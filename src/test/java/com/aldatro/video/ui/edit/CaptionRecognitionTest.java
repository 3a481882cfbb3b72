package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import testsupport.AiScreens;
import backend.BackendServer;
import util.UserSession;

/**
 * From the 首页 tab's create button to the editor, text tool → 54 auto captions and 62 bilingual
 * captions. Unpaid, the VIP page (sign-in first) opens; with VIP (set here, in test code) the
 * timeline's speech comes back as timed captions (pocketsphinx behind the backend stand-in), and
 * English captions get Spanish ones under them (apertium).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CaptionRecognitionTest extends EditorTestBase {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setUserId("");
    }

    @After
    public void stopBackend() {
        backend.stop();
        UserSession.getInstance().setVipLocal(false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the chosen language is read off the screen
    public void autoCaptionsNeedVipThenTimedCaptionsAreTranslated() throws Exception {
        VEditorActivity activity = editorOnSpeech();
        tapMenuItem(activity, "文字");
        // 导入字幕's dialog is as wide as the name dialog; 确定 with nothing typed closes it.
        tapMenuItem(activity, "导入字幕");
        Dialog subtitles = ShadowDialog.getLatestDialog();
        assertTrue(((View) subtitles.findViewById(R.id.tv_content).getParent()).getWidth() >= 280 * activity.getResources().getDisplayMetrics().density);
        ToolsHomeDriver.click(subtitles.findViewById(R.id.tv_agree));
        tapMenuItem(activity, "识别字幕");
        assertEquals(UserAgreementActivity.class.getName(), nextStarted().getComponent().getClassName());

        UserSession.getInstance().setUserId("user-1");
        UserSession.getInstance().setVipLocal(true);
        tapMenuItem(activity, "识别字幕");
        ToolsHomeDriver.click(activity.findViewById(R.id.tv_start));
        List<VideoTextEntity> texts = activity.composition.videoTextEntities;
        ToolsHomeDriver.waitFor("recognised captions", () -> !texts.isEmpty(), 90);
        VideoTextEntity caption = texts.get(0);
        assertTrue(caption.getText(), caption.getText().matches("[a-z' ]+"));
        assertTrue(caption.isAutoReg);
        assertTrue(caption.getTimeRange().startTime >= 0 && caption.getTimeRange().duration > 0.2
                && caption.getTimeRange().getEndTime() < 4);

        // Bilingual captions: the language wheel swiped to its last language (Spanish), then OK.
        int captions = texts.size();
        tapMenuItem(activity, "双语字幕");
        View wheel = activity.findViewById(R.id.loopView);
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        ToolsHomeDriver.swipe(wheel, 5, wheel.getHeight() - 5, 5, wheel.getHeight() - 1005);
        // The chosen language, the wheel's middle fifth, reads on its ground.
        assertTrue(shownContrast(wheel, new Rect(0, wheel.getHeight() * 2 / 5, wheel.getWidth(), wheel.getHeight() * 3 / 5)) >= 4.5);
        View panel = wheel;
        while (panel.findViewById(R.id.tv_ok) == null) panel = (View) panel.getParent();
        ToolsHomeDriver.click(panel.findViewById(R.id.tv_ok));
        ToolsHomeDriver.waitFor("translated captions", () -> texts.size() == 2 * captions, 60);
        VideoTextEntity translated = texts.get(captions);
        assertTrue(translated.isLanguageTrans);
        assertFalse(translated.getText().isEmpty());
        assertFalse(translated.getText().equals(caption.getText()));
        assertEquals(caption.getTimeRange().startTime, translated.getTimeRange().startTime, 1e-9);

        // Batch edit: the caption's row tapped, its text typed in the edit row under the list, ✓, then 完成: the caption
        // says the typed text.
        tapTimelineItem(activity, caption);
        tapMenuItem(activity, "批量编辑");
        RecyclerView rows = activity.findViewById(R.id.iv_recycle);
        View captionRow = rowSaying(rows, caption.getText());
        ToolsHomeDriver.touch(captionRow.findViewById(R.id.tv_con));
        EditText input = activity.findViewById(R.id.et_content);
        ToolsHomeDriver.touch(input);
        input.setText("good morning");
        ToolsHomeDriver.click(activity.findViewById(R.id.iv_con_ok));
        ToolsHomeDriver.click(activity.findViewById(R.id.btn_finish));
        assertEquals("good morning", caption.getText());

        // Batch edit (of a recognised caption selected on the timeline): every caption selected, deleted (confirmed),
        // then finished: the composition keeps no caption.
        tapTimelineItem(activity, caption);
        tapMenuItem(activity, "批量编辑");
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        ToolsHomeDriver.click(activity.findViewById(R.id.btn_batch_del));
        ToolsHomeDriver.click(activity.findViewById(R.id.ll_choose_all));
        ToolsHomeDriver.click(activity.findViewById(R.id.btn_finish));
        ToolsHomeDriver.assertLabelsRead(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ToolsHomeDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnAlbum));
        ToolsHomeDriver.click(activity.findViewById(R.id.btn_finish));
        ToolsHomeDriver.waitFor("the captions deleted", () -> texts.stream().noneMatch(x -> x.isAutoReg), 20);
    }

    @Test
    public void aCaptionMergedDownKeepsItsWordsFirstAndItsStart() throws Exception {
        VEditorActivity activity = editorOnSpeech();
        UserSession.getInstance().setUserId("user-1");
        UserSession.getInstance().setVipLocal(true);
        tapMenuItem(activity, "文字");
        tapMenuItem(activity, "识别字幕");
        ToolsHomeDriver.click(activity.findViewById(R.id.tv_start));
        List<VideoTextEntity> texts = activity.composition.videoTextEntities;
        ToolsHomeDriver.waitFor("recognised captions", () -> !texts.isEmpty(), 90);
        VideoTextEntity caption = texts.get(0);
        String said = caption.getText();
        double start = caption.getTimeRange().startTime;

        // Batch edit: the first caption's row tapped, 向下合并 (the row under it, a caption or a silent stretch), ✓, 完成.
        tapTimelineItem(activity, caption);
        tapMenuItem(activity, "批量编辑");
        RecyclerView rows = activity.findViewById(R.id.iv_recycle);
        View captionRow = rowSaying(rows, said);
        ToolsHomeDriver.touch(captionRow.findViewById(R.id.tv_con));
        ToolsHomeDriver.click(activity.findViewById(R.id.btn_merge_down));
        ToolsHomeDriver.click(activity.findViewById(R.id.iv_con_ok));
        ToolsHomeDriver.click(activity.findViewById(R.id.btn_finish));
        VideoTextEntity merged = texts.stream().filter(t -> t.isAutoReg && t.getText().startsWith(said)).findFirst().orElse(null);
        assertNotNull("a caption starts with the words " + said, merged);
        assertEquals(start, merged.getTimeRange().startTime, 1e-9);
    }

    /** 导入字幕: a caption with a hyphenated word is taken as text, and the timed caption after it follows. */
    @Test
    public void importedSubtitlesKeepAHyphenatedLine() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 3));
        tapMenuItem(activity, "文字");
        tapMenuItem(activity, "导入字幕");
        Dialog subtitles = ShadowDialog.getLatestDialog();
        EditText content = subtitles.findViewById(R.id.tv_content);
        ToolsHomeDriver.touch(content);
        content.setText("00:00:00,000 --> 00:00:01,000\na well-known song\n00:00:01,000 --> 00:00:02,000\nthe second line\n");
        ToolsHomeDriver.click(subtitles.findViewById(R.id.tv_agree));
        idle(5);
        List<VideoTextEntity> texts = activity.composition.videoTextEntities;
        assertEquals(2, texts.size());
        assertEquals("a well-known song", texts.get(0).getText());
        assertEquals("the second line", texts.get(1).getText());
        assertEquals(1.0, texts.get(1).getTimeRange().startTime, 1e-6);
    }

    /** 创作 on the hub, a short spoken video picked: the editor on it. */
    private VEditorActivity editorOnSpeech() throws Exception {
        File speech = AiScreens.speech(new File(dir, "talk.wav"), "hello world. the weather is good today.");
        File video = ToolsHomeDriver.ffmpeg(new File(dir, "talk.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-i", speech.getPath(), "-shortest", "-pix_fmt", "yuv420p");
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.click(ToolsHomeDriver.openHome(main).getView().findViewById(R.id.ll_chuangzuo));
        pick(video);
        return open(VEditorActivity.class, nextStarted());
    }

    /** The batch edit list's row whose text is the given one. */
    private static View rowSaying(RecyclerView rows, String text) {
        for (int i = 0; ; i++) {
            View row = row(rows, i);
            if (text.contentEquals(((TextView) row.findViewById(R.id.tv_con)).getText())) return row;
        }
    }
}
