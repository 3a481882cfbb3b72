package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.douchuangzuo.ttcreate.R;
import com.elvalia.croppylib.CroppyActivity;
import com.meicam.sdk.NvsFx;
import com.meicam.sdk.NvsMaskRegionInfo;
import com.meicam.sdk.NvsPosition2D;
import com.meicam.sdk.NvsVideoClip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import app.file.FileUtil;
import backend.BackendServer;
import util.TimeFormatUtils;

/** Clip edits from the main-track menu (CropHandler), and undo/redo (CompositionHistory). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClipEditTest extends EditorTestBase {

    /** The selected clip's left handle dragged in by a quarter of the clip's width between the handles: that quarter. */
    private static float trimStartByAQuarter(VEditorActivity activity) {
        View left = activity.mTimeLineEditorLayout.findViewById(R.id.iv_left_control), right = activity.mTimeLineEditorLayout.findViewById(R.id.iv_right_control);
        int[] l = new int[2], r = new int[2];
        left.getLocationInWindow(l);
        right.getLocationInWindow(r);
        float quarter = (r[0] - l[0] - left.getWidth()) / 4f, y = left.getHeight() / 2f;
        ToolsHomeDriver.swipe(left, 5, y, 5 + quarter, y, 5 + quarter, y);
        idle(5);
        return quarter;
    }

    private VEditorActivity editorWithSelectedClip() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        tapClip(activity, 0);
        return activity;
    }

    @Test
    public void copyRotateDeleteChangeClipsOnTimeline() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        // The shortcut bar of a selected clip lays out each of its items.
        RecyclerView shortcuts = activity.menuView.normalRecycler;
        assertEquals(5, shortcuts.getAdapter().getItemCount());
        assertEquals(5, shortcuts.getChildCount());

        tapMenuItem(activity, "复制");
        assertEquals(3, activity.composition.getAssets().size());
        assertEquals(3, activity.editor.getVideoTrack().getClipCount());

        MediaAsset selected = activity.editor.getSelectedAsset();
        float before = selected.metadata.rotation;
        tapMenuItem(activity, "编辑");
        tapMenuItem(activity, "右旋转");
        tapMenuItem(activity, "右旋转");
        assertEquals(before - Math.PI / 2, selected.metadata.rotation, 1e-4);

        // Back to the clip's menu → 删除.
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "删除");
        assertEquals(2, activity.composition.getAssets().size());
        assertEquals(2, activity.editor.getVideoTrack().getClipCount());
        // The total time reads the shorter timeline at once.
        assertEquals(TimeFormatUtils.formatMinutesSeconds(activity.editor.getTimeline().getDuration() / 1000), activity.tvCurrentTotal.getText().toString());

        // A tap on the timeline leaves the clip's menu and clears the selection.
        tapClip(activity, 0);
        assertNotNull(activity.editor.getSelectedAsset());
        ToolsHomeDriver.touch(activity.mTimeLineEditorLayout, 10, 10);
        idle(5);
        assertNull(activity.editor.getSelectedAsset());

        // 抠像 of a selected clip: the panel's switch turns on its green-screen key.
        tapClip(activity, 0);
        tapMenuItem(activity, "抠像");
        View key = activity.findViewById(R.id.ll_green_main);
        ToolsHomeDriver.assertLabelsRead(EffectPanelTest.panelOf(key));
        ToolsHomeDriver.click(((View) key.getParent()).findViewById(R.id.rb_in));
        ToolsHomeDriver.click(key.findViewById(R.id.rb_open));
        MediaAsset keyed = activity.composition.getAssets().get(0);
        assertTrue(keyed.chroma.greenChroma);
        assertEquals(1.5f, keyed.chroma.thresholdSensitivity, 1e-6f);
        // Confirmed, then the editor closed: its draft keeps the key.
        ToolsHomeDriver.click(EffectPanelTest.panelOf(key).findViewById(R.id.iv_ok));
        ToolsHomeDriver.click(activity.ivClose);
        assertDraftSaved(activity, "the key", draft -> draft.toString().contains("\"thresholdSensitivity\":1.5"));
    }

    /** 变速 of a clip: the ruler's white speeds and ticks stand out from the strip they are drawn on. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void speedRulerReadsOnItsStrip() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        tapMenuItem(activity, "变速");
        assertTrue(shownContrast(activity.findViewById(R.id.rulerView)) >= 4.5);
    }

    @Test
    public void splitAtPlayheadMakesTwoClipsAndTrimsDeleteEachSide() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        long before = activity.editor.getVideoTrack().getDuration();
        dragTimelineTo(activity, 1_000_000L);

        tapMenuItem(activity, "分割");
        assertEquals(3, activity.composition.getAssets().size());
        assertEquals(3, activity.editor.getVideoTrack().getClipCount());
        assertEquals(1.0, activity.composition.getAssets().get(0).getRange().getDuration(), 0.05);
        assertEquals(1.0, activity.composition.getAssets().get(1).getRange().startTime, 0.05);
        assertEquals(before, activity.editor.getVideoTrack().getDuration(), 50_000L);

        // The second part is selected; the shortcut bar's 删除左侧/删除右侧 trim it at the playhead.
        tapClip(activity, 0);
        dragTimelineTo(activity, 500_000L);
        tapMenuItem(activity, "删除左侧");
        MediaAsset clip = activity.composition.getAssets().get(0);
        assertEquals(0.5, clip.getRange().startTime, 0.05);
        assertEquals(0.5, clip.getRange().getDuration(), 0.05);

        tapClip(activity, 1);
        dragTimelineTo(activity, 800_000L);
        tapMenuItem(activity, "删除右侧");
        assertEquals(0.3, activity.composition.getAssets().get(1).getRange().getDuration(), 0.05);
        assertEquals(before - 1_200_000L, activity.editor.getVideoTrack().getDuration(), 50_000L);

        // 剪辑 of that second part (source 1.0–1.3 s): its trim bar's right handle dragged left, ✓: the part is cut
        // within its own footage, still from 1.0 s of the file.
        tapMenuItem(activity, "剪辑");
        View right = activity.findViewById(R.id.timelineEditor).findViewById(R.id.iv_right_control);
        ToolsHomeDriver.swipe(right, 5, right.getHeight() / 2f, -300, right.getHeight() / 2f, -300, right.getHeight() / 2f);
        ToolsHomeDriver.click(EffectPanelTest.panelOf(right).findViewById(R.id.iv_ok));
        idle(5);
        assertTrue(activity.composition.getAssets().get(1).getRange().getDuration() < 0.25);
        assertEquals(1.0, activity.composition.getAssets().get(1).getRange().startTime, 0.02);
        assertEquals(1_000_000L, activity.editor.getVideoTrack().getClipByIndex(1).getTrimIn(), 20_000L);
    }

    @Test
    public void trimAfterSpeedChangeCutsTheFootageTheBarShows() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        // 变速: the ruler dragged from 1x to 2x (ten 8 dp steps), which plays on; paused within the clip, ✓: the 2 s clip
        // takes 1 s of the timeline.
        tapMenuItem(activity, "变速");
        View ruler = activity.findViewById(R.id.rulerView);
        float density = activity.getResources().getDisplayMetrics().density, x = ruler.getWidth() / 2f, y = ruler.getHeight() / 2f;
        ToolsHomeDriver.swipe(ruler, x, y, x - 80 * density, y, x - 80 * density, y);
        ToolsHomeDriver.click(activity.ivVideoPlay);
        ToolsHomeDriver.click(EffectPanelTest.panelOf(ruler).findViewById(R.id.iv_ok));
        idle(5);
        // The playhead dragged on past the clip, onto the picture: the shortcut bar (复制 删除左侧 分割 删除右侧 删除) greys 分割
        // at once. 剪辑: the left handle in by a quarter of the bar, a step at a time (its seeks bring the playhead back onto
        // the clip) with the panel shown throughout, ✓: the clip plays its file from 0.5 s to 2 s.
        dragTimelineTo(activity, 1_500_000L);
        assertFalse("分割 off the clip", row(activity.menuView.normalRecycler, 2).isEnabled());
        tapMenuItem(activity, "剪辑");
        View handle = activity.findViewById(R.id.timelineEditor).findViewById(R.id.iv_left_control);
        float quarter = (activity.getResources().getDisplayMetrics().widthPixels - 70 * density) / 4, h = handle.getHeight() / 2f;
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        for (int i = 0; i <= 4; i++) { // down, three moves, up
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            handle.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 25L * i, action, at[0] + 5 + quarter * Math.min(i, 3) / 3, at[1] + h, 0));
            idle(1);
            assertTrue("the 剪辑 panel shown mid-drag", handle.isShown());
        }
        ToolsHomeDriver.click(EffectPanelTest.panelOf(handle).findViewById(R.id.iv_ok));
        idle(5);
        MediaAsset trimmed = activity.composition.getAssets().get(0);
        assertEquals(2.0, trimmed.getSpeed(), 1e-6);
        assertEquals(0.5, trimmed.getRange().startTime, 0.02);
        assertEquals(1.5, trimmed.getRange().getDuration(), 0.02);
    }

    /** 分割 0.05 s into the clip is refused (under the 0.1 s minimum): the clips stay as they were, with no step to undo. */
    @Test
    public void refusedSplitIsNoUndoStep() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        dragTimelineTo(activity, 50_000L);
        tapMenuItem(activity, "分割");
        assertEquals(2, activity.composition.getAssets().size());
        assertFalse(activity.ivRecallPre.isEnabled());
    }

    /**
     * The clip's start trimmed to 0.5 s, then slowed to 0.5x (3 s on the timeline); 删除右侧 at 2.6 s keeps the file's
     * 0.5–1.8 s, up to the playhead.
     */
    @Test
    public void deleteRightOfSlowedTrimmedClipKeepsFootageUpToThePlayhead() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        trimStartByAQuarter(activity);
        // 变速: the ruler dragged from 1x to 0.5x (fifty 8 dp steps), paused, ✓.
        tapMenuItem(activity, "变速");
        View ruler = activity.findViewById(R.id.rulerView);
        float density = activity.getResources().getDisplayMetrics().density, x = ruler.getWidth() / 2f, h = ruler.getHeight() / 2f;
        ToolsHomeDriver.swipe(ruler, x, h, x + 400 * density, h, x + 400 * density, h);
        ToolsHomeDriver.click(activity.ivVideoPlay);
        ToolsHomeDriver.click(EffectPanelTest.panelOf(ruler).findViewById(R.id.iv_ok));
        idle(5);
        MediaAsset clip = activity.composition.getAssets().get(0);
        assertEquals(0.5, clip.getSpeed(), 1e-6);
        assertEquals(0.5, clip.getRange().startTime, 0.02);

        dragTimelineTo(activity, 2_600_000L);
        tapMenuItem(activity, "删除右侧");
        assertEquals(0.5, clip.getRange().startTime, 0.02);
        assertEquals(1.3, clip.getRange().getDuration(), 0.05);
    }

    /** The selected clip's handles on the timeline, at its two ends, each dragged in: the engine's clip and the draft trimmed alike. */
    @Test
    public void timelineHandlesTrimTheSelectedClipsEnds() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        // The 2 s clip lies between the handles: the left one in by a quarter of it (0.5 s), the right one by an eighth.
        float quarter = trimStartByAQuarter(activity);
        View right = activity.mTimeLineEditorLayout.findViewById(R.id.iv_right_control);
        float y = right.getHeight() / 2f;
        ToolsHomeDriver.swipe(right, 5, y, 5 - quarter / 2, y, 5 - quarter / 2, y);
        idle(5);
        assertEquals(500_000L, activity.editor.getVideoTrack().getClipByIndex(0).getTrimIn(), 20_000L);
        assertEquals(1_750_000L, activity.editor.getVideoTrack().getClipByIndex(0).getTrimOut(), 20_000L);
        assertEquals(0.5, activity.composition.getAssets().get(0).getRange().startTime, 0.02);
        assertEquals(1.25, activity.composition.getAssets().get(0).getRange().getDuration(), 0.02);
    }

    @Test
    public void undoRestoresBeforeCopyAndRedoReappliesIt() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        splitThenCopy(activity);
        assertTrue(activity.ivRecallPre.isEnabled());

        ToolsHomeDriver.click(activity.ivRecallPre);
        idle(10);
        assertEquals(3, activity.composition.getAssets().size());
        assertEquals(3, activity.editor.getVideoTrack().getClipCount());
        // The total time reads the shorter timeline at once.
        assertEquals(TimeFormatUtils.formatMinutesSeconds(activity.editor.getTimeline().getDuration() / 1000), activity.tvCurrentTotal.getText().toString());

        resetTapDebounce();
        ToolsHomeDriver.click(activity.ivRecallNext);
        idle(10);
        assertEquals(4, activity.composition.getAssets().size());
        assertEquals(4, activity.editor.getVideoTrack().getClipCount());

        resetTapDebounce();
        ToolsHomeDriver.click(activity.ivRecallPre);
        idle(10);
        assertEquals(3, activity.editor.getVideoTrack().getClipCount());
        assertEquals(compositionLength(activity), activity.editor.getTimeline().getDuration(), 50_000L);
        // A new edit after 撤销 leaves nothing to redo (重做 would bring back the copy and drop the deletion).
        tapClip(activity, 0);
        tapMenuItem(activity, "删除");
        assertFalse(activity.ivRecallNext.isEnabled());
    }

    /**
     * 裁剪 on a fresh install (no imgs folder yet): the crop screen shows the clip's frame; a part framed there, Apply: the
     * part is the clip's crop on the engine clip (its crop mask) and in the composition; 撤销 takes it off, 重做 puts it
     * back, and the draft keeps it.
     */
    @Test
    public void cropScreenFramesTheClipAndUndoRedoFollow() throws Exception {
        File video = makeVideo("a.mp4", 2);
        // The platform's retriever (empty under Robolectric) gives the clip's first frame, as a phone's would.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, ToolsHomeDriver.decode(ToolsHomeDriver.ffmpeg(new File(dir, "frame.png"), "-i", video.getPath(), "-frames:v", "1")));
        VEditorActivity activity = openEditor(video, makePng("b.png"));
        tapClip(activity, 0);
        assertFalse(new File(FileUtil.getTmpDownloadDir(), "imgs").exists());
        tapMenuItem(activity, "裁剪");
        Intent[] started = new Intent[1];
        ToolsHomeDriver.waitFor("the crop screen", () -> (started[0] = ToolsHomeDriver.nextStarted()) != null, 20);
        CroppyActivity crop = ToolsHomeDriver.launch(started[0]);
        // On the screen (its bar above the picture): the 160x120 frame fitted to the view, dragged over from a quarter of
        // its width and half its height to three quarters of each; Apply.
        ViewGroup screen = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        View picture = screen.getChildAt(1);
        float scale = Math.min(picture.getWidth() / 160f, picture.getHeight() / 120f), left = (picture.getWidth() - 160 * scale) / 2, top = (picture.getHeight() - 120 * scale) / 2;
        ToolsHomeDriver.swipe(picture, left + 40 * scale, top + 60 * scale, left + 80 * scale, top + 75 * scale, left + 120 * scale, top + 90 * scale);
        ToolsHomeDriver.click(((ViewGroup) screen.getChildAt(0)).getChildAt(1));
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(activity).receiveResult(started[0], shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle(5);
        float[] framed = {0.25f, 0.5f, 0.5f, 0.25f}, whole = {0, 0, 1, 1};
        assertArrayEquals(framed, engineCrop(activity), 0.01f);
        assertArrayEquals(framed, xywh(activity.composition.getAssets().get(0).getSourceCroppedRect(null)), 0.01f);

        ToolsHomeDriver.click(activity.ivRecallPre);
        idle(10);
        assertArrayEquals(whole, engineCrop(activity), 0.01f);
        assertArrayEquals(whole, xywh(activity.composition.getAssets().get(0).getSourceCroppedRect(null)), 0.01f);
        resetTapDebounce();
        ToolsHomeDriver.click(activity.ivRecallNext);
        idle(10);
        assertArrayEquals(framed, engineCrop(activity), 0.01f);
        float[] applied = xywh(activity.composition.getAssets().get(0).getSourceCroppedRect(null));
        assertArrayEquals(framed, applied, 0.01f);
        ToolsHomeDriver.click(activity.ivClose);
        assertDraftSaved(activity, "the crop", draft -> Arrays.equals(applied, xywh(new com.aldatro.video.ui.template.model.Rect(
                draft.getAsJsonArray("assets").get(0).getAsJsonObject().getAsJsonObject("metadata").get("croppedRect")))));
    }

    /** The first clip's crop on the engine: its crop mask's corners (-1..1, y up) as x, y, width, height fractions of the picture. */
    @SuppressWarnings("unchecked")
    private static float[] engineCrop(VEditorActivity activity) throws ReflectiveOperationException {
        // The engine stand-in keeps the mask the app sets; the app reads none of it back, so it has no getters.
        Object mask = activity.editor.getVideoTrack().getClipByIndex(0).getAttachment("Mask Generator");
        Object regions = ((Map<String, Object>) field(NvsFx.class, "params", mask)).get("Region Info");
        Object region = ((List<Object>) field(NvsMaskRegionInfo.class, "regions", regions)).get(0);
        List<NvsPosition2D> p = (List<NvsPosition2D>) field(NvsMaskRegionInfo.RegionInfo.class, "points", region);
        return new float[]{(p.get(0).x + 1) / 2, (1 - p.get(0).y) / 2, (p.get(2).x - p.get(0).x) / 2, (p.get(0).y - p.get(2).y) / 2};
    }

    private static Object field(Class<?> type, String name, Object owner) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static float[] xywh(com.aldatro.video.ui.template.model.Rect rect) {
        return new float[]{rect.x, rect.y, rect.width, rect.height};
    }

    /** Splits the first clip at 1 s and copies the selected part: four clips. */
    static void splitThenCopy(VEditorActivity activity) {
        tapClip(activity, 0);
        dragTimelineTo(activity, 1_000_000L);
        tapMenuItem(activity, "分割");
        tapMenuItem(activity, "复制");
        assertEquals(4, activity.composition.getAssets().size());
    }

    /** The length of the composition's clips, in microseconds. */
    static long compositionLength(VEditorActivity activity) {
        long length = 0;
        for (MediaAsset asset : activity.composition.getAssets()) length += (long) (asset.getRange().getDurationL() / asset.speed);
        return length;
    }

    @Test
    public void shortClipSelectedFramedTrimmedAndAnimatedByTouch() throws Exception {
        BackendServer backend = ToolsHomeDriver.startBackend(); // the animations' list and files
        try {
            shortClipSelectedFramedTrimmedAndAnimated();
        } finally {
            backend.stop();
        }
    }

    private void shortClipSelectedFramedTrimmedAndAnimated() throws Exception {
        File half = ToolsHomeDriver.ffmpeg(new File(dir, "half.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "0.5", "-pix_fmt", "yuv420p");
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), half, makeVideo("c.mp4", 2));
        // A 0.5 s clip between two others: a touch on its strip selects it (the transition buttons at its joins leave it room).
        tapClip(activity, 1);
        assertSame(activity.composition.getAssets().get(1), activity.editor.getSelectedAsset());

        // The selected clip's frame is drawn around the picture on the preview.
        tapClip(activity, 0);
        DragLayout box = activity.dragLayout;
        int[] at = new int[2];
        box.getLocationInWindow(at);
        Rect frame = new Rect(at[0] + box.getPaddingLeft(), at[1] + box.getPaddingTop(), at[0] + box.getWidth() - box.getPaddingRight(), at[1] + box.getHeight() - box.getPaddingBottom());
        Rect picture = new Rect();
        activity.liveWindow.getGlobalVisibleRect(picture);
        assertTrue(frame + " around " + picture, box.isShown() && Math.abs(frame.left - picture.left) <= 3 && Math.abs(frame.top - picture.top) <= 3
                && Math.abs(frame.right - picture.right) <= 3 && Math.abs(frame.bottom - picture.bottom) <= 3);

        // 剪辑 of the first clip: its trim bar's left handle dragged right by 1 s of the bar (the bar's 2 s span the screen
        // less 2 x 35 dp), following the finger, then ✓: the clip starts 1 s into its file.
        tapMenuItem(activity, "剪辑");
        // 时长 shows the platform presets: 快手17s on this 2 s clip is held to the clip's 2 s. 裁剪 goes back to the trim bar.
        View cut = EffectPanelTest.panelOf(activity.findViewById(R.id.timelineEditor));
        ToolsHomeDriver.assertLabelsRead(cut);
        // Its ✕ and ✓ say 关闭 and 确定 (the words' own art), not a grey square each.
        for (int[] button : new int[][] {{R.id.iv_close, R.drawable.icon_close}, {R.id.iv_ok, R.drawable.ic_icon_sure}}) {
            Drawable word = ((ImageView) cut.findViewById(button[0])).getDrawable();
            assertTrue(cut.getResources().getResourceEntryName(button[0]), cut.findViewById(button[0]).isShown() && word != null && shadowOf(word).getCreatedFromResId() == button[1]);
        }
        ToolsHomeDriver.click(cut.findViewById(R.id.rb_duration));
        ToolsHomeDriver.touch(cut.findViewById(R.id.rb_kuaishou)); // a finger: the preset answers a press only
        assertEquals("当前选择:2s", ((TextView) cut.findViewById(R.id.tv_select_time)).getText().toString());
        ToolsHomeDriver.click(cut.findViewById(R.id.rb_clip));
        View handle = activity.findViewById(R.id.timelineEditor).findViewById(R.id.iv_left_control);
        float second = (activity.getResources().getDisplayMetrics().widthPixels - 70 * activity.getResources().getDisplayMetrics().density) / 2;
        float y = handle.getHeight() / 2f;
        int[] before = new int[2], after = new int[2];
        handle.getLocationInWindow(before);
        ToolsHomeDriver.swipe(handle, 5, y, 5 + second, y, 5 + second, y);
        handle.getLocationInWindow(after);
        assertEquals(before[0] + second, after[0], 3);
        ToolsHomeDriver.click(EffectPanelTest.panelOf(handle).findViewById(R.id.iv_ok));
        idle(5);
        MediaAsset trimmed = activity.composition.getAssets().get(0);
        assertEquals(1.0, trimmed.getRange().startTime, 0.02);
        assertEquals(1.0, trimmed.getRange().getDuration(), 0.02);
        assertEquals(1_000_000L, activity.editor.getVideoTrack().getClipByIndex(0).getTrimIn(), 20_000L);

        // 动画: an animation the list shows, tapped, puts its shader on the engine clip and gates the export (VIP); 无, beside it, takes it off and the gate.
        tapMenuItem(activity, "动画");
        RecyclerView animations = activity.findViewById(R.id.rv_anims);
        // Each name under a cell reads whole: its line fits inside the name's padding, and the name lies within the list.
        idle(2);
        Rect list = new Rect();
        animations.getGlobalVisibleRect(list);
        for (int i = 0; i < animations.getChildCount(); i++) {
            TextView name = animations.getChildAt(i).findViewById(R.id.tv_name);
            int[] on = new int[2];
            name.getLocationOnScreen(on);
            assertTrue(name.getText() + " cut", name.isShown() && name.getLayout().getHeight() <= name.getHeight() - name.getTotalPaddingTop() - name.getTotalPaddingBottom() && on[1] + name.getHeight() <= list.bottom);
        }
        ToolsHomeDriver.touch(shownRow(animations, "Fade in"));
        ToolsHomeDriver.waitFor("the animation", () -> trimmed.getAssetAnimation().isValid(), 20);
        NvsVideoClip animated = activity.editor.getVideoTrack().getClipByIndex(0);
        assertTrue("the animation's shader fx on the engine clip", IntStream.range(0, animated.getFxCount()).anyMatch(i -> "anim".equals(animated.getFxByIndex(i).getAttachment("attachmentTag"))));
        assertEquals("VIP 导出", activity.btnOutput.getText().toString());
        ToolsHomeDriver.touch(shownRow(animations, "无"));
        assertFalse(trimmed.getAssetAnimation().isValid());
        assertEquals("导出", activity.btnOutput.getText().toString());
    }

    /**
     * 蒙版 of a selected clip, each shape in turn: two fingers on it turned by 30° turn it by 30° from where it starts
     * (the heart upside down); after ✓ and 蒙版 again (the shape built anew at its saved angle), a drag of its side
     * handle keeps that angle, and a short turn of 10° more makes 40°.
     */
    @Test
    public void maskShapesTurnOnFromTheAngleTheyShow() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        tapMenuItem(activity, "蒙版");
        for (int type = 1; type <= 5; type++) { // 线性, 镜面, 圆形, 矩形, 心形
            ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_types), type));
            View shape = activity.findViewById(R.id.id_mask_rect);
            float start = type == 5 ? 180 : 0;
            assertAngle(type + " as chosen", start, shape);
            turn(shape, 0, 10, 20, 30, 30, 30);
            assertAngle(type + " turned", start + 30, shape);

            ToolsHomeDriver.click(EffectPanelTest.panelOf(activity.findViewById(R.id.rv_types)).findViewById(R.id.iv_ok));
            tapMenuItem(activity, "蒙版");
            shape = activity.findViewById(R.id.id_mask_rect);
            assertAngle(type + " opened again", start + 30, shape);
            List<View> handles = new ArrayList<>();
            handles(shape, handles);
            for (View handle : handles) {
                float[] at = inWindow(handle, handle.getWidth() / 2f, handle.getHeight() / 2f);
                int[] origin = new int[2];
                handle.getLocationInWindow(origin);
                float x = at[0] - origin[0], y = at[1] - origin[1];
                ToolsHomeDriver.swipe(handle, x, y, x + 30, y, x + 30, y);
                assertAngle(type + " resized by its handle", start + 30, shape);
            }
            turn(shape, 0, 10);
            assertAngle(type + " turned on", start + 40, shape);
        }
    }

    /** 蒙版 线性 of a clip in the middle of the picture: the line's dot sits on the picture's middle. */
    @Test
    public void lineMaskDotSitsOnTheMiddle() throws Exception {
        VEditorActivity activity = editorWithSelectedClip();
        tapMenuItem(activity, "蒙版");
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_types), 1));
        View line = activity.findViewById(R.id.id_mask_rect), picture = (View) line.getParent();
        View dot = ((ViewGroup) ((ViewGroup) line).getChildAt(0)).getChildAt(1);
        assertArrayEquals(inWindow(picture, picture.getWidth() / 2f, picture.getHeight() / 2f),
                inWindow(dot, dot.getWidth() / 2f, dot.getHeight() / 2f), 0.1f);
    }

    private static void assertAngle(String what, float degrees, View shape) {
        assertEquals(what, 0, ((shape.getRotation() - degrees) % 360 + 540) % 360 - 180, 0.5);
    }

    /** The shape's side handle (the width's), where it has one. */
    private static void handles(View view, List<View> found) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.ic_layermask_resize) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) handles(((ViewGroup) view).getChildAt(i), found);
    }

    /** The point (x, y) of the view, in its window, through the view's and its parents' turns. */
    private static float[] inWindow(View view, float x, float y) {
        float[] p = {x, y};
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            v.getMatrix().mapPoints(p);
            p[0] += v.getLeft() - ((View) v.getParent()).getScrollX();
            p[1] += v.getTop() - ((View) v.getParent()).getScrollY();
        }
        return p;
    }

    /** Two fingers 40 px apart on the middle of the view, turned to each angle (degrees on the screen) in turn, then lifted. */
    private static void turn(View view, float... angles) {
        float[] middle = inWindow(view, view.getWidth() / 2f, view.getHeight() / 2f);
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int j = 0; j < 2; j++) {
            ids[j] = new MotionEvent.PointerProperties();
            ids[j].id = j;
            ids[j].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[j] = new MotionEvent.PointerCoords();
        }
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i < angles.length; i++) {
            double a = Math.toRadians(angles[i]);
            for (int j = 0; j < 2; j++) {
                at[j].x = middle[0] + (j == 0 ? 20 : -20) * (float) Math.cos(a);
                at[j].y = middle[1] + (j == 0 ? 20 : -20) * (float) Math.sin(a);
            }
            if (i == 0) {
                window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                window.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            } else {
                window.dispatchTouchEvent(MotionEvent.obtain(now, now + 25L * i, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
        long end = now + 25L * angles.length;
        window.dispatchTouchEvent(MotionEvent.obtain(now, end, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, end + 10, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        idle(2);
    }

    /** The label of the list's row that the screen shows with the text. */
    static View shownRow(RecyclerView list, String text) {
        idle(2);
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(R.id.tv_name);
            if (text.contentEquals(((TextView) label).getText())) return label;
        }
        throw new AssertionError("the list shows no " + text);
    }
}
