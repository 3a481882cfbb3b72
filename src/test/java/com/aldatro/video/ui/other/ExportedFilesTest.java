/*
 * Drives the exported-files page under Robolectric, using a real video written into the app's
 * video folder before each test. Setup stores the agreement flag, resets click and paid state
 * through FreshState, starts the SDKs, then runs an external ffmpeg to make a one-second clip.
 * Teardown destroys ARouter and deletes that clip. Both tests reach the page through the profile
 * tab and settings and let the main looper drain. One checks the row and its copy, share and
 * delete actions; the other checks that a held press on an audio row raises only the delete
 * dialog.
 */
package com.aldatro.video.ui.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import app.popup.MusicPlayPopup;
import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import media.MediaFileUtils;
import testsupport.FreshState;

/** The exported-files page lists the app's exported videos; a long press deletes one. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExportedFilesTest {
    /**
     * The clip made in setup; the first test checks its path and bytes and deletes it, and
     * tearDown removes it if it is still there.
     */
    private File video;

    @Before
    public void oneExportedVideo() throws Exception {
        // The agreement flag is stored before initSdks runs; the other setups that start the SDKs
        // keep the same order.
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        // mkdirs returns false when the folder already exists; that result is ignored, so a
        // leftover folder does not fail setup.
        new File(MediaFileUtils.videoDir).mkdirs();
        video = new File(MediaFileUtils.videoDir, "export1.mp4");
        // ffmpeg must be on the PATH of the machine running the tests. -y overwrites a clip left
        // from an earlier run, lavfi's testsrc draws a 160x120 picture at 10 frames a second, and
        // -t 1 cuts it to one second, so about ten frames. inheritIO sends ffmpeg's errors to the
        // test output.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "1", video.getAbsolutePath()).inheritIO().start();
        // A nonzero exit code fails setup, so no test runs against a missing or broken file.
        assertEquals(0, p.waitFor());
    }

    @After
    public void tearDown() {
        // ARouter is a process-wide singleton; it is destroyed after each test so its state does
        // not carry into the next one.
        ARouter.getInstance().destroy();
        // delete returns false when the test has already removed the file, as the first test does;
        // that result is ignored.
        video.delete();
    }

    /**
     * Drains the main looper in ten rounds of 200 ms of looper time, with a 100 ms real sleep
     * after each one. That is 2 s of looper time and about 1 s of wall time, which gives results
     * posted from background threads time to arrive.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * The pager's first child is the video page. Its list has the id rv_audios, the same id the
     * audio test reads from child 1.
     */
    private static RecyclerView videoList(ExportPathActivity page) {
        ViewPager pager = page.findViewById(R.id.viewpager);
        return pager.getChildAt(0).findViewById(R.id.rv_audios);
    }

    /** 我的 → settings → the "export folder" row. */
    private static ExportPathActivity openExportedFiles() {
        // Each step clicks a view and then launches the activity the click started, because
        // Robolectric only records the started intent and does not create the activity.
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.click(main.findViewById(R.id.tab_mine));
        ToolsHomeDriver.click(main.findViewById(R.id.iv_setting));
        SettingActivity settings = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.click(settings.findViewById(R.id.tv_export_video));
        return ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
    }

    @Test
    public void exportedVideoIsListedAndDeleted() throws Exception {
        ExportPathActivity page = openExportedFiles();
        // The title (white) reads on its bar.
        assertTrue(ColorUtils.calculateContrast(((TextView) page.findViewById(R.id.tv_title)).getCurrentTextColor(), ((ColorDrawable) page.findViewById(R.id.appbar_layout).getBackground()).getColor()) >= 4.5);
        // settle lets the list fill before its adapter count and first row are read.
        settle();
        RecyclerView list = videoList(page);
        // One row, because the clip made in setup is the only file this test puts in the video
        // folder.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("export1.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // The list fills its page: the row shows its name and path below 复制路径/分享, not cut off.
        assertTrue(list.getChildAt(0).getBottom() <= list.getHeight());
        ToolsHomeDriver.assertLabelsRead(page.getWindow().getDecorView());
        // 复制路径 does what its word says: the file's path is on the clipboard.
        TextView copy = list.getChildAt(0).findViewById(R.id.btn_open);
        assertEquals("复制路径", copy.getText().toString());
        ToolsHomeDriver.click(copy);
        // The clipboard holds the path exactly as File.getPath gives it, not a uri.
        assertEquals(video.getPath(), ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // 分享 hands the file on as a content:// uri of the app's file provider, readable by the receiver.
        ToolsHomeDriver.click(list.getChildAt(0).findViewById(R.id.btn_share));
        // The share click starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = ToolsHomeDriver.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.douchuangzuo.ttcreate.fileProvider", uri.getAuthority());
        // Without the read-grant flag, the receiving app could not open the content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the page's ContentResolver resolves the uri via the file provider; equal
        // bytes show that it maps back to this very clip.
        try (InputStream in = page.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }

        // The long click raises a confirm dialog; idle lets the dialog show before its sure button
        // is clicked.
        list.getChildAt(0).performLongClick();
        ToolsHomeDriver.idle(1);
        ToolsHomeDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        settle();

        // Both the file on disk and the adapter row must be gone, so the list has to be refreshed
        // after the delete.
        assertFalse(video.exists());
        assertEquals(0, videoList(page).getAdapter().getItemCount());
    }

    @Test
    public void longPressOnAnExportedAudioOnlyAsksToDeleteIt() throws Exception {
        // An audio file in the audio folder, made by the shared ffmpeg helper from a one-second
        // sine tone. The finally block removes it even when an assertion fails.
        File audio = new File(MediaFileUtils.audioDir, "export1.m4a");
        try {
            audio.getParentFile().mkdirs();
            ToolsHomeDriver.ffmpeg(audio, "-f", "lavfi", "-i", "sine=d=1");
            ExportPathActivity page = openExportedFiles();
            settle();
            ViewPager pager = page.findViewById(R.id.viewpager);
            // Moves to the second page, which holds the audio list.
            ToolsHomeDriver.page(pager, 1);
            View row = ((RecyclerView) pager.getChildAt(1).findViewById(R.id.rv_audios)).getChildAt(0);

            // A finger held on the row, then lifted: the delete question shows, and no player pops up with it.
            int[] at = new int[2];
            // Takes the window coordinates of the row's centre, because the events are sent to the
            // root view, which works in window coordinates.
            row.getLocationInWindow(at);
            float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            // A real down and up a second apart are used instead of performLongClick, so the up
            // event that follows a long press also reaches the row, as it does for a finger.
            row.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            // The idle between down and up lets the long-press check posted on ACTION_DOWN run
            // before the finger lifts.
            ToolsHomeDriver.idle(1);
            row.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0));
            ToolsHomeDriver.idle(1);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The latest popup must not be the music player. A missing popup also passes, since
            // instanceof is false for null.
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof MusicPlayPopup);
        } finally {
            audio.delete();
        }
    }
}
