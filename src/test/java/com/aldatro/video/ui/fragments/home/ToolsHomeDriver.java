package com.aldatro.video.ui.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aldatro.video.model.ToolCell;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.SplashActivity;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import config.ConfigStore;

/** Test driver for the image tools: the main screen's tool grid, the media picker's result, tiny media made with ffmpeg. */
public final class ToolsHomeDriver {

    private ToolsHomeDriver() {
    }

    /** Starts the app from its launcher activity (consent given on an earlier run) and opens the main screen that Splash routes to. */
    public static MainV3Activity openMain() {
        if (System.getProperty("h4log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        ConfigStore.getInstance().putBoolean("isAgree", true);
        ConfigStore.getInstance().putBoolean("isNoFirstOpen", true);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle(3);
        Intent next = nextStarted();
        assertEquals(MainV3Activity.class.getName(), next.getComponent().getClassName());
        MainV3Activity main = Robolectric.buildActivity(MainV3Activity.class, next).setup().get();
        idle(1);
        return main;
    }

    /** Taps the tool of the given type in the home grid, as ToolCellAdapter's touch listener receives it. */
    public static void tapTool(MainV3Activity main, int type) {
        ToolsHomeFragment home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ToolsHomeFragment) home = (ToolsHomeFragment) f;
        }
        assertNotNull("tools home mounted", home);
        ViewPager pager = home.getView().findViewById(R.id.rv_grid);
        View page = pager.getChildAt(0);
        assertTrue(page instanceof GridView);
        GridView grid = (GridView) page;
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1600);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ToolCell) adapter.getItem(i)).type == type) {
                View cell = grid.getChildAt(i - grid.getFirstVisiblePosition());
                long now = SystemClock.uptimeMillis();
                cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
                cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
                idle(1);
                return;
            }
        }
        throw new AssertionError("no tool of type " + type);
    }

    /** Hands the picked files to the listener the app registered with the picker (the picker's own screen can't pick here). */
    public static void pick(File... files) {
        assertNotNull("a picker was opened with a result listener", PictureSelectionConfig.listener);
        List<LocalMedia> result = new ArrayList<>();
        for (File file : files) {
            LocalMedia media = new LocalMedia();
            media.setPath(file.getPath());
            media.setRealPath(file.getPath());
            media.setMimeType(file.getName().endsWith(".mp4") ? "video/mp4" : "image/png");
            result.add(media);
        }
        PictureSelectionConfig.listener.onResult(result);
        idle(1);
    }

    /** Runs Debian's ffmpeg to make a tiny test file: ffmpeg -y <args> out. */
    public static File ffmpeg(File out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertTrue("ffmpeg made " + out, p.waitFor() == 0 && out.length() > 0);
        return out;
    }

    /** A 1 s 160x120 test video. */
    public static File video(File dir) throws Exception {
        return ffmpeg(new File(dir, "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", "-pix_fmt", "yuv420p");
    }

    /** A 120x160 picture: a red box (the person) on a plain white background. */
    public static File person(File dir) throws Exception {
        return ffmpeg(new File(dir, "person.png"), "-f", "lavfi", "-i", "color=c=white:size=120x160", "-vf", "drawbox=x=40:y=40:w=40:h=80:color=red:t=fill", "-frames:v", "1");
    }

    /** Taps a view, then idles the main looper (the bindings' click listeners drop a second click until it has run). */
    public static void click(View view) {
        assertNotNull("view to tap", view);
        view.performClick();
        idle(1);
    }

    /** Lets the main looper run the posted work, advancing the clock by the given seconds. */
    public static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Idles the main looper while background work runs, until the condition holds (or fails after the timeout). */
    public static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                if (System.getProperty("h4log") != null) Thread.getAllStackTraces().forEach((t, st) -> { if (t.getName().startsWith("background")) { System.out.println("THREAD " + t); for (StackTraceElement e : st) System.out.println("   " + e); } });
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** The files the app saved to the gallery (MediaStore), images then videos, read back. */
    public static List<byte[]> gallery(ContentResolver resolver) throws Exception {
        List<byte[]> files = new ArrayList<>();
        for (Uri table : new Uri[]{MediaStore.Images.Media.getContentUri("external_primary"), MediaStore.Video.Media.getContentUri("external_primary")}) {
            try (Cursor cursor = resolver.query(table, new String[]{"_id"}, null, null, "_id")) {
                while (cursor != null && cursor.moveToNext()) {
                    Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    try (InputStream in = new FileInputStream(resolver.openFileDescriptor(uri, "r").getFileDescriptor())) {
                        files.add(in.readAllBytes());
                    }
                }
            }
        }
        return files;
    }

    public static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        idle(1);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
