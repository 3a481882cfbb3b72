package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.DoodleDrawView;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.same.StickerFragment;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.douchuangzuo.ttcreate.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * E6: tool 8 → "sticker" 52 → a sticker of the backend's list and "doodle" 98 → a drawn stroke each become a sticker layer,
 * text tool → "emoji" 40 → a bundled emoji an emoji layer; tool 32 → 22 → a picked image becomes a PiP layer.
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

    @Test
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
        View board = find(activity.getWindow().getDecorView(), DoodleDrawView.class);
        ToolsHomeDriver.swipe(board, 10, 10, 60, 40, 60, 40);
        View panel = activity.findViewById(R.id.rv_items_material);
        while (panel.findViewById(R.id.iv_ok) == null) panel = (View) panel.getParent();
        ToolsHomeDriver.click(panel.findViewById(R.id.iv_ok));
        waitForLayers(activity, 2);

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

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void pickedImageBecomesPipLayer() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        File image = makePng("pip.png");
        tapMenuItem(activity, "画中画");
        tapMenuItem(activity, "添加画中画");
        pick(image);

        waitForLayers(activity, 1);
        assertEquals(null, activity.composition.layers.get(0).sticker);
        assertEquals(2, activity.editor.getTimeline().videoTrackCount());

        // Back to the tools → tool 31 → "add shape" 31 → the first shape of the grid becomes a shape layer.
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "形状");
        tapMenuItem(activity, "添加形状");
        ToolsHomeDriver.click(row(EffectPanelTest.waitForList(activity, R.id.rv_rects), 0));
        waitForLayers(activity, 2);
        assertEquals(MediaAsset.MediaType.SHAPE, activity.composition.layers.get(1).asset.getMediaType());
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());

        // Back to the tools → "sticker" 8 → "shapes" 120: the first shape of its grid, confirmed, becomes a sticker layer.
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "贴纸");
        tapMenuItem(activity, "图形");
        RecyclerView shapes = EffectPanelTest.waitForList(activity, R.id.rv_items);
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        ToolsHomeDriver.click(EffectPanelTest.panelOf(shapes).findViewById(R.id.rb_shape));
        ToolsHomeDriver.click(row(shapes, 0));
        ToolsHomeDriver.click(EffectPanelTest.panelOf(shapes).findViewById(R.id.iv_ok));
        waitForLayers(activity, 3);
        LayerAssetComposition shape = activity.composition.layers.get(2);
        assertTrue(shape.isSticker && new File(activity.composition.getUrl(shape.asset)).isFile());
    }
}
