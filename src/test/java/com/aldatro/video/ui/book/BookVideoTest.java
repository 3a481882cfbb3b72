package com.aldatro.video.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import app.edit.handler.MainEditHandler;
import com.aldatro.video.ui.edit.BaseEditorActivity;
import com.aldatro.video.ui.edit.BookEditorActivity;
import com.aldatro.video.ui.same.SameTemplateTest;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import backend.BackendServer;
import util.ClickDebounceUtil;
import util.FileUtils;
import media.MediaFileUtils;
import util.UserSession;

/** Book-list video, tool 24 on the 首页 tab. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BookVideoTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setVipLocal(false);
        UserSession.getInstance().setUserId("u1");
        ClickDebounceUtil.isFastClick(-1, 0);
    }

    @After
    public void tearDown() {
        backend.stop();
        UserSession.getInstance().setUserId("");
        ARouter.getInstance().destroy();
    }

    @Test
    public void bookTemplateOpensItsPagesAndThePageDurationPanel() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 24);
        BookVideoActivity books = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        RecyclerView list = books.findViewById(R.id.rv_sames);
        // The book screen unpacks the shape masks (jy_mask.zip) its templates' layers are cut with.
        File masks = new File(MediaFileUtils.getExternalFilesPath(books), "jy_mask");
        ToolsHomeDriver.waitFor("the shape masks", () -> masks.list() != null && masks.list().length == 3, 20);
        ToolsHomeDriver.waitFor("the book template listed", () -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null, 20);
        // The book list fills its page: the title bar and the banner with its close above it take under a fifth.
        int page = books.findViewById(android.R.id.content).getHeight();
        assertTrue(list.getHeight() + " of " + page, list.getHeight() > page * 4 / 5);
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView);
        Intent[] edit = new Intent[1];
        ToolsHomeDriver.waitFor("the book editor started", () -> (edit[0] = ToolsHomeDriver.nextStarted()) != null, 20);
        assertEquals(BookEditorActivity.class.getName(), edit[0].getComponent().getClassName());
        File project = new File(edit[0].getStringExtra("type_template_file"));
        assertTrue(new File(project, "editor.json").exists());

        BookEditorActivity editor = (BookEditorActivity) ToolsHomeDriver.launch(edit[0]);
        RecyclerView pages = editor.findViewById(R.id.mBookPageRecyclerView);
        RecyclerView actions = editor.findViewById(R.id.rl_bottom_action);
        ToolsHomeDriver.waitFor("the two pages", () -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2
                && actions.getAdapter() != null && actions.getAdapter().getItemCount() == 8, 30);
        ToolsHomeDriver.assertLabelsRead(editor.getWindow().getDecorView());
        // No edit frame over the page on open; a tap on the page selects it and shows the frame, 预览 takes it off. The
        // page cards show their pictures and numbers, the selected one 1.2 times larger.
        View frame = editor.findViewById(R.id.rl_drag_parent);
        assertFalse(frame.isShown());
        View live = editor.findViewById(R.id.liveWindow), box = editor.findViewById(R.id.dragLayout);
        ToolsHomeDriver.touch(live);
        assertTrue(frame.isShown());
        assertFramed(live, box);
        ToolsHomeDriver.click(editor.findViewById(R.id.mPreviewView));
        assertFalse(frame.isShown());
        assertEquals(card(pages, 1) * 1.2, card(pages, 0), 1);

        // The page-duration panel (the second tool) opens on the first page, with its duration, above the seek bar.
        View tool = ToolsHomeDriver.row(actions, 1);
        assertNotNull(SameTemplateTest.findText(tool, "时长"));
        ToolsHomeDriver.click(tool);
        ToolsHomeDriver.waitFor("the page duration panel", () -> editor.findViewById(R.id.tv_page_duration) != null, 5);
        TextView duration = editor.findViewById(R.id.tv_page_duration);
        assertEquals("当前页时长：3.0s", duration.getText().toString());
        ToolsHomeDriver.waitFor("the page duration shown", () -> duration.getHeight() > 0, 3);
        assertTrue(duration.getHeight() > 0);
        ToolsHomeDriver.assertLabelsRead(editor.getWindow().getDecorView());

        // The panel lies under the page preview (over the page list); its bar, dragged from 3 s to 8 s, makes the first page
        // 8 s long: the total goes from 0:06 to 0:11, and both pages stay.
        View bar = editor.findViewById(R.id.bubbleSeekBar);
        TextView total = editor.findViewById(R.id.tv_current_total);
        panel(editor, R.id.tv_page_duration);
        assertEquals("0:06", total.getText().toString());
        float y = bar.getHeight() / 2f;
        float from = (3 - 0.2f) / 19.8f, to = (8 - 0.2f) / 19.8f; // on the bar's 0.2 s to 20 s
        ToolsHomeDriver.swipe(bar, bar.getWidth() * from, y, bar.getWidth() * (from + to) / 2, y, bar.getWidth() * to, y);
        ToolsHomeDriver.idle(3);
        assertEquals("当前页时长：8.0s", duration.getText().toString());
        assertEquals("0:11", total.getText().toString());
        assertEquals(2, pages.getAdapter().getItemCount());

        // 撤销/重做: with page 1 at 12 s too (0:20), 撤销 brings page 1 back, then page 0; 重做 sets them again; a new 时长
        // after a 撤销 leaves nothing to redo.
        View undo = editor.findViewById(R.id.iv_recallPre), redo = editor.findViewById(R.id.iv_recallNext);
        ToolsHomeDriver.click(editor.findViewById(R.id.iv_sure_apply));
        ToolsHomeDriver.click(ToolsHomeDriver.row(pages, 1));
        assertTrue(card(pages, 1) > card(pages, 0));
        ToolsHomeDriver.click(tool);
        dragDuration(editor, 3, 12);
        String[] states = {"0:06 3.0 3.0", "0:11 8.0 3.0", "0:20 8.0 12.0"};
        assertEquals(states[2], state(editor));
        for (int i = 1; i >= 0; i--) {
            ToolsHomeDriver.click(undo);
            ToolsHomeDriver.idle(3);
            assertEquals(states[i], state(editor));
        }
        assertFalse(undo.isEnabled());
        for (int i = 1; i <= 2; i++) {
            ToolsHomeDriver.click(redo);
            ToolsHomeDriver.idle(3);
            assertEquals(states[i], state(editor));
        }
        assertFalse(redo.isEnabled());
        ToolsHomeDriver.click(undo);
        ToolsHomeDriver.idle(3);
        ToolsHomeDriver.click(ToolsHomeDriver.row(pages, 1));
        ToolsHomeDriver.click(tool);
        dragDuration(editor, 3, 5);
        assertEquals("0:13 8.0 5.0", state(editor));
        assertFalse(redo.isEnabled());
        ToolsHomeDriver.click(editor.findViewById(R.id.iv_sure_apply));

        // 音乐 on the template without music: 更换音乐 → the music picker → a 10 s music, on the engine; the 音量 and start
        // bars, tapped at their middle, set its gain and trim, in the draft too; 删除 takes it off; reopened, 更换音乐 adds it.
        File song = ToolsHomeDriver.ffmpeg(new File(editor.getCacheDir(), "song.mp4"), "-f", "lavfi", "-i", "sine", "-t", "10");
        ToolsHomeDriver.click(ToolsHomeDriver.row(actions, 2));
        ToolsHomeDriver.click(editor.findViewById(R.id.btn_music_change));
        ToolsHomeDriver.pickAudio(editor, ToolsHomeDriver.nextStarted(), song);
        View music = panel(editor, R.id.btn_music_change);
        for (int id : new int[]{R.id.bubbleSeekBar, R.id.bubbleSeekBarTime}) {
            View seek = music.findViewById(id);
            ToolsHomeDriver.touch(seek, seek.getWidth() / 2f, seek.getHeight() / 2f);
        }
        assertEquals("song.mp4 0.5 5.0", music(editor));
        File draft = new File(handler(editor).getComposition().editorDirectory, "composition.json");
        ToolsHomeDriver.waitFor("the music in the draft", () -> {
            String saved = String.valueOf(FileUtils.readStringFromPath(draft.getPath()));
            return saved.contains("\"musicTrimRangeStart\":5.0,") && saved.contains("\"volume\":50,") && saved.contains("\"name\":\"song.mp4\"");
        }, 10);
        ToolsHomeDriver.click(editor.findViewById(R.id.iv_sure_apply));
        ToolsHomeDriver.click(ToolsHomeDriver.row(actions, 2));
        ToolsHomeDriver.click(editor.findViewById(R.id.iv_music_del));
        assertEquals("", music(editor));
        ToolsHomeDriver.click(editor.findViewById(R.id.iv_sure_apply));
        ToolsHomeDriver.click(ToolsHomeDriver.row(actions, 2));
        ToolsHomeDriver.click(editor.findViewById(R.id.btn_music_change));
        ToolsHomeDriver.pickAudio(editor, ToolsHomeDriver.nextStarted(), song);
        assertEquals("song.mp4 1.0 0.0", music(editor));
        ToolsHomeDriver.click(editor.findViewById(R.id.iv_sure_apply));

        // The text tool: a text typed, then cleared, and confirmed with the panel's ✓ is dropped: the panel closes and no
        // empty text box stays on the preview.
        ToolsHomeDriver.click(ToolsHomeDriver.row(actions, 0));
        EditText input = editor.findViewById(R.id.et_content);
        input.setText("hi");
        ToolsHomeDriver.idle(3);
        ToolsHomeDriver.click(editor.findViewById(R.id.iv_del));
        ViewGroup textPanel = (ViewGroup) input.getParent().getParent();
        ToolsHomeDriver.click(textPanel.getChildAt(textPanel.getChildCount() - 1).findViewById(R.id.iv_ok));
        assertFalse(input.isAttachedToWindow());
        assertFalse("no empty text box left on the preview", editor.findViewById(R.id.rl_drag_parent).isShown());

        // 画中画 on page 2 → 添加画中画 → a picture: it starts where page 2 starts; no 音量. 替换 with a 5 s video with sound:
        // its 音量 bar, released at 40 %, sets the engine's gain.
        ToolsHomeDriver.click(ToolsHomeDriver.row(pages, 1));
        ToolsHomeDriver.click(ToolsHomeDriver.row(actions, 3));
        ToolsHomeDriver.click(editor.findViewById(R.id.btn_add));
        ToolsHomeDriver.pick(ToolsHomeDriver.person(editor.getCacheDir()));
        LayerAssetComposition layer = handler(editor).getComposition().layers.get(0);
        long page2 = handler(editor).getTimeline().getVideoTrackByIndex(0).getClipByIndex(1).getInPoint();
        assertEquals(page2, handler(editor).getTimelineController().getVideoClip(layer.asset).getInPoint());
        assertFalse(panel(editor, R.id.btn_add).findViewById(R.id.bubbleSeekBar).isShown());
        ToolsHomeDriver.letRun(1); // the picker opens once in 0.8 s (of real time)
        ToolsHomeDriver.click(editor.findViewById(R.id.btn_p_in_p_change));
        ToolsHomeDriver.pick(ToolsHomeDriver.ffmpeg(new File(editor.getCacheDir(), "voice.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine", "-t", "5", "-pix_fmt", "yuv420p"));
        View volume = panel(editor, R.id.btn_add).findViewById(R.id.bubbleSeekBar);
        assertTrue(volume.isShown());
        ToolsHomeDriver.touch(volume, volume.getWidth() * 0.4f, volume.getHeight() / 2f);
        Field gain = NvsClip.class.getDeclaredField("leftGain"); // the stand-in's kept gain
        gain.setAccessible(true);
        assertEquals(0.4f, (float) gain.get(handler(editor).getTimelineController().getVideoClip(layer.asset)), 0.01f);
        ToolsHomeDriver.click(editor.findViewById(R.id.iv_sure_apply));
        // A tap selects what lies under the finger, through the frame too: the PiP at the page's middle, the page at its
        // corner (framed on its edges), then the PiP near its left edge.
        ToolsHomeDriver.touch(live);
        assertEquals(layer.asset, handler(editor).getSelectedAsset());
        int[] pip = new int[2], at = new int[2];
        box.getLocationOnScreen(pip);
        live.getLocationOnScreen(at);
        ToolsHomeDriver.touch(live, 20, 20);
        assertTrue(handler(editor).getComposition().getAssets().contains(handler(editor).getSelectedAsset()));
        assertFramed(live, box);
        ToolsHomeDriver.touch(live, pip[0] + box.getPaddingLeft() + 10 - at[0], live.getHeight() / 2f);
        assertEquals(layer.asset, handler(editor).getSelectedAsset());

        // The export at once (看广告导出 on the export dialog; no ad has loaded yet) is as long as the pages: 13 s, with the music's audio.
        ToolsHomeDriver.click(editor.findViewById(R.id.btn_output));
        ToolsHomeDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        File exports = new File(MediaFileUtils.getCacheSubDir(editor, "jy_export_videos"));
        long[] length = new long[1];
        File[] files = new File[1];
        ToolsHomeDriver.waitFor("the exported video", () -> {
            File[] found = exports.listFiles((d, n) -> n.endsWith(".mp4"));
            NvsAVFileInfo info = found == null || found.length == 0 ? null : NvsStreamingContext.getInstance().getAVFileInfo((files[0] = found[0]).getPath());
            return info != null && (length[0] = info.getDuration()) > 0;
        }, 120);
        assertEquals(13_000_000L, length[0], 200_000L);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", files[0].getPath()).start();
        assertTrue(new String(probe.getInputStream().readAllBytes()).contains("audio"));
        // After the music (10 s) only the PiP sounds: its sine, at -21 dB on two channels, is about -29 dB at 40 %.
        Process level = new ProcessBuilder("ffmpeg", "-ss", "10.5", "-t", "2", "-i", files[0].getPath(), "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        Matcher loudest = Pattern.compile("max_volume: (\\S+) dB").matcher(new String(level.getInputStream().readAllBytes()));
        assertTrue(loudest.find());
        assertEquals(-29, Double.parseDouble(loudest.group(1)), 1.5);
    }

    /** The frame lies on the page: its box (the drag layout less its padding) on the page's edges, to the picture's fit. */
    private static void assertFramed(View page, View box) {
        int[] at = new int[2], frame = new int[2];
        page.getLocationOnScreen(at);
        box.getLocationOnScreen(frame);
        int pad = box.getPaddingLeft();
        int[] edges = {at[0], at[1], at[0] + page.getWidth(), at[1] + page.getHeight()};
        int[] boxed = {frame[0] + pad, frame[1] + pad, frame[0] + box.getWidth() - pad, frame[1] + box.getHeight() - pad};
        for (int i = 0; i < 4; i++) {
            assertEquals(Arrays.toString(edges) + " framed by " + Arrays.toString(boxed), edges[i], boxed[i], 2);
        }
    }

    /** The 时长 panel's bar dragged from one page length to another (on the bar's 0.2 s to 20 s). */
    private static void dragDuration(BookEditorActivity editor, float fromSeconds, float toSeconds) {
        ToolsHomeDriver.idle(3);
        View bar = editor.findViewById(R.id.bubbleSeekBar);
        float y = bar.getHeight() / 2f, from = bar.getWidth() * (fromSeconds - 0.2f) / 19.8f, to = bar.getWidth() * (toSeconds - 0.2f) / 19.8f;
        ToolsHomeDriver.swipe(bar, from, y, (from + to) / 2, y, to, y);
        ToolsHomeDriver.idle(3);
    }

    /** The open panel holding the view of the id; it lies under the page preview, which stays in sight. */
    private static View panel(BookEditorActivity editor, int id) {
        View panel = editor.findViewById(id), video = editor.findViewById(R.id.rl_video);
        while (panel.getParent() != editor.findViewById(R.id.rl_edit_parent)) panel = (View) panel.getParent();
        int[] at = new int[2], preview = new int[2];
        panel.getLocationOnScreen(at);
        video.getLocationOnScreen(preview);
        assertTrue("the panel under the preview", at[1] >= preview[1] + video.getHeight());
        return panel;
    }

    /** The width of the page's card in the list, after checking that the page's picture fills it and its number is on it. */
    private static int card(RecyclerView pages, int page) {
        View card = ToolsHomeDriver.row(pages, page).findViewById(R.id.rl_book_page);
        ImageView picture = card.findViewById(R.id.iv_book_page_pic);
        TextView number = card.findViewById(R.id.tv_book_page_num);
        assertTrue("the picture fills the card", picture != null && picture.getDrawable() instanceof BitmapDrawable && picture.getWidth() == card.getWidth() && picture.getHeight() == card.getHeight());
        assertTrue("the number on the card", number != null && number.getText().toString().equals("" + (page + 1)) && number.getHeight() > 0 && number.getBottom() <= card.getHeight());
        return card.getWidth();
    }

    private static MainEditHandler<?> handler(BookEditorActivity editor) throws ReflectiveOperationException {
        Field handler = BaseEditorActivity.class.getDeclaredField("editor");
        handler.setAccessible(true);
        return (MainEditHandler<?>) handler.get(editor);
    }

    /** The music on the engine: each audio clip's file, gain and trim in (s). */
    private static String music(BookEditorActivity editor) throws ReflectiveOperationException {
        NvsTimeline timeline = handler(editor).getTimeline();
        Field gain = NvsClip.class.getDeclaredField("leftGain"); // the stand-in's kept gain
        gain.setAccessible(true);
        StringBuilder s = new StringBuilder();
        for (int t = 0; t < timeline.audioTrackCount(); t++) {
            for (int c = 0; c < timeline.getAudioTrackByIndex(t).getClipCount(); c++) {
                NvsClip clip = timeline.getAudioTrackByIndex(t).getClipByIndex(c);
                s.append(String.format("%s %.1f %.1f", new File(clip.getFilePath()).getName(), gain.get(clip), clip.getTrimIn() / 1e6));
            }
        }
        return s.toString();
    }

    /** The total the editor shows and each page's length on the engine, in seconds. */
    private static String state(BookEditorActivity editor) throws ReflectiveOperationException {
        StringBuilder s = new StringBuilder(((TextView) editor.findViewById(R.id.tv_current_total)).getText());
        NvsVideoTrack track = handler(editor).getTimeline().getVideoTrackByIndex(0);
        for (int i = 0; i < track.getClipCount(); i++) {
            NvsVideoClip clip = track.getClipByIndex(i);
            s.append(String.format(" %.1f", (clip.getOutPoint() - clip.getInPoint()) / 1e6));
        }
        return s.toString();
    }
}
