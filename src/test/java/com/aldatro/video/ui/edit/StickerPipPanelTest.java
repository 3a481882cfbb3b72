package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.model.DoodlePaintModule;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.DoodleDrawView;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.same.LutEffectFragment;
import com.aldatro.video.ui.same.StickerFragment;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.Sticker;
import com.aldatro.video.utils.ScreenUtils;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.meicam.sdk.NvsVideoClip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * Tool 8 → "sticker" 52 → a sticker of the backend's list and "doodle" 98 → a drawn stroke each become a sticker layer,
 * text tool → "emoji" 40 → a bundled emoji an emoji layer; tool 32 → 22 → a picked image becomes a PiP layer, keyed by a
 * colour picked on the preview (76); a clip's green screen (9).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StickerPipPanelTest extends EditorTestBase {

    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    private static void waitForLayers(VEditorActivity activity, int count) {
        for (int i = 0; i < 100 && activity.composition.layers.size() < count; i++) idle(2);
        assertEquals(count, activity.composition.layers.size());
    }

    /** Tool 画中画 → 添加画中画, the file picked: it becomes the first PiP layer. */
    private static void addPip(VEditorActivity activity, File file) {
        tapMenuItem(activity, "画中画");
        tapMenuItem(activity, "添加画中画");
        pick(file);
        waitForLayers(activity, 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the doodle's picture is read
    public void backendStickerBecomesLayer() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "贴纸");
        tapMenuItem(activity, "贴纸");

        RecyclerView list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                RecyclerView rv = f instanceof StickerFragment && f.getView() != null ? f.getView().findViewById(R.id.rv_sames) : null;
                if (rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) list = rv;
            }
            idle(2);
        }
        assertNotNull(list);
        ToolsHomeDriver.assertLabelsRead(list);
        ToolsHomeDriver.click(row(list, 0));

        waitForLayers(activity, 1);
        LayerAssetComposition layer = activity.composition.layers.get(0);
        assertNotNull(layer.sticker);

        // Back to the sticker menu → "doodle": a stroke on the video, confirmed, becomes a sticker.
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "涂鸦");
        // 素材 → the backend's first brush: its picture (a red dot) is stamped along the stroke.
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_material));
        RecyclerView brushes = EffectPanelTest.waitForList(activity, R.id.rv_items_material);
        ToolsHomeDriver.click(row(brushes, 0));
        ToolsHomeDriver.waitFor("the brush", () -> !((RecyclerAdapter<DoodlePaintModule.Data>) brushes.getAdapter()).getItem(0).showLoading, 20);
        View board = find(activity.getWindow().getDecorView(), DoodleDrawView.class);
        ToolsHomeDriver.swipe(board, 10, 10, 60, 40, 60, 40);
        View panel = activity.findViewById(R.id.rv_items_material);
        while (panel.findViewById(R.id.iv_ok) == null) panel = (View) panel.getParent();
        ToolsHomeDriver.click(panel.findViewById(R.id.iv_ok));
        waitForLayers(activity, 2);
        Bitmap doodle = ToolsHomeDriver.decode(new File(activity.composition.getUrl(activity.composition.layers.get(1).asset)));
        int[] pixels = new int[doodle.getWidth() * doodle.getHeight()];
        doodle.getPixels(pixels, 0, doodle.getWidth(), 0, 0, doodle.getWidth(), doodle.getHeight());
        assertTrue("the brush's red dots", Arrays.stream(pixels).anyMatch(p -> Color.red(p) > 200 && Color.green(p) < 60));

        // Back to the tools, text tool → "emoji" 40: the bundled emoji (jy_emoji.zip) fill its grid; the first becomes an emoji layer.
        while (EditMenuManager.getInstance().getDepth() > 1) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "文字");
        tapMenuItem(activity, "表情");
        ToolsHomeDriver.click(row(EffectPanelTest.waitForList(activity, R.id.rv_emoji), 0));
        waitForLayers(activity, 3);
        LayerAssetComposition emoji = activity.composition.layers.get(2);
        assertTrue(emoji.sticker.isEmoji);
        assertNotNull(ToolsHomeDriver.decode(new File(emoji.sticker.url)));
        assertDraftSaved(activity, "the emoji layer", draft -> draft.getAsJsonArray("layers").size() == 3
                && draft.getAsJsonArray("layers").get(2).getAsJsonObject().getAsJsonObject("sticker").get("url").getAsString().equals(emoji.sticker.url));
    }

    /**
     * A video PiP's block on the timeline (the playhead at 3 s): its left handle dragged in by 1 s, then back out to
     * 10 px short of the timeline's start, where the block snaps to the start: the PiP plays its file from 0 s again.
     */
    @Test
    public void pipLeftHandleSnappedToTheStartPlaysFromTheFileStart() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 6));
        addPip(activity, makeVideo("pip.mp4", 4));
        LayerAssetComposition layer = activity.composition.layers.get(0);
        dragTimelineTo(activity, 3_000_000L);
        int second = ScreenUtils.scaleToInt(1_000_000L, activity);
        dragLeftHandle(activity, layer, second);
        assertEquals(1.0, layer.asset.range.startTime, 0.02);
        dragLeftHandle(activity, layer, 10 - second);
        assertEquals(0.0, layer.showingTime, 0.02);
        assertEquals(0.0, layer.asset.range.startTime, 0.02);
        assertEquals(4.0, layer.asset.range.getDuration(), 0.02);
    }

    private static void dragLeftHandle(VEditorActivity activity, Object item, float dx) {
        View block = find(activity.getWindow().getDecorView(), ItemView.class);
        assertEquals(item, block.getTag());
        View handle = block.findViewById(R.id.left_control);
        float x = handle.getWidth() / 2f, y = handle.getHeight() / 2f;
        ToolsHomeDriver.swipe(handle, x, y, x + dx, y, x + dx, y);
        idle(5);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Whether the engine clip carries the chroma key fx. */
    private static boolean keyed(NvsVideoClip clip) {
        for (int i = 0; i < clip.getFxCount(); i++) if ("chroma".equals(clip.getFxByIndex(i).getAttachment("attachmentTag"))) return true;
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the preview draws the frame that 吸色 reads
    public void pickedImageBecomesPipLayer() throws Exception {
        VEditorActivity activity = openEditor(ToolsHomeDriver.ffmpeg(new File(dir, "a.mp4"), "-f", "lavfi", "-i", "color=c=red:size=160x120:rate=10",
                "-vf", "drawbox=x=80:w=80:h=120:color=0x00FF00:t=fill", "-t", "2", "-pix_fmt", "yuv420p")); // red left half, green right
        // Chroma key (clip menu 9): the green screen turned on reaches the engine clip and the draft.
        tapClip(activity, 0);
        tapMenuItem(activity, "抠像");
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_open));
        assertTrue(keyed(activity.editor.getTimeline().getVideoTrackByIndex(0).getClipByIndex(0)));
        assertDraftSaved(activity, "the clip's green screen", draft -> draft.getAsJsonArray("assets").get(0).getAsJsonObject()
                .getAsJsonObject("chroma").get("greenChroma").getAsBoolean());
        ToolsHomeDriver.click(EffectPanelTest.panelOf(activity.findViewById(R.id.rb_open)).findViewById(R.id.iv_ok));
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));

        addPip(activity, makePng("pip.png"));
        assertEquals(null, activity.composition.layers.get(0).sticker);
        assertEquals(2, activity.editor.getTimeline().videoTrackCount());

        // Chroma key 76 on the layer: 吸色, then a finger on the preview's green half picks that green for the layer's engine clip.
        tapMenuItem(activity, "抠像");
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_out));
        ToolsHomeDriver.click(activity.findViewById(R.id.ll_pick));
        View preview = activity.findViewById(R.id.liveWindow);
        ToolsHomeDriver.touch(preview, preview.getWidth() * 0.75f, preview.getHeight() / 2f);
        assertArrayEquals(new float[]{0, 1, 0}, activity.composition.layers.get(0).asset.chroma.colorToReplace, 0.05f);
        assertTrue(keyed(activity.editor.getTimeline().getVideoTrackByIndex(1).getClipByIndex(0)));
        ToolsHomeDriver.click(EffectPanelTest.panelOf(activity.findViewById(R.id.ll_pick)).findViewById(R.id.iv_ok));
        // The draft holds the layer and its key colour.
        assertDraftSaved(activity, "the PiP layer and its key colour", draft -> draft.getAsJsonArray("layers").size() == 1
                && draft.getAsJsonArray("layers").get(0).getAsJsonObject().getAsJsonObject("asset").getAsJsonObject("chroma")
                .getAsJsonArray("colorToReplace").get(1).getAsFloat() > 0.95f);

        // Back to the tools → tool 31 → "add shape" 31 → the first shape of the grid becomes a shape layer.
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "形状");
        tapMenuItem(activity, "添加形状");
        ToolsHomeDriver.click(row(EffectPanelTest.waitForList(activity, R.id.rv_rects), 0));
        waitForLayers(activity, 2);
        assertEquals(MediaAsset.MediaType.SHAPE, activity.composition.layers.get(1).asset.getMediaType());
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        // 颜色 on the opaque shape: its alpha bar opens at 100, and a swatch keeps the shape opaque.
        tapMenuItem(activity, "颜色");
        assertEquals(100, ((com.warkiz.widget.IndicatorSeekBar) activity.findViewById(R.id.bubbleSeekBar)).getProgress());
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_colors), 3).findViewById(R.id.rl_color_one));
        assertEquals(255, Color.alpha(Color.parseColor(activity.composition.layers.get(1).asset.shapeBackColor)));

        // Back to the tools → "sticker" 8 → "shapes" 120: the first shape of its grid, confirmed, becomes a sticker layer.
        addFirstShapeSticker(activity);
        waitForLayers(activity, 3);
        LayerAssetComposition shape = activity.composition.layers.get(2);
        assertTrue(shape.isSticker && new File(activity.composition.getUrl(shape.asset)).isFile());
    }

    /** From the tools: 贴纸 → 图形 → its shape tab: the first shape of the grid, confirmed with ✓. */
    private static void addFirstShapeSticker(VEditorActivity activity) {
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "贴纸");
        tapMenuItem(activity, "图形");
        RecyclerView shapes = EffectPanelTest.waitForList(activity, R.id.rv_items);
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        ToolsHomeDriver.click(EffectPanelTest.panelOf(shapes).findViewById(R.id.rb_shape));
        ToolsHomeDriver.click(row(shapes, 0));
        ToolsHomeDriver.click(EffectPanelTest.panelOf(shapes).findViewById(R.id.iv_ok));
    }

    /** The same shape added a second time from 贴纸 → 图形 becomes a second sticker layer. */
    @Test
    public void sameShapeAddedTwice() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        addFirstShapeSticker(activity);
        waitForLayers(activity, 1);
        addFirstShapeSticker(activity);
        waitForLayers(activity, 2);
        assertTrue(activity.composition.layers.get(1).isSticker);
    }

    /** 形状 → 颜色: a swatch, then the alpha bar tapped at its left end: the shape keeps that low alpha. */
    @Test
    public void shapeColourKeepsALowAlpha() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "形状");
        tapMenuItem(activity, "添加形状");
        ToolsHomeDriver.click(row(EffectPanelTest.waitForList(activity, R.id.rv_rects), 0));
        waitForLayers(activity, 1);
        tapMenuItem(activity, "颜色");
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_colors), 3).findViewById(R.id.rl_color_one));
        com.warkiz.widget.IndicatorSeekBar alpha = activity.findViewById(R.id.bubbleSeekBar);
        ToolsHomeDriver.touch(alpha, EffectPanelTest.sliderAt(alpha, 0), alpha.getHeight() / 2f);
        idle(5);
        assertEquals(2, Color.alpha(Color.parseColor(activity.composition.layers.get(0).asset.shapeBackColor)));
    }

    /** A sticker of 10 frames a second, as its json gives it (the backend's stickers have fps 10): each frame shows for 0.1 s. */
    @Test
    public void stickerAtTenFramesASecondShowsEachFrameATenthOfASecond() throws Exception {
        new File(dir, "stickers/s").mkdirs();
        makePng("stickers/s/a000.png");
        makePng("stickers/s/a001.png");
        JsonObject json = new JsonObject();
        json.addProperty("uri", "stickers/s");
        json.addProperty("fps", 10);
        assertEquals(0.1f, new Sticker(json).parseToGifMetadata(dir.getPath()).getFrameDuration(), 1e-6);
    }

    /** A video PiP's 人像分割 while the backend is out of reach: the failed upload is said. */
    @Test
    public void pipSegmentationWithTheBackendOutOfReachSaysItFailed() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        addPip(activity, makeVideo("pip.mp4", 2));
        String base = System.getProperty("app.baseUrl");
        System.setProperty("app.baseUrl", "http://127.0.0.1:1/");
        try {
            tapMenuItem(activity, "人像分割");
            ToolsHomeDriver.waitFor("the failure said", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()), 20);
        } finally {
            System.setProperty("app.baseUrl", base);
        }
    }

    /** The PiP layer's menus: each label reads on its item as drawn, and 编辑 → 右旋转 turns the layer right as a clip's does. */
    @Test
    public void pipMenuReadsAndSaysWhatItDoes() throws Exception {
        // A portrait video: its picture is narrower than the screen.
        VEditorActivity activity = openEditor(ToolsHomeDriver.ffmpeg(new File(dir, "a.mp4"), "-f", "lavfi", "-i", "testsrc=size=90x160:rate=10", "-t", "2", "-pix_fmt", "yuv420p"));
        addPip(activity, makePng("pip.png"));
        // The PiP dragged up and left by its frame, a second PiP added (framed): a tap where the first is framed selects it.
        View box = activity.dragLayout;
        ToolsHomeDriver.swipe(box, box.getWidth() / 2f, box.getHeight() / 2f, box.getWidth() / 2f - 150, box.getHeight() / 2f - 250, box.getWidth() / 2f - 150, box.getHeight() / 2f - 250);
        int[] at = new int[2], live = new int[2];
        box.getLocationInWindow(at);
        activity.liveWindow.getLocationInWindow(live);
        float x = at[0] + box.getWidth() / 2f - live[0], y = at[1] + box.getHeight() / 2f - live[1];
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "添加画中画");
        pick(makePng("pip2.png"));
        waitForLayers(activity, 2);
        ToolsHomeDriver.touch(activity.liveWindow, x, y);
        assertEquals("the first PiP, tapped", activity.composition.layers.get(0).asset, activity.editor.getSelectedAsset());
        RecyclerView menu = activity.menuView.mainRecycler;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            int label = ((TextView) item.findViewById(R.id.tv_action)).getCurrentTextColor();
            assertTrue(ColorUtils.calculateContrast(label, ((ColorDrawable) item.getBackground()).getColor()) > 4.5);
        }
        MediaAsset pip = activity.composition.layers.get(0).asset;
        float before = pip.metadata.rotation;
        tapMenuItem(activity, "编辑");
        tapMenuItem(activity, "右旋转");
        assertEquals(before - Math.PI / 4, pip.metadata.rotation, 1e-4);

        // The layer's 滤镜 Cool ✓, then a doodle; 撤销 takes only the doodle, 重做 brings it back, the filter kept.
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "滤镜");
        RecyclerView filters = EffectPanelTest.fragmentList(activity, f -> f instanceof LutEffectFragment);
        ToolsHomeDriver.click(row(filters, 1));
        ToolsHomeDriver.click(EffectPanelTest.panelOf(filters).findViewById(R.id.iv_ok));
        ToolsHomeDriver.waitFor("the LUT fx on the PiP's own track (the later PiP's is track 1)", () -> activity.editor.getTimeline().getVideoTrackByIndex(2)
                .getTrackVideoFxByPosition(0).stream().anyMatch(fx -> fx.getAttachment("lutFx") != null), 20);
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "贴纸");
        tapMenuItem(activity, "涂鸦");
        ToolsHomeDriver.swipe(find(activity.getWindow().getDecorView(), DoodleDrawView.class), 10, 10, 60, 40, 60, 40);
        ToolsHomeDriver.click(EffectPanelTest.panelOf(activity.findViewById(R.id.rv_items_material)).findViewById(R.id.iv_ok));
        waitForLayers(activity, 3);
        ToolsHomeDriver.click(activity.ivRecallPre);
        idle(10);
        assertEquals(2, activity.composition.layers.size());
        assertEquals("Cool", activity.composition.layers.get(0).asset.filter.name);
        resetTapDebounce();
        ToolsHomeDriver.click(activity.ivRecallNext);
        idle(10);
        assertEquals(3, activity.composition.layers.size());
        assertEquals("Cool", activity.composition.layers.get(0).asset.filter.name);

        // Back at the tools, the timeline dragged to 1.5 s: a tap on the clip leaves the playhead there, so ◆ keys the
        // clip at 1.5 s; its 缩放 button shows its picture.
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        dragTimelineTo(activity, 1_500_000L);
        tapClip(activity, 0);
        ToolsHomeDriver.click(activity.ivKeyFrame);
        assertEquals(1.5, activity.composition.getAssets().get(0).keyframes.get(0).time, 0.02);
        Drawable scale = activity.ivScale.getDrawable();
        assertTrue(activity.ivScale.isShown() && scale != null && shadowOf(scale).getCreatedFromResId() == R.drawable.ic_act_scale);
    }
}
