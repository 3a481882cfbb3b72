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
import com.douchuangzuo.ttcreate.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import config.ConfigStore;
import dialog.ProgressDialog2;

/**
 * V12 (tool 38 on the 首页 tab, picked videos): the clip's audio goes to the backend's speech recognition, which the
 * stand-in answers "not available"; the progress closes and no segments are made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QuickShearActivityTest extends EditorTestBase {
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @Test
    public void recognitionErrorClosesProgressWithoutSegments() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 38);
        ToolsHomeDriver.pick(makeVideo("talk.mp4", 2));
        QuickShearActivity activity = open(QuickShearActivity.class, nextStarted());

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog2);
        for (int i = 0; i < 200 && progress.isShowing(); i++) idle(2);
        assertFalse(progress.isShowing());
        RecyclerView list = activity.findViewById(R.id.rv_list);
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Tool 38: unpaid users get three tries. */
    @Test
    public void quickCutTrialsEndAfterThreeForUnpaid() {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ConfigStore.getInstance().putInt("quick_shear_times_key", 2);
        QuickShearActivity.pendingPaths = null;

        ToolsHomeDriver.tapHomeTool(main, 38);
        ToolsHomeDriver.pick(new File(dir, "x.mp4"));
        assertEquals(3, ConfigStore.getInstance().getInt("quick_shear_times_key"));
        assertEquals(1, QuickShearActivity.pendingPaths.size());

        QuickShearActivity.pendingPaths = null;
        ToolsHomeDriver.tapHomeTool(main, 38);
        assertEquals("试用次数已用完，请升级VIP后无限使用", ShadowToast.getTextOfLatestToast());
        assertNull(QuickShearActivity.pendingPaths);
    }
}
