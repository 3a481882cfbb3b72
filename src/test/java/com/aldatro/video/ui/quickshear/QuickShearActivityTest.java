package com.aldatro.video.ui.quickshear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import aijobs.AiScreens;
import config.ConfigStore;
import dialog.ProgressDialog2;

/**
 * V12 (tool 38 on the 首页 tab, picked videos): the clip's speech goes to the backend's speech recognition
 * (pocketsphinx behind the stand-in) and comes back as segments, shown as rows whose delete button deletes one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QuickShearActivityTest extends EditorTestBase {
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @Test
    @SuppressWarnings("unchecked")
    public void recognisedSpeechBecomesSegments() throws Exception {
        File speech = AiScreens.speech(new File(dir, "talk.wav"), "hello world. the weather is good today.");
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 38);
        ToolsHomeDriver.pick(ToolsHomeDriver.ffmpeg(new File(dir, "talk.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-i", speech.getPath(), "-shortest", "-pix_fmt", "yuv420p"));
        QuickShearActivity activity = open(QuickShearActivity.class, nextStarted());

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog2);
        for (int i = 0; i < 300 && progress.isShowing(); i++) idle(2);
        assertFalse(progress.isShowing());
        RecyclerView list = activity.findViewById(R.id.rv_list);
        List<QuickShearActivity.QuickShearSegment> segments = ((RecyclerAdapter<QuickShearActivity.QuickShearSegment>) list.getAdapter()).getData();
        int count = segments.size();
        assertTrue(count > 0);
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());

        // The first row shows over the list's bottom padding; its delete button, shown on the selected row, deletes it.
        QuickShearActivity.QuickShearSegment first = segments.get(0);
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_delete));
        assertEquals(count - 1, list.getAdapter().getItemCount());
        assertFalse(((RecyclerAdapter<QuickShearActivity.QuickShearSegment>) list.getAdapter()).getData().contains(first));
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
}
