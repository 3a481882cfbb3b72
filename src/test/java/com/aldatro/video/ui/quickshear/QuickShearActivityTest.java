package com.aldatro.video.ui.quickshear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.edit.EditorTestBase;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import testsupport.AiScreens;
import config.ConfigStore;
import dialog.ProgressDialog;

/**
 * Tool 38 on the 首页 tab, with picked videos: the clip's speech goes to the backend's speech recognition
 * (pocketsphinx behind the stand-in) and comes back as segments, shown as rows whose delete button deletes one.
 * The clip says one word five times with pauses: the recogniser hears it alike four times (repeated rows), and the
 * pauses become invalid rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QuickShearActivityTest extends EditorTestBase {
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    /** Tool 38 with the clip that says the word five times: the quick-cut screen once the speech is recognised. */
    private QuickShearActivity openRecognised() throws Exception {
        File word = ToolsHomeDriver.ffmpeg(new File(dir, "word.wav"), "-i", AiScreens.speech(new File(dir, "yes.wav"), "yes").getPath(), "-af", "apad=pad_dur=1.5");
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 38);
        ToolsHomeDriver.pick(ToolsHomeDriver.ffmpeg(new File(dir, "talk.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-stream_loop", "4", "-i", word.getPath(), "-shortest", "-pix_fmt", "yuv420p"));
        QuickShearActivity activity = open(QuickShearActivity.class, nextStarted());

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        for (int i = 0; i < 300 && progress.isShowing(); i++) idle(2);
        assertFalse(progress.isShowing());
        return activity;
    }

    /** The segments the screen's list shows. */
    @SuppressWarnings("unchecked")
    private static List<QuickShearActivity.QuickShearSegment> segments(RecyclerView list) {
        return ((RecyclerAdapter<QuickShearActivity.QuickShearSegment>) list.getAdapter()).getData();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recognisedSpeechBecomesSegments() throws Exception {
        QuickShearActivity activity = openRecognised();
        RecyclerView list = activity.findViewById(R.id.rv_list);
        List<QuickShearActivity.QuickShearSegment> segments = segments(list);
        int count = segments.size();
        assertTrue(count > 0);
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        // Several whole rows show at once, each as tall as its text, whose words and time read on the row's colour.
        int whole = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Rect shown = new Rect();
            if (!row.getGlobalVisibleRect(shown) || shown.height() < row.getHeight()) continue;
            whole++;
            assertEquals(row.findViewById(R.id.et_text).getHeight(), row.getHeight());
            for (int id : new int[]{R.id.et_text, R.id.tv_time}) {
                double text = Color.luminance(((TextView) row.findViewById(id)).getCurrentTextColor()) + 0.05;
                double back = Color.luminance(((ColorDrawable) row.getBackground()).getColor()) + 0.05;
                assertTrue("text reads on its row", Math.max(text, back) / Math.min(text, back) >= 4.5);
            }
        }
        assertTrue(whole + " whole rows shown", whole >= 5);

        // The first row shows over the list's bottom padding; its delete button, shown on the selected row, deletes it.
        QuickShearActivity.QuickShearSegment first = segments.get(0);
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_delete));
        assertEquals(count - 1, list.getAdapter().getItemCount());
        assertFalse(((RecyclerAdapter<QuickShearActivity.QuickShearSegment>) list.getAdapter()).getData().contains(first));

        // ◀ undoes the delete (the row is back, ▶ can redo it, ◀ has nothing left); ▶ deletes it again.
        View undo = activity.findViewById(R.id.iv_recallPre), redo = activity.findViewById(R.id.iv_recallNext);
        ToolsHomeDriver.click(undo);
        segments = segments(list);
        assertEquals(count, segments.size());
        assertEquals(first.text, segments.get(0).text);
        assertFalse(undo.isEnabled());
        ToolsHomeDriver.click(redo);
        assertEquals(count - 1, list.getAdapter().getItemCount());
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // 无效片段 → its two options, each reading what it ticks with its tick beside it. 重复片段 → ✓ ticks no invalid
        // row: opened again, 无效片段 shows unticked; 无效片段 → ✓. In 多选 an invalid row unticked stays when 删除
        // deletes the checked ones.
        ToolsHomeDriver.click(activity.findViewById(R.id.ll_invalid));
        View options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (Object[] option : new Object[][]{{R.id.ll_mute, R.id.iv_mute, "无效片段"}, {R.id.ll_repeat, R.id.iv_repeat, "重复片段"}}) {
            ViewGroup row = options.findViewById((int) option[0]);
            TextView label = (TextView) row.getChildAt(row.getChildCount() - 1);
            Rect tick = new Rect(), text = new Rect();
            options.findViewById((int) option[1]).getGlobalVisibleRect(tick);
            label.getGlobalVisibleRect(text);
            assertEquals(option[2], label.getText().toString());
            assertTrue(option[2] + " has its tick beside it", tick.right <= text.left && text.left - tick.right < tick.width()
                    && tick.top < text.bottom && text.top < tick.bottom);
        }
        ToolsHomeDriver.click(options.findViewById(R.id.ll_repeat));
        ToolsHomeDriver.click(options.findViewById(R.id.iv_ok));
        ToolsHomeDriver.click(activity.findViewById(R.id.ll_invalid));
        options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(R.drawable.qs_unselected_icon, shadowOf(((ImageView) options.findViewById(R.id.iv_mute)).getDrawable()).getCreatedFromResId());
        ToolsHomeDriver.click(options.findViewById(R.id.ll_mute));
        ToolsHomeDriver.click(options.findViewById(R.id.iv_ok));
        ToolsHomeDriver.click(activity.findViewById(R.id.tv_multiSelect));
        int invalid = 0;
        while (list.getChildAt(invalid).findViewById(R.id.cl_empty).getVisibility() != View.VISIBLE) invalid++;
        QuickShearActivity.QuickShearSegment kept = ((RecyclerAdapter<QuickShearActivity.QuickShearSegment>) list.getAdapter()).getData().get(list.getChildAdapterPosition(list.getChildAt(invalid)));
        ToolsHomeDriver.click(list.getChildAt(invalid).findViewById(R.id.fl_select));
        ToolsHomeDriver.click(activity.findViewById(R.id.ll_delete));
        assertEquals(List.of(kept), ((RecyclerAdapter<QuickShearActivity.QuickShearSegment>) list.getAdapter()).getData());
    }

    /**
     * Tool 38: unpaid users get three tries. The count is read as the hub reads it (a ConfigStore of this test's
     * application; the shared instance keeps the first test's).
     */
    @Test
    public void quickCutTrialsEndAfterThreeForUnpaid() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        new ConfigStore().putInt("quick_shear_times_key", 2);
        QuickShearActivity.pendingPaths = null;

        ToolsHomeDriver.tapHomeTool(main, 38);
        ToolsHomeDriver.pick(ToolsHomeDriver.video(dir));
        assertEquals(3, new ConfigStore().getInt("quick_shear_times_key"));
        assertEquals(1, QuickShearActivity.pendingPaths.size());

        QuickShearActivity.pendingPaths = null;
        ToolsHomeDriver.tapHomeTool(main, 38);
        assertEquals("试用次数已用完，请升级VIP后无限使用", ShadowToast.getTextOfLatestToast());
        assertNull(QuickShearActivity.pendingPaths);
    }

    /** A row's words typed over (tapped to select, tapped again to edit), then the list dragged down and back: the row keeps them. */
    @Test
    public void typedWordsStayOnTheirRow() throws Exception {
        QuickShearActivity activity = openRecognised();
        RecyclerView list = activity.findViewById(R.id.rv_list);
        List<QuickShearActivity.QuickShearSegment> segments = segments(list);
        int row = 0;
        while (segments.get(row).type != QuickShearActivity.QuickShearSegment.SegmentType.NORMAL) row++;
        QuickShearActivity.QuickShearSegment edited = segments.get(row);
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.et_text));
        EditText text = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.et_text);
        ToolsHomeDriver.click(text);
        text.setText("hello there");
        ToolsHomeDriver.drag(list, true);
        ToolsHomeDriver.drag(list, false);
        assertEquals("hello there", edited.text);
    }
}
