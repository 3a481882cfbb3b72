package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Tools 39, 30 and 37 of the 首页 tab: a picked video opens the editor with its tool preselected → the watermark panel;
 * the effects with a face mask over the video; the mosaic panel with a mosaic laid on it, sized by its frame's scale handle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreselectedToolTest extends EditorTestBase {

    /** Taps the tool on the 首页 tab, picks the video in its picker and opens the editor it starts. */
    private VEditorActivity openFromHome(int tool, File video) {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), tool);
        ToolsHomeDriver.pick(video);
        Intent intent = nextStarted();
        assertEquals(VEditorActivity.class.getName(), intent.getComponent().getClassName());
        return open(VEditorActivity.class, intent);
    }

    /** The view's rect in the window as drawn (scaled). */
    private static Rect drawn(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + Math.round(view.getWidth() * view.getScaleX()), at[1] + Math.round(view.getHeight() * view.getScaleY()));
    }

    /** Whether the whole of the view, as drawn (scaled), is shown on the editor's preview. */
    private static boolean onPreview(VEditorActivity activity, View view) {
        Rect preview = new Rect();
        activity.liveWindow.getGlobalVisibleRect(preview);
        return view.isShown() && preview.contains(drawn(view));
    }

    @Test
    public void watermarkToolOpensWithEditor() throws Exception {
        VEditorActivity activity = openFromHome(39, ToolsHomeDriver.video(dir));

        assertEquals(FuncItemType.WatermarkingMain, EditMenuManager.getInstance().getTopInfo().getType());
        RecyclerView items = activity.findViewById(R.id.rv_items);
        assertNotNull(items);
        assertTrue(items.getAdapter().getItemCount() > 0);
    }

    @Test
    public void faceMaskOpensTheEffects() throws Exception {
        VEditorActivity activity = openFromHome(30, ToolsHomeDriver.video(dir));
        assertEquals(1, activity.composition.getEffects().size());
        VideoEffects mask = activity.composition.getEffects().get(0);
        assertEquals(VideoEffects.EffectsType.faceMask, mask.type);
        assertEquals(FuncItemType.EffectMain, EditMenuManager.getInstance().getTopInfo().getType());
        tapTimelineItem(activity, mask); // shown on the effects' track
        assertEquals(FuncItemType.EffectItem, EditMenuManager.getInstance().getTopInfo().getType());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mosaicOpensItsPanelAndTakesAType() throws Exception {
        VEditorActivity activity = openFromHome(37, ToolsHomeDriver.video(dir));
        assertEquals(1, activity.composition.mosaics.size());
        MosaicLayer mosaic = activity.composition.mosaics.get(0);
        assertEquals(FuncItemType.MosaicMain, EditMenuManager.getInstance().getTopInfo().getType());
        // The selection frame's buttons lie on the preview, where a finger reaches them; once the mosaic is selected, its
        // right scale handle (the frame's third child: edit, delete, then the scale handles) shows there too, and dragged
        // right it widens the mosaic.
        for (int i = 0; i < activity.dragLayout.getChildCount(); i++) {
            assertTrue("button " + i + " on the preview", activity.dragLayout.getChildAt(i).getVisibility() != View.VISIBLE || onPreview(activity, activity.dragLayout.getChildAt(i)));
        }
        tapTimelineItem(activity, mosaic); // shown on the mosaics' track
        assertEquals(FuncItemType.MosaicItem, EditMenuManager.getInstance().getTopInfo().getType());
        // The frame's edit, delete and rotate buttons show 编辑, 删除 and 旋转, the pictures of those actions (not BTN, X, ROT).
        for (int[] word : new int[][]{{0, R.drawable.ic_act_edit}, {1, R.drawable.ic_act_delete}, {4, R.drawable.ic_act_rotate}}) {
            Bitmap shown = ((BitmapDrawable) ((ImageView) activity.dragLayout.getChildAt(word[0])).getDrawable()).getBitmap();
            assertTrue("button " + word[0], shown.sameAs(BitmapFactory.decodeResource(activity.getResources(), word[1])));
        }
        // The shortcut row over the menu: 删除左侧's word, cut out of its icon, spans at least half the row's height.
        View trimLeft = row(activity.menuView.normalRecycler, 1).findViewById(R.id.iv_action_icon);
        Bitmap drawn = Bitmap.createBitmap(trimLeft.getWidth(), trimLeft.getHeight(), Bitmap.Config.ARGB_8888);
        trimLeft.draw(new Canvas(drawn));
        int top = -1, bottom = -1;
        for (int y = 0; y < drawn.getHeight(); y++) {
            int first = -1, last = -1, holes = 0;
            for (int x = 0; x < drawn.getWidth(); x++) if (drawn.getPixel(x, y) >>> 24 > 128) { if (first < 0) first = x; last = x; }
            for (int x = first + 1; first >= 0 && x < last; x++) if (drawn.getPixel(x, y) >>> 24 <= 128) holes++;
            if (holes > 0) { if (top < 0) top = y; bottom = y; }
        }
        assertTrue("word " + top + ".." + bottom + " in " + trimLeft.getHeight(), bottom - top >= trimLeft.getHeight() / 2);
        View handle = activity.dragLayout.getChildAt(2);
        assertTrue("the scale handle on the preview", onPreview(activity, handle));
        // The whole frame lies on the preview, and the handle clear of the rotate button (the frame's last child).
        assertTrue("the frame on the preview", onPreview(activity, activity.dragLayout));
        assertFalse("the scale handle clear of ROT", Rect.intersects(drawn(handle), drawn(activity.dragLayout.getChildAt(4))));
        float width = mosaic.asset.metadata.scaleX;
        ToolsHomeDriver.swipe(handle, 10, 40, 40, 40, 70, 40, 70, 40);
        assertTrue(mosaic.asset.metadata.scaleX > width * 1.1f);
        tapMenuItem(activity, "类型");
        // 类型 lists the types side by side: 像素化 becomes the mosaic's type, in the draft too.
        View types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ToolsHomeDriver.assertLabelsRead(types);
        ToolsHomeDriver.click(types.findViewById(R.id.pixellate));
        assertEquals("pixellate", mosaic.mosaicType);
        assertDraftSaved(activity, "the mosaic's type", d -> d.getAsJsonArray("mosaics").get(0).getAsJsonObject().get("mosaicType").getAsString().equals("pixellate"));
    }
}
