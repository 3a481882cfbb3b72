package com.aldatro.video.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import app.edit.handler.MainEditHandler;
import com.aldatro.video.ui.edit.BaseEditorActivity;
import com.aldatro.video.ui.edit.BookEditorActivity;
import com.aldatro.video.ui.same.SameTemplateJobTest;
import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsStreamingContext;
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

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import backend.BackendServer;
import util.ClickDebounceUtil;
import media.MediaFileUtils;
import util.UserSession;

/** V10: book-list video, tool 24 on the 首页 tab. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BookVideoJobTest {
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

        // The page-duration panel (the second tool) opens on the first page, with its duration, above the seek bar.
        View tool = ToolsHomeDriver.row(actions, 1);
        assertNotNull(SameTemplateJobTest.findText(tool, "时长"));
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
        int[] panel = new int[2], preview = new int[2];
        ((View) duration.getParent()).getLocationOnScreen(panel);
        editor.findViewById(R.id.rl_video).getLocationOnScreen(preview);
        assertTrue(panel[1] >= preview[1] + editor.findViewById(R.id.rl_video).getHeight());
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

        // The export (看广告导出 on the export dialog; no ad has loaded yet) is as long as the pages: 13 s.
        ToolsHomeDriver.click(editor.findViewById(R.id.btn_output));
        ToolsHomeDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        File exports = new File(MediaFileUtils.getCacheSubDir(editor, "jy_export_videos"));
        long[] length = new long[1];
        ToolsHomeDriver.waitFor("the exported video", () -> {
            File[] files = exports.listFiles((d, n) -> n.endsWith(".mp4"));
            NvsAVFileInfo info = files == null || files.length == 0 ? null : NvsStreamingContext.getInstance().getAVFileInfo(files[0].getPath());
            return info != null && (length[0] = info.getDuration()) > 0;
        }, 120);
        assertEquals(13_000_000L, length[0], 200_000L);
    }

    /** The 时长 panel's bar dragged from one page length to another (on the bar's 0.2 s to 20 s). */
    private static void dragDuration(BookEditorActivity editor, float fromSeconds, float toSeconds) {
        ToolsHomeDriver.idle(3);
        View bar = editor.findViewById(R.id.bubbleSeekBar);
        float y = bar.getHeight() / 2f, from = bar.getWidth() * (fromSeconds - 0.2f) / 19.8f, to = bar.getWidth() * (toSeconds - 0.2f) / 19.8f;
        ToolsHomeDriver.swipe(bar, from, y, (from + to) / 2, y, to, y);
        ToolsHomeDriver.idle(3);
    }

    /** The total the editor shows and each page's length on the engine, in seconds. */
    private static String state(BookEditorActivity editor) throws ReflectiveOperationException {
        StringBuilder s = new StringBuilder(((TextView) editor.findViewById(R.id.tv_current_total)).getText());
        Field handler = BaseEditorActivity.class.getDeclaredField("editor");
        handler.setAccessible(true);
        NvsVideoTrack track = ((MainEditHandler<?>) handler.get(editor)).getTimeline().getVideoTrackByIndex(0);
        for (int i = 0; i < track.getClipCount(); i++) {
            NvsVideoClip clip = track.getClipByIndex(i);
            s.append(String.format(" %.1f", (clip.getOutPoint() - clip.getInPoint()) / 1e6));
        }
        return s.toString();
    }
}
