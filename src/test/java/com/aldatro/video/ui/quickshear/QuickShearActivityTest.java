package com.aldatro.video.ui.quickshear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.edit.EditorTestBase;
import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.aldatro.video.model.ToolCell;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.HomeFragment;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.luck.picture.lib.config.PictureSelectionConfig;

import org.robolectric.Robolectric;

import java.util.List;

import aijobs.AiScreens;
import backend.BackendServer;
import config.ConfigStore;
import dialog.ProgressDialog2;

/**
 * V12 (HomeFragment 38: picked paths in the static hand-off, then the route): the clip's speech goes
 * to the backend's speech recognition (pocketsphinx behind the stand-in) and comes back as segments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QuickShearActivityTest extends EditorTestBase {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + backend.start(0) + "/");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void recognisedSpeechBecomesSegments() throws Exception {
        java.io.File speech = AiScreens.speech(new java.io.File(dir, "talk.wav"), "hello world. the weather is good today.");
        ArrayList<String> paths = new ArrayList<>();
        paths.add(ToolsHomeDriver.ffmpeg(new java.io.File(dir, "talk.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-i", speech.getPath(), "-shortest", "-pix_fmt", "yuv420p").getPath());
        QuickShearActivity.pendingPaths = paths;
        ARouter.getInstance().build("/ui/quickshear/QuickShearActivity").navigation();
        QuickShearActivity activity = open(QuickShearActivity.class, nextStarted());

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog2);
        for (int i = 0; i < 300 && progress.isShowing(); i++) idle(2);
        assertFalse(progress.isShowing());
        RecyclerView list = activity.findViewById(R.id.rv_list);
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    /**
     * HomeFragment 38 (dormant hub, attached here to the main screen): unpaid users get three tries.
     * The count is read as the hub reads it (a ConfigStore of this test's application; the shared
     * instance keeps the first test's).
     */
    @Test
    public void quickCutTrialsEndAfterThreeForUnpaid() {
        MainV3Activity main = Robolectric.buildActivity(MainV3Activity.class).setup().get();
        HomeFragment home = new HomeFragment();
        // Only attached: the stale hub's own views are not built here.
        main.getSupportFragmentManager().beginTransaction().add(home, "home")
                .setMaxLifecycle(home, Lifecycle.State.CREATED).commitNow();
        View tap = new View(main);
        new ConfigStore().putInt("quick_shear_times_key", 2);
        QuickShearActivity.pendingPaths = null;

        home.onToolClick(tap, new ToolCell(38, "quick cut", 0));
        PictureSelectionConfig.listener.onResult(new ArrayList<>(List.of(media(new java.io.File(dir, "x.mp4")))));
        assertEquals(3, new ConfigStore().getInt("quick_shear_times_key"));
        assertEquals(1, QuickShearActivity.pendingPaths.size());

        resetTapDebounce();
        QuickShearActivity.pendingPaths = null;
        home.onToolClick(tap, new ToolCell(38, "quick cut", 0));
        idle(2);
        assertEquals("试用次数已用完，请升级VIP后无限使用", ShadowToast.getTextOfLatestToast());
        assertNull(QuickShearActivity.pendingPaths);
    }
}
