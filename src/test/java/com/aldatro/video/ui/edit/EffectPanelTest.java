package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.same.EffectFragment;
import com.aldatro.video.ui.same.LutEffectFragment;
import com.aldatro.video.ui.same.StickerFragment;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.VideoEffects;

import com.douchuangzuo.ttcreate.R;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Predicate;

/**
 * Tool 25 → "effect" 50 → an effect of the backend's list lands in the composition; tool 73 → a backend filter goes on
 * the clip; export is VIP-only; a magnifier effect gets its settings from 放大镜 64; a face prop (91) masks the faces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EffectPanelTest extends EditorTestBase {

    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    /** The panel that holds the view, with its ✓. */
    static View panelOf(View view) {
        while (view.findViewById(R.id.iv_ok) == null) view = (View) view.getParent();
        return view;
    }

    /** The list (rv_sames) of the pager page the check picks, once filled. */
    static RecyclerView fragmentList(VEditorActivity activity, Predicate<Fragment> page) {
        for (int i = 0; i < 100; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                RecyclerView rv = page.test(f) && f.getView() != null ? f.getView().findViewById(R.id.rv_sames) : null;
                if (rv != null && rv.isShown() && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) return rv;
            }
            idle(2);
        }
        throw new AssertionError("page list never filled");
    }

    static RecyclerView waitForList(VEditorActivity activity, int id) {
        for (int i = 0; i < 100; i++) {
            RecyclerView list = activity.findViewById(id);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) return list;
            idle(2);
        }
        throw new AssertionError("list never filled");
    }

    /** Where on the laid-out slider (x in its own coordinates) its value is the given one. */
    static float sliderAt(IndicatorSeekBar slider, float value) {
        int track = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        return slider.getPaddingLeft() + track * (value - slider.getMin()) / (slider.getMax() - slider.getMin());
    }

    @Test
    public void backendEffectMakesExportVipOnly() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        ToolsHomeDriver.click(activity.findViewById(R.id.rl_effects)); // the timeline's 特效 row opens the effects (25)
        idle(10);
        tapMenuItem(activity, "特效");

        ToolsHomeDriver.assertLabelsRead(waitForList(activity, R.id.rv_sames));
        assertEquals("effects shown whole with their names", 1, wholeRows(waitForList(activity, R.id.rv_sames), R.id.tv_name));
        ToolsHomeDriver.click(row(waitForList(activity, R.id.rv_sames), 0));
        for (int i = 0; i < 100 && activity.composition.getEffects().isEmpty(); i++) idle(2);
        assertEquals(1, activity.composition.getEffects().size());
        assertEquals("Glow", activity.composition.getEffects().get(0).getRemoteEffect().name);
        assertTrue(activity.composition.needVip());
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        ToolsHomeDriver.click(panelOf(waitForList(activity, R.id.rv_sames)).findViewById(R.id.iv_ok)); // ✓: the effect's fx is in the engine
        VideoEffects glow = activity.composition.getEffects().get(0);
        ToolsHomeDriver.waitFor("the effect's fx on the timeline", () -> activity.editor.getTimeline()
                .getTimelineVideoFxByTimelinePosition(glow.getRange().getStartTimeL()).stream().anyMatch(fx -> fx.getAttachment("effect") == glow), 20);

        // Back to the tools → "filter" 73 → the backend's first filter goes onto the clip.
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "滤镜");
        RecyclerView filters = fragmentList(activity, f -> f instanceof LutEffectFragment);
        ToolsHomeDriver.assertLabelsRead(filters);
        assertEquals("filters shown whole with their names", 2, wholeRows(filters, R.id.tv_name)); // Warm, Cool
        ToolsHomeDriver.click(row(filters, 0));
        MediaAsset clip = activity.composition.getAssets().get(0);
        for (int i = 0; i < 100 && clip.filter == null; i++) idle(2);
        assertNotNull(clip.filter.name);
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());

        ToolsHomeDriver.click(activity.btnOutput);
        idle(20);
        assertEquals("您使用了需要VIP才能导出的功能，需要先升级VIP", ShadowToast.getTextOfLatestToast());

        // The filter's ✓, "effect" → "effect" 50 → the lens category's magnifier, confirmed: its menu enables 放大镜 64, whose
        // slider sets its intensity.
        ToolsHomeDriver.click(panelOf(filters).findViewById(R.id.iv_ok));
        ToolsHomeDriver.waitFor("the LUT fx over the clip on the main track", () -> activity.editor.getTimeline().getVideoTrackByIndex(0)
                .getTrackVideoFxByPosition(0).stream().anyMatch(fx -> fx.getAttachment("lutFx") != null), 20);
        // The clip → 编辑 → 右旋转 keeps its LUT fx in the engine.
        tapClip(activity, 0); // the filter left the clip selected under the tools: a tap clears it, a second opens its menu
        tapClip(activity, 0);
        tapMenuItem(activity, "编辑");
        tapMenuItem(activity, "右旋转");
        assertTrue("the LUT fx kept after 右旋转", activity.editor.getTimeline().getVideoTrackByIndex(0)
                .getTrackVideoFxByPosition(0).stream().anyMatch(fx -> fx.getAttachment("lutFx") != null));
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "特效");
        tapMenuItem(activity, "特效");
        RecyclerView tabs = waitForList(activity, R.id.rv_anims);
        ToolsHomeDriver.click(row(tabs, 2));
        ToolsHomeDriver.click(row(fragmentList(activity, f -> f instanceof EffectFragment && "5ed5044e1ee0c46a5f39b5f9".equals(((EffectFragment) f).category.id)), 0));
        ToolsHomeDriver.click(panelOf(tabs).findViewById(R.id.iv_ok));
        idle(5);
        tapMenuItem(activity, "放大镜");
        IndicatorSeekBar intensity = activity.findViewById(R.id.intensity_bar);
        ToolsHomeDriver.touch(intensity, sliderAt(intensity, 80), intensity.getHeight() / 2f); // a tap at 80 on the slider
        idle(5);
        VideoEffects magnifier = activity.composition.getEffects().get(activity.composition.getEffects().size() - 1);
        assertEquals(VideoEffects.EffectsType.magnifier, magnifier.type);
        assertEquals(0.8f, magnifier.magnifier.intensity, 0.01f);

        // Back to the tools → "effect" → "face prop" 91 → its stickers: the face category's first sticker masks the faces.
        while (!EditMenuManager.getInstance().isRoot()) ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "特效");
        tapMenuItem(activity, "人脸道具");
        ToolsHomeDriver.assertLabelsRead((View) activity.findViewById(R.id.tv_sticker).getParent());
        ToolsHomeDriver.click(activity.findViewById(R.id.tv_sticker));
        ToolsHomeDriver.click(row(fragmentList(activity, f -> f instanceof StickerFragment && "62f858b81ee0c421fd00c30e".equals(((StickerFragment) f).category.id)), 0));
        VideoEffects[] face = new VideoEffects[1];
        ToolsHomeDriver.waitFor("the face prop", () -> {
            for (VideoEffects e : activity.composition.getEffects()) if (e.type == VideoEffects.EffectsType.faceMask) face[0] = e;
            return face[0] != null;
        }, 20);
        assertTrue(new File(activity.composition.editorDirectory, face[0].faceMask.imageUri).isFile());
    }

    /**
     * The second clip (from 2 s) tapped at 2.5 s → 滤镜: its filter at 20, ◆, at 3.5 s ◆ and 60 there; back at 2.5 s the bar
     * shows the 20 of the keyframe there.
     */
    @Test
    public void filterBarOnTheSecondClipShowsTheKeyframeAtThePlayhead() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makeVideo("b.mp4", 2));
        dragTimelineTo(activity, 2_500_000L);
        tapClip(activity, 1);
        tapMenuItem(activity, "滤镜");
        ToolsHomeDriver.click(row(fragmentList(activity, f -> f instanceof LutEffectFragment), 0));
        MediaAsset second = activity.composition.getAssets().get(1);
        ToolsHomeDriver.waitFor("the filter on the second clip", () -> second.filter != null && second.filter.isValid(), 20);
        IndicatorSeekBar bar = activity.findViewById(R.id.bubbleSeekBar);
        ToolsHomeDriver.touch(bar, sliderAt(bar, 20), bar.getHeight() / 2f);
        ToolsHomeDriver.click(activity.ivKeyFrame);
        dragTimelineTo(activity, 3_500_000L);
        ToolsHomeDriver.click(activity.ivKeyFrame);
        ToolsHomeDriver.touch(bar, sliderAt(bar, 60), bar.getHeight() / 2f);
        dragTimelineTo(activity, 2_500_000L);
        assertEquals(20f, bar.getProgressFloat(), 1f);
    }
}
