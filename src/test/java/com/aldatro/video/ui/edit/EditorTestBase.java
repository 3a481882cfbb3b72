package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.edit.view.JYThumbnailSequenceView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alibaba.android.arouter.launcher.ARouter;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.editor2.CompositionHistory;
import config.ConfigStore;
import util.ClickDebounceUtil;
import util.UserSession;

/** Test media made with ffmpeg at test time, and the editor opened the way the program opens it. */
public abstract class EditorTestBase {

    protected File dir;

    @Before
    public void setUpEditorTest() {
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test-media");
        dir.mkdirs();
        ConfigStore.getInstance().putBoolean("enableAds", false);
        UserSession.getInstance().setVipLocal(false);
        resetTapDebounce();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
    }

    /** The debounce keeps the last tap time of an earlier test, whose clock ran ahead of this one's. */
    protected static void resetTapDebounce() {
        try {
            java.lang.reflect.Field clicked = ClickDebounceUtil.class.getDeclaredField("clicked");
            clicked.setAccessible(true);
            clicked.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDownEditorTest() {
        // The editor's onDestroy resets the menu and conversion singletons for the next editor.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        opened.clear();
        ARouter.getInstance().destroy();
    }

    /** A 160x120 test-pattern clip of the given seconds, 10 fps, with a tone. */
    protected File makeVideo(String name, int seconds) throws Exception {
        File out = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p",
                "-shortest", out.getPath()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        p.waitFor();
        return out;
    }

    protected File makePng(String name) throws Exception {
        return ToolsHomeDriver.ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "color=c=blue:size=120x160", "-frames:v", "1");
    }

    /** Picks the files on the picker screen the program opened, as a user does ({@link ToolsHomeDriver#pick}). */
    protected static void pick(File... files) {
        ToolsHomeDriver.pick(files);
    }

    protected static void idle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    protected static Intent nextStarted() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity the intent names, and waits until its editor is built (background load + layout). */
    protected static <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle(40);
        return controller.get();
    }

    /** Opens the free editor as a user does: the 首页 tab's "create" button, then the clips picked in its picker. */
    protected VEditorActivity openEditor(File... files) {
        ToolsHomeDriver.click(ToolsHomeDriver.openHome(ToolsHomeDriver.openMain()).getView().findViewById(R.id.ll_chuangzuo));
        pick(files);
        Intent editor = nextStarted();
        assertEquals(VEditorActivity.class.getName(), editor.getComponent().getClassName());
        return open(VEditorActivity.class, editor);
    }

    /**
     * A tap on the item of the editor's menu that shows the label (its list, then the shortcut row of a selected item),
     * once the menu is scrolled to it as a user swipes it.
     */
    @SuppressWarnings("unchecked")
    protected static void tapMenuItem(VEditorActivity activity, String label) {
        idle(2);
        for (RecyclerView menu : new RecyclerView[]{activity.menuView.mainRecycler, activity.menuView.normalRecycler}) {
            RecyclerAdapter<VevEditorBean> adapter = (RecyclerAdapter<VevEditorBean>) menu.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (label.equals(adapter.getItem(i).getName())) {
                    View item = row(menu, i);
                    assertTrue("menu item " + label + " enabled", item.isEnabled());
                    ToolsHomeDriver.click(item);
                    idle(10);
                    resetTapDebounce();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Taps the clip at the index on the timeline's main track (its thumbnails, in the composition's order). */
    protected static void tapClip(VEditorActivity activity, int index) {
        List<View> clips = new ArrayList<>();
        views(activity.mTimeLineEditorLayout, JYThumbnailSequenceView.class, clips);
        ToolsHomeDriver.touch(clips.get(index));
        idle(5);
    }

    /** Drags the timeline with a finger until the playhead is at the time (a drag starts once it passes the touch slop). */
    protected static void dragTimelineTo(VEditorActivity activity, long timeUs) {
        TimelineEditorLayout timeline = activity.mTimeLineEditorLayout;
        int target = Math.round(timeUs / (float) activity.editor.getTimeline().getDuration() * timeline.getSequenceWidth());
        float x = timeline.getWidth() / 2f, d = target - timeline.getScrollX();
        float to = x - d - Math.signum(d) * ViewConfiguration.get(timeline.getContext()).getScaledTouchSlop();
        ToolsHomeDriver.swipe(timeline, x, 10, to, 10, to, 10, to, 10, to, 10, to, 10, to, 10); // held still: no fling
        idle(5);
        assertEquals("the playhead's place on the timeline", target, timeline.getScrollX());
    }

    /** Taps the timeline's item (music, caption, effect, ...) that stands for the given part of the composition. */
    protected static void tapTimelineItem(VEditorActivity activity, Object item) {
        List<View> items = new ArrayList<>();
        views(activity.getWindow().getDecorView(), ItemView.class, items);
        for (View view : items) {
            if (view.getTag() == item) {
                ToolsHomeDriver.touch(view.findViewById(R.id.center_view_bg));
                idle(5);
                return;
            }
        }
        throw new AssertionError("the timeline shows no item of " + item);
    }

    private static void views(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The row that the list shows at the position, brought on screen as a user drags the list ({@link ToolsHomeDriver#row}). */
    protected static View row(RecyclerView list, int position) {
        return ToolsHomeDriver.row(list, position);
    }

    /** How many of the list's rows the screen shows whole, each with its label (the text of the id) not empty and whole, its lines uncut. */
    protected static int wholeRows(RecyclerView list, int labelId) {
        int whole = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(labelId);
            boolean uncut = label.length() > 0 && label.getLayout().getHeight() <= label.getHeight() - label.getTotalPaddingTop() - label.getTotalPaddingBottom();
            if (shownWhole(list.getChildAt(i)) && uncut && shownWhole(label)) whole++;
        }
        return whole;
    }

    private static boolean shownWhole(View view) {
        Rect shown = new Rect();
        return view.isShown() && view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** How far (contrast ratio) the screen's pixels within the view stand out from its commonest colour, its ground (needs native graphics). */
    protected static double shownContrast(View view) {
        return shownContrast(view, new Rect(0, 0, view.getWidth(), view.getHeight()));
    }

    /** {@link #shownContrast(View)} within the area (in the view's own pixels) of the view. */
    protected static double shownContrast(View view, Rect area) {
        View root = view.getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2], pixels = new int[area.width() * area.height()];
        view.getLocationInWindow(at);
        screen.getPixels(pixels, 0, area.width(), at[0] + area.left, at[1] + area.top, area.width(), area.height());
        Map<Integer, Integer> counts = new HashMap<>();
        for (int p : pixels) counts.merge(p | 0xFF000000, 1, Integer::sum);
        int ground = counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        double most = 1;
        for (int p : pixels) most = Math.max(most, ColorUtils.calculateContrast(p | 0xFF000000, ground));
        return most;
    }

    /** Waits until the editor's saved draft (composition.json of its folder, written in the background) passes the check. */
    protected static void assertDraftSaved(VEditorActivity activity, String what, Predicate<JsonObject> check) throws InterruptedException {
        File draft = new File(activity.composition.editorDirectory, "composition.json");
        ToolsHomeDriver.waitFor("the saved draft with " + what, () -> {
            try {
                return check.test(JsonParser.parseString(new String(Files.readAllBytes(draft.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }, 20);
    }
}
