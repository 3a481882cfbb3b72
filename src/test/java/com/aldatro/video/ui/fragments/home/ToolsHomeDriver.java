package com.aldatro.video.ui.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.aldatro.video.model.ToolCell;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.SplashActivity;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.adapter.PictureImageGridAdapter;
import com.luck.picture.lib.entity.LocalMedia;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import config.ConfigStore;
import media.MediaFileUtils;
import util.ClickDebounceUtil;

/** The tests' one driver: the app started from its launcher, its tabs and tool grids, a finger on screen, picks in the media pickers, tiny media made with ffmpeg, waiting. */
public final class ToolsHomeDriver {

    private ToolsHomeDriver() {
    }

    /** Starts the app from its launcher activity (consent given on an earlier run) and opens the main screen that Splash routes to, once its splash ad (ads on, as the backend answered an earlier start) has shown. */
    public static MainV3Activity openMain() {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        ConfigStore.getInstance().putBoolean("isNoFirstOpen", true);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle(3);
        Intent next = nextStarted();
        for (int i = 0; i < 4 && next == null; i++) next = nextStarted();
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
        shortly("the list's rows laid out", () -> list.getChildCount() > 0);
        for (int i = 0; i < 30; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null && shownPart(holder.itemView) != null) return holder.itemView;
            drag(list, position > list.getChildAdapterPosition(list.getChildAt(0)));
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

    /**
     * Picks the files as a user does on the media picker the app opened (pictureselector's screen): the phone's media store
     * holds them ({@link #toGallery}), the picker's grid shows them, each is tapped (its check mark when several may be
     * picked), then its done button unless the picker took the one file at once.
     */
    public static void pick(File... files) {
        toGallery(files);
        // The system's dialog answered on an earlier run: the picker may read the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = nextStarted();
        while (intent != null && !intent.getComponent().getClassName().startsWith("com.luck.picture.lib.")) intent = nextStarted();
        Activity picker = launch(intent);
        RecyclerView grid = picker.findViewById(R.id.picture_recycler);
        for (File file : files) {
            View item = gridItem(grid, file);
            View check = item.findViewById(R.id.btnCheck);
            touch(check.isShown() ? check : item);
        }
        if (!picker.isFinishing()) click(picker.findViewById(R.id.picture_tv_ok));
        idle(1);
    }

    /** The picker grid's cell that shows the file, once the grid has loaded it from the media store. */
    private static View gridItem(RecyclerView grid, File file) {
        View[] cell = new View[1];
        shortly("the picker showing " + file.getName(), () -> {
            PictureImageGridAdapter cells = (PictureImageGridAdapter) grid.getAdapter();
            for (int i = 0; i < grid.getChildCount() && cell[0] == null; i++) {
                int at = grid.getChildAdapterPosition(grid.getChildAt(i)) - (cells.isShowCamera() ? 1 : 0); // the camera's cell comes first
                LocalMedia media = at >= 0 ? cells.getItem(at) : null;
                if (media != null && file.getPath().equals(media.getRealPath())) cell[0] = grid.getChildAt(i);
            }
            return cell[0] != null;
        });
        return cell[0];
    }

    /** {@link #waitFor} for the few seconds a screen takes to list what it read in the background. */
    private static void shortly(String what, BooleanSupplier condition) {
        try {
            waitFor(what, condition, 10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static final Set<String> placed = new HashSet<>();

    /** Puts the files into the phone's media store where they lie (once), as its scanner lists a camera's or a download's files. */
    public static void toGallery(File... files) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (File file : files) {
            try (Cursor listed = resolver.query(MediaStore.Files.getContentUri("external"), null, "_data=?", new String[]{file.getPath()}, null)) {
                if (listed.getCount() > 0) continue;
            }
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            int kind = mime.startsWith("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : mime.startsWith("audio") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            Uri row = resolver.insert(kind == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : kind == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            values.clear();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, kind);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            probe(file).forEach(values::put);
            resolver.update(row, values, null, null);
            placed.add(file.getPath());
        }
    }

    /** A picture's, video's or sound's width, height and length (ms), as the media scanner reads them (here from ffprobe). */
    private static Map<String, Long> probe(File file) {
        Map<String, Long> found = new LinkedHashMap<>();
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration",
                    "-of", "default=nw=1", file.getPath()).start();
            for (String line : new String(p.getInputStream().readAllBytes()).split("\n")) {
                String[] kv = line.trim().split("=");
                if (kv.length == 2 && kv[1].matches("[0-9.]+")) found.put(kv[0], kv[0].equals("duration") ? Math.round(Double.parseDouble(kv[1]) * 1000) : Long.parseLong(kv[1]));
            }
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
        return found;
    }

    /**
     * Picks the audio file on the app's own audio picker (SelectAudioActivity, which the caller started): its 我的音乐 page
     * lists the phone's media store, the file's 使用 is tapped, and the screen's result goes back to the caller.
     */
    @SuppressWarnings("unchecked")
    public static void pickAudio(Activity caller, Intent picker, File audio) {
        toGallery(audio);
        Activity screen = launch(picker);
        ViewPager pages = screen.findViewById(R.id.viewpager);
        page(pages, 3);
        RecyclerView list = ((FragmentPagerItemAdapter) pages.getAdapter()).getPage(3).getView().findViewById(R.id.rv_audios);
        int[] at = {-1};
        shortly("the picker listing " + audio.getName(), () -> {
            for (int i = 0; i < list.getAdapter().getItemCount() && at[0] < 0; i++) {
                if (audio.getPath().equals(((RecyclerAdapter<MediaFileUtils.FileInfo>) list.getAdapter()).getItem(i).path)) at[0] = i;
            }
            return at[0] >= 0;
        });
        click(row(list, at[0]).findViewById(R.id.btn_use));
        assertTrue("the picker closed", screen.isFinishing());
        shadowOf(caller).receiveResult(picker, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(1);
    }

    /**
     * Runs Debian's ffmpeg to make a tiny test file: ffmpeg -y <args> out. A PNG is stored unpacked, as large as a camera's
     * picture: the media picker hides files under 1 KB.
     */
    public static File ffmpeg(File out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        if (out.getName().endsWith(".png")) cmd.addAll(Arrays.asList("-compression_level", "0"));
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

    /** The pictures the app saved to the gallery (MediaStore), oldest first (not the test's own files put there to pick). */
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
                if (!placed.contains(cursor.getString(0))) files.add(new File(cursor.getString(0)));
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

    /** Fails when a text the screen shows is the name of its view's id or of a container's ("vip time", "con", "pay") rather than words a user reads. */
    public static void assertLabelsRead(View view) {
        if (view instanceof TextView && view.isShown()) {
            String text = ((TextView) view).getText().toString().replace(' ', '_');
            for (View v = view; text.matches(".*[a-z].*") && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                assertFalse(view + " reads \"" + text + "\" as its id", v.getId() > 0xffffff && v.getResources().getResourceEntryName(v.getId()).toLowerCase().endsWith(text.toLowerCase()));
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) assertLabelsRead(((ViewGroup) view).getChildAt(i));
    }
}
