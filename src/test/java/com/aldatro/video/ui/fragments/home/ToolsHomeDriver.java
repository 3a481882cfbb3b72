package com.aldatro.video.ui.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.aldatro.video.model.ToolCell;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.SplashActivity;
import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import config.ConfigStore;
import util.ClickDebounceUtil;

/** The tests' one driver: the app started from its launcher, its tabs and tool grids, the media picker's result, tiny media made with ffmpeg, waiting. */
public final class ToolsHomeDriver {

    private ToolsHomeDriver() {
    }

    /** Starts the app from its launcher activity (consent given on an earlier run) and opens the main screen that Splash routes to. */
    public static MainV3Activity openMain() {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        ConfigStore.getInstance().putBoolean("isNoFirstOpen", true);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle(3);
        Intent next = nextStarted();
        assertEquals(MainV3Activity.class.getName(), next.getComponent().getClassName());
        return launch(next);
    }

    /** Starts the backend stand-in on loopback and points the app's base URL and, as its HTTP proxy, its CDN hosts at it. */
    public static BackendServer startBackend() throws IOException {
        BackendServer backend = new BackendServer();
        int port = backend.start(0);
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + port + "/");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        return backend;
    }

    /** Runs the backend stand-in around each test ({@link #startBackend}). */
    public static final class Backend extends ExternalResource {
        private BackendServer server;

        @Override
        protected void before() throws IOException {
            server = startBackend();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Builds and shows the activity the intent names, the way the system would start it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        assertNotNull("a screen was started", intent);
        try {
            T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            idle(1);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a screen by its route (ARouter, no extras) and shows it: only for screens nothing in the app opens. */
    public static <T extends Activity> T open(String route) {
        ARouter.getInstance().build(route).navigation();
        return launch(nextStarted());
    }

    /** Taps the tool of the given type in the tools tab's grid, as ToolCellAdapter's touch listener receives it. */
    public static void tapTool(MainV3Activity main, int type) {
        tapCell(tab(main, ToolsHomeFragment.class).getView().findViewById(R.id.rv_grid), type);
    }

    /** Opens the 首页 tab (the full tool hub, HomeFragment) and returns it. */
    public static HomeFragment openHome(MainV3Activity main) {
        click(main.<BottomNavigationView>findViewById(R.id.main_tabs).findViewById(R.id.tab_home));
        return tab(main, HomeFragment.class);
    }

    /** Opens the 首页 tab and taps the tool of the given type in its grid, paging to it as a user swipes. */
    public static void tapHomeTool(MainV3Activity main, int type) {
        tapCell(openHome(main).getView().findViewById(R.id.rv_grid), type);
    }

    /** What the 首页 tab's grid shows, page after page as a user swipes: each tool's type and its label. */
    public static Map<Integer, String> homeGrid(MainV3Activity main) {
        ViewPager pager = openHome(main).getView().findViewById(R.id.rv_grid);
        TreeMap<Long, Map.Entry<Integer, String>> shown = new TreeMap<>();
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            page(pager, p);
            for (int c = 0; c < pager.getChildCount(); c++) {
                GridView grid = (GridView) pager.getChildAt(c);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    int at = grid.getFirstVisiblePosition() + i;
                    shown.put(grid.getAdapter().getItemId(at), Map.entry(((ToolCell) grid.getAdapter().getItem(at)).type,
                            ((TextView) grid.getChildAt(i).findViewById(R.id.tv_title)).getText().toString()));
                }
            }
        }
        Map<Integer, String> labels = new LinkedHashMap<>();
        shown.values().forEach(e -> labels.put(e.getKey(), e.getValue()));
        return labels;
    }

    private static <T extends Fragment> T tab(MainV3Activity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " mounted");
    }

    private static void tapCell(ViewPager pager, int type) {
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            page(pager, p);
            for (int c = 0; c < pager.getChildCount(); c++) {
                GridView grid = (GridView) pager.getChildAt(c);
                if (grid.getLeft() != pager.getScrollX()) continue; // a neighbour page, beside the screen
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (((ToolCell) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i)).type == type) {
                        // The debounce's last tap outlives a test (static) while the clock starts afresh: a tap elsewhere clears it.
                        ClickDebounceUtil.isFastClick(Integer.MIN_VALUE);
                        touch(grid.getChildAt(i));
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no tool of type " + type);
    }

    /** Brings the pager to the page as a finger does: dragged a page at a time, each settling before the next. */
    public static void page(ViewPager pager, int index) {
        for (int i = 0; i < pager.getAdapter().getCount() && pager.getCurrentItem() != index; i++) drag(pager, index > pager.getCurrentItem());
        assertEquals("the pager's page", index, pager.getCurrentItem());
    }

    /** The row that the list shows at the position, brought on screen as a finger does: the list dragged toward it (a list filled late lays its rows out on a later frame). */
    public static View row(RecyclerView list, int position) {
        for (int i = 0; i < 30; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null && shownPart(holder.itemView) != null) return holder.itemView;
            if (list.getChildCount() > 0) {
                drag(list, position > list.getChildAdapterPosition(list.getChildAt(0)));
            } else {
                SystemClock.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        }
        throw new AssertionError("the list shows its row " + position);
    }

    /**
     * Drags the list (or pager) with a finger across most of its part on screen, slowly and held still before it lifts (no
     * fling): forward brings on what lies below (or to the right), back what lies above (or to the left).
     */
    public static void drag(View list, boolean forward) {
        Rect shown = onScreen(list);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        boolean across = list.canScrollHorizontally(1) || list.canScrollHorizontally(-1);
        float[] points = new float[20];
        for (int i = 0; i < 10; i++) {
            float f = forward ? 0.85f - 0.7f * Math.min(i, 7) / 7 : 0.15f + 0.7f * Math.min(i, 7) / 7;
            points[2 * i] = (across ? shown.left + shown.width() * f : shown.exactCenterX()) - at[0];
            points[2 * i + 1] = (across ? shown.exactCenterY() : shown.top + shown.height() * f) - at[1];
        }
        swipe(list, points);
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
            if (file.getName().endsWith(".mp4")) media.setDuration(durationMs(file));
            result.add(media);
        }
        PictureSelectionConfig.listener.onResult(result);
        idle(1);
    }

    /** A video's length in ms, as the picker reads it from the media store (here from ffprobe; 0 when unreadable). */
    private static long durationMs(File video) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video.getPath()).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            return p.waitFor() == 0 && !out.isEmpty() ? Math.round(Double.parseDouble(out) * 1000) : 0;
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return 0;
        }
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

    /**
     * A 1 s 160x120 test video. The platform's media retriever (native on a phone, empty under Robolectric) is told what
     * a phone's would read from it.
     */
    public static File video(File dir) throws Exception {
        File video = ffmpeg(new File(dir, "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", "-pix_fmt", "yuv420p");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        return video;
    }

    /** A 120x160 picture: a red box (the person) on a plain white background. */
    public static File person(File dir) throws Exception {
        return ffmpeg(new File(dir, "person.png"), "-f", "lavfi", "-i", "color=c=white:size=120x160", "-vf", "drawbox=x=40:y=40:w=40:h=80:color=red:t=fill", "-frames:v", "1");
    }

    /**
     * Taps a view as a user's finger can: it must be shown and have part of it on the screen inside its window. Then
     * idles the main looper (the bindings' click listeners drop a second click until it has run).
     */
    public static void click(View view) {
        onScreen(view);
        assertTrue(view + " is enabled to tap", view.isEnabled());
        View window = view.getRootView();
        view.performClick();
        idle(1);
        endPageScrolls(window);
    }

    /** The part of the view on the screen inside its window (in the window's coordinates); fails when none is. */
    private static Rect onScreen(View view) {
        assertNotNull("view to tap", view);
        Rect shown = shownPart(view);
        assertTrue(view + " is on screen to tap", shown != null);
        return shown;
    }

    /** The part of the view on the screen inside its window (in the window's coordinates), or null. */
    private static Rect shownPart(View view) {
        Rect shown = new Rect();
        View window = view.getRootView();
        return view.isShown() && view.getGlobalVisibleRect(shown) && shown.intersect(0, 0, window.getWidth(), window.getHeight()) ? shown : null;
    }

    /** A finger's touch (down, then up) at the middle of the part of the view that the screen shows. */
    public static void touch(View view) {
        Rect shown = onScreen(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view, shown.exactCenterX() - at[0], shown.exactCenterY() - at[1]);
    }

    /**
     * A finger's touch (down, then up) at the point of the view (its own coordinates), for views that read the raw touch:
     * the point must be on the screen inside the view's window ({@link #click}'s check); the window receives the touch there.
     */
    public static void touch(View view, float x, float y) {
        assertTrue(view + " is enabled to touch", view.isEnabled());
        swipe(view, x, y, x, y);
    }

    /**
     * Moves a finger over the view through the points (x, y pairs in the view's coordinates), from where it lands, which
     * must be on the part of the view shown on screen, to where it lifts; the window gets the events as from the screen.
     */
    public static void swipe(View view, float... points) {
        Rect shown = onScreen(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view + " shows the point " + points[0] + "," + points[1] + " to touch", shown.contains((int) (at[0] + points[0]), (int) (at[1] + points[1])));
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 25L * i, action, at[0] + points[i], at[1] + points[i + 1], 0));
        }
        idle(1);
        endPageScrolls(window);
    }

    /** Ends the pagers' page-change animations: a phone runs them in the frames it draws, Robolectric draws none. */
    private static void endPageScrolls(View view) {
        if (view instanceof ViewPager) {
            view.computeScroll();
            view.computeScroll();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endPageScrolls(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Lets the main looper run the posted work, advancing the clock by the given seconds. */
    public static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Idles the main looper while background work runs, until the condition holds (or fails after the timeout). */
    public static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        if (!poll(condition, seconds)) throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets background work run for the given seconds of real time, idling the main looper meanwhile. */
    public static void letRun(int seconds) throws InterruptedException {
        poll(() -> false, seconds);
    }

    private static boolean poll(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return true;
    }

    /** The pictures the app saved to the gallery (MediaStore), oldest first. */
    public static List<File> galleryImages(ContentResolver resolver) {
        return gallery(resolver, MediaStore.Images.Media.getContentUri("external_primary"));
    }

    /** The videos the app saved to the gallery (MediaStore), oldest first. */
    public static List<File> galleryVideos(ContentResolver resolver) {
        return gallery(resolver, MediaStore.Video.Media.getContentUri("external_primary"));
    }

    private static List<File> gallery(ContentResolver resolver, Uri table) {
        List<File> files = new ArrayList<>();
        try (Cursor cursor = resolver.query(table, new String[]{"_data"}, null, null, "_id")) {
            while (cursor != null && cursor.moveToNext()) {
                files.add(new File(cursor.getString(0)));
            }
        }
        return files;
    }

    /** Waits for the one picture the app saves to the gallery and decodes it (the entry exists before its bytes are written). */
    public static Bitmap waitForSavedImage(ContentResolver resolver) throws InterruptedException {
        Bitmap[] saved = new Bitmap[1];
        waitFor("a picture saved to the gallery", () -> {
            List<File> files = galleryImages(resolver);
            saved[0] = files.size() == 1 ? decode(files.get(0)) : null;
            return saved[0] != null;
        }, 30);
        return saved[0];
    }

    public static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        idle(1);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
