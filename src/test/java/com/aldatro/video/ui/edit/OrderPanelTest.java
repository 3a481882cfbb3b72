package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.same.TransFragment;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.same.TransPagFragment;
import com.douchuangzuo.ttcreate.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import app.effect.PagTransitionFilter;

import transition.TransitionLoader;

/** Order: tool 53 → dragging the second clip onto the first puts it first; the transition icon between them → a transition joins them, one of 运镜 too, and one of 幻灯片 (a PAG transition). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OrderPanelTest extends EditorTestBase {

    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @Test
    public void draggedClipMovesFirst() throws Exception {
        File png = makePng("b.png");
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), png);
        tapMenuItem(activity, "排序");

        RecyclerView list = activity.findViewById(R.id.rv_videos);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        assertNotNull(second);
        ToolsHomeDriver.assertLabelsRead(EffectPanelTest.panelOf(list));
        // The calls the ItemTouchHelper makes for a long-press drag of item 1 onto item 0 and a release.
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) readField(list.getItemDecorationAt(0), "mCallback");
        drag.getMovementFlags(list, second);
        drag.onSelectedChanged(second, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(list, second, first);
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        idle(10);

        assertEquals(png.getName(), new File(activity.composition.getUrl(activity.composition.getAssets().get(0))).getName());

        // The transition icon between the two clips → a transition of the first page joins them.
        ToolsHomeDriver.click(transitionIcon(activity.mTimeLineEditorLayout));
        idle(10);
        RecyclerView transitions = page(activity, TransitionLoader.TransitionType.base);
        ToolsHomeDriver.assertLabelsRead((View) transitions.getParent());
        assertTrue("transitions shown whole with their names", wholeRows(transitions, R.id.tv_name) >= 3);
        ToolsHomeDriver.click(row(transitions, 1));
        idle(10);
        assertNotNull(activity.composition.getAssets().get(0).videoTranslationPair.tail);
        assertNotNull(activity.composition.getAssets().get(1).videoTranslationPair.header);
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());

        // 运镜 → its shader transition, shown by its name, takes the place of the first one on the engine and in the draft.
        Object builtin = activity.editor.getVideoTrack().getTransitionBySourceClipIndex(0);
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_anims), 1));
        idle(10);
        View slide = row(page(activity, TransitionLoader.TransitionType.motion), 1);
        assertEquals("slide", ((TextView) slide.findViewById(R.id.tv_name)).getText().toString());
        ToolsHomeDriver.click(slide);
        idle(10);
        Object shader = activity.editor.getVideoTrack().getTransitionBySourceClipIndex(0);
        assertTrue("a new transition between the clips", shader != null && shader != builtin);
        assertDraftSaved(activity, "the shader transition", draft -> draft.getAsJsonArray("assets").get(0).getAsJsonObject()
                .getAsJsonObject("videoTranslationPair").get("tailId").getAsString().endsWith("/slide"));

        // The duration bar dragged from a quarter to its middle: the transition on the engine lasts at most 2 s (as the other transition screen allows), not 50.
        View bar = activity.findViewById(R.id.mBubbleSeekBar);
        ToolsHomeDriver.swipe(bar, bar.getWidth() / 4f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        java.lang.reflect.Field duration = Class.forName("com.meicam.sdk.NvsVideoTransition").getDeclaredField("duration");
        duration.setAccessible(true);
        long micros = (long) duration.get(activity.editor.getVideoTrack().getTransitionBySourceClipIndex(0));
        assertTrue("a transition of " + micros + " µs", micros > 0 && micros <= 2_000_000L);
    }

    @Test
    public void transitionStaysOnEngineAfterUndoRedo() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        // A transition between the clips, then 撤销 and 重做: the engine has it on the cut again, as the composition has.
        ToolsHomeDriver.click(transitionIcon(activity.mTimeLineEditorLayout));
        idle(10);
        ToolsHomeDriver.click(row(page(activity, TransitionLoader.TransitionType.base), 1));
        idle(10);
        ToolsHomeDriver.click(activity.ivRecallPre);
        idle(10);
        resetTapDebounce();
        ToolsHomeDriver.click(activity.ivRecallNext);
        idle(10);
        assertTrue(activity.composition.getAssets().get(0).videoTranslationPair.hasHTailTranslation());
        assertNotNull("the transition on the engine's cut", activity.editor.getVideoTrack().getTransitionBySourceClipIndex(0));
    }

    /** 应用到全部: each clip's header is then the picked transition, as the tail before it is. */
    @Test
    public void applyToAllMatchesHeadersToTails() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        RecyclerView transitions = pickSecondBaseTransition(activity);
        ToolsHomeDriver.click(EffectPanelTest.panelOf(transitions).findViewById(R.id.ll_choose_all));
        idle(10);
        MediaAsset.ClipTranslationPair first = activity.composition.getAssets().get(0).videoTranslationPair;
        MediaAsset.ClipTranslationPair second = activity.composition.getAssets().get(1).videoTranslationPair;
        assertEquals(first.tail, second.header);
        assertEquals(first.tailId, second.headerId);
    }

    /** Transitions: the picked cell is marked (iv_img_bg shown), the others not, and again when the panel is reopened. */
    @Test
    public void pickedTransitionIsMarked() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        RecyclerView transitions = pickSecondBaseTransition(activity);
        assertTrue("the pick is marked", row(transitions, 1).findViewById(R.id.iv_img_bg).isShown());
        assertFalse("another cell is not", row(transitions, 2).findViewById(R.id.iv_img_bg).isShown());

        ToolsHomeDriver.click(EffectPanelTest.panelOf(transitions).findViewById(R.id.iv_ok));
        idle(10);
        ToolsHomeDriver.click(transitionIcon(activity.mTimeLineEditorLayout));
        idle(10);
        transitions = page(activity, TransitionLoader.TransitionType.base);
        assertTrue("the pick is marked on reopening", row(transitions, 1).findViewById(R.id.iv_img_bg).isShown());
    }

    @Test
    public void slideshowTransitionJoinsClips() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        // The transition icon between the clips → 幻灯片 → Slide: its PAG transition stands between them on the engine.
        ToolsHomeDriver.click(transitionIcon(activity.mTimeLineEditorLayout));
        idle(10);
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_anims), 3));
        idle(10);
        RecyclerView pags = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TransPagFragment) pags = f.getView().findViewById(R.id.rv_sames);
        }
        ToolsHomeDriver.click(row(pags, 1));
        java.lang.reflect.Field renderer = Class.forName("com.meicam.sdk.NvsFx").getDeclaredField("renderer");
        renderer.setAccessible(true);
        ToolsHomeDriver.waitFor("a PAG transition between the clips", () -> {
            Object transition = activity.editor.getVideoTrack().getTransitionBySourceClipIndex(0);
            try {
                return transition != null && renderer.get(transition) instanceof PagTransitionFilter;
            } catch (IllegalAccessException e) {
                return false;
            }
        }, 20);
    }

    /** The cut's transition icon tapped, the second cell of the base page picked: that page. */
    private static RecyclerView pickSecondBaseTransition(VEditorActivity activity) {
        ToolsHomeDriver.click(transitionIcon(activity.mTimeLineEditorLayout));
        idle(10);
        RecyclerView transitions = page(activity, TransitionLoader.TransitionType.base);
        ToolsHomeDriver.click(row(transitions, 1));
        idle(10);
        return transitions;
    }

    private static RecyclerView page(VEditorActivity activity, TransitionLoader.TransitionType type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TransFragment && ((TransFragment) f).transType == type && f.getView().isShown()) return f.getView().findViewById(R.id.rv_sames);
        }
        return null;
    }

    private static View transitionIcon(View view) {
        if (view instanceof ImageView && Integer.valueOf(0).equals(view.getTag()) && view.hasOnClickListeners()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = transitionIcon(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static Object readField(Object target, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
