package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.model.VEditorStyleSetHeaderModel.TextStyleType;
import com.aldatro.video.ui.edit.data.AnimType;
import com.aldatro.video.ui.edit.func.TextReadSelectFragment;
import com.aldatro.video.ui.editor.view.text.TextFontFragment;
import com.aldatro.video.ui.same.TextTemplateFragment;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsFx;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import app.effect.TextOverlayFilter;
import app.transition.EffectRenderer;
import util.UserSession;

/**
 * Tool 3 (TextHandler) → new text → typed text, a colour, a backend font, a size and a bubble land in the composition's
 * texts, and a backend text template adds its text; the text's "read aloud" turns it into attached music in a backend
 * voice. The saved draft carries each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TextPanelTest extends EditorTestBase {

    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    static boolean hasViewTagged(View view, Object tag) {
        if (view.getTag() == tag) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasViewTagged(((ViewGroup) view).getChildAt(i), tag)) return true;
            }
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the voices' 男/女 are read off the screen
    public void typedTextWithColourIsAddedToComposition() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "文字");
        tapMenuItem(activity, "新建文本");

        EditText input = activity.findViewById(R.id.et_content);
        assertTrue(input.isShown());
        input.setText("hello");
        idle(5);
        assertEquals(1, activity.composition.videoTextEntities.size());
        VideoTextEntity text = activity.composition.videoTextEntities.get(0);
        assertEquals("hello", text.getText());
        assertTrue(hasViewTagged(activity.mTimeLineEditorLayout, text));

        RecyclerView colours = activity.findViewById(R.id.rv_colors);
        View colour = row(colours, 1);
        ToolsHomeDriver.click(colour);
        idle(5);
        assertEquals(Color.parseColor((String) colour.getTag()), Color.parseColor(text.getColor()));

        // Style → the colour tab: a swatch of its picker, tapped, colours the text.
        tapMenuItem(activity, "样式");
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        styleTab(activity, TextStyleType.FontColor);
        View swatch = row(activity.<View>findViewById(R.id.custom_cpv_color_picker).findViewById(R.id.rv_colors), 1).findViewById(R.id.rl_color_three);
        ToolsHomeDriver.click(swatch);
        int picked = ((ColorDrawable) swatch.findViewById(R.id.ll_color_three).getBackground()).getColor();
        assertEquals(picked, Color.parseColor(text.getColor()));
        assertDraftSaved(activity, "the text colour", draft -> Color.parseColor(draft.getAsJsonArray("videoTextEntities").get(0).getAsJsonObject()
                .getAsJsonObject("colorSwatch").get("color").getAsString()) == picked);

        // The font tab, English: a font of the backend's list, tapped, is downloaded and set; the size tab's slider sets the size.
        styleTab(activity, TextStyleType.Font);
        ToolsHomeDriver.click(activity.findViewById(R.id.tv_en)); // the backend's fonts have English names
        RecyclerView fonts = EffectPanelTest.waitForList(activity, R.id.rv_fonts);
        assertEquals(3, fonts.getAdapter().getItemCount());
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        ToolsHomeDriver.click(row(fonts, 0).findViewById(R.id.iv_content));
        for (int i = 0; i < 100 && text.getFontName().isEmpty(); i++) idle(2);
        assertEquals("DejaVuSans.ttf", text.getFontName());
        assertTrue(new File(activity.composition.editorDirectory, "fonts/DejaVuSans.ttf").isFile());
        assertDraftSaved(activity, "the font", draft -> draft.toString().contains("\"fontName\":\"DejaVuSans.ttf\""));
        styleTab(activity, TextStyleType.FontSize);
        activity.<IndicatorSeekBar>findViewById(R.id.bubbleSeekBar).setProgress(100);
        idle(5);
        assertEquals(0.5f, text.getFontSizeInPercent(), 0.01f);
        // The spacing tab's 行距 (bar = line spacing × 20 − 25) opens at the text's 1.0; dragged to 2.0, then to its leftmost end: 1.0.
        styleTab(activity, TextStyleType.FontSpace);
        IndicatorSeekBar lines = activity.findViewById(R.id.wordLineBubbleSeekBar);
        assertEquals("行距 opens at the text's 1.0", 1f * 20 - 25, lines.getProgressFloat(), 0.01f);
        slide(lines, 15);
        assertEquals(2f, engineText(activity, text).getLineSpace(), 0.001f);
        slide(lines, lines.getMin() - 1);
        assertEquals("行距 back at its leftmost end", 1f, engineText(activity, text).getLineSpace(), 0.001f);
        // The colour text tab: the backend's first style (after 无), downloaded, colours the text as its package says.
        styleTab(activity, TextStyleType.ColorText);
        ToolsHomeDriver.click(row(EffectPanelTest.waitForList(activity, R.id.recycleViewThree), 1));
        ToolsHomeDriver.waitFor("the colour text's colour", () -> Color.parseColor("#ffd400") == Color.parseColor(text.getColor()), 20);
        // The animation tab: its rows are cells of their own width, several shown whole with their names.
        styleTab(activity, TextStyleType.FontAnim);
        assertTrue("animation rows shown whole at once", wholeRows(activity.findViewById(R.id.rv_anims), R.id.tv_name) >= 3);
        // 渐显, 无, then 渐显 again: the text fades in again.
        for (int i : new int[]{3, 0, 3}) ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_anims), i));
        assertEquals(AnimType.fadeIn.getId(), text.animation.animationType);
        // Its duration dragged to 1.5 s; 出场: a pick, dragged to 0.8 s (循环 below: Typewriter, its speed dragged to 5).
        IndicatorSeekBar duration = activity.findViewById(R.id.animBubbleSeekBar);
        slide(duration, 1.5f);
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_out));
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_anims), 1));
        slide(duration, 0.8f);
        // 循环 → Typewriter, a backend animation at the list's end: its package's shader animates the text's fx on the engine.
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_pag));
        RecyclerView loops = activity.findViewById(R.id.rv_anims);
        for (int i = 0; i < 3; i++) ToolsHomeDriver.swipe(loops, loops.getWidth() - 5, 10, 5, 10, 5, 10, 5, 10); // to the list's end, held still
        ToolsHomeDriver.touch(ClipEditTest.shownRow(loops, "Typewriter"));
        ToolsHomeDriver.waitFor("the Typewriter shader on the text's engine fx", () -> loopShaderOnEngine(activity, text), 20);
        slide(duration, duration.getMax() + 1);
        // 入场 again, no drag: the in-duration stays 1.5 s on the text and its engine fx; a drag in each tab sets that tab's value.
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_in));
        assertEquals("the in-duration after the tab switch", 1.5, engineText(activity, text).animation.animationDuration, 0.001);
        assertEquals(1.5, text.animation.animationDuration, 0.001);
        slide(duration, 1.2f);
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_out));
        slide(duration, 0.5f);
        ToolsHomeDriver.click(activity.findViewById(R.id.rb_pag));
        slide(duration, 2);
        VideoTextEntity.VideoTextAnimation drawn = engineText(activity, text).animation;
        assertEquals("入场 1.2, 出场 0.5, 循环 2", "1.2 0.5 2.0", (float) drawn.animationDuration + " " + (float) drawn.outAnimationDuration + " " + (float) drawn.loopDuration);
        // The text panel lies over the menu: the ✓ of its bottom row closes it.
        ViewGroup textPanel = (ViewGroup) activity.findViewById(R.id.rl_colors).getParent();
        ToolsHomeDriver.click(textPanel.getChildAt(textPanel.getChildCount() - 1).findViewById(R.id.iv_ok));

        // Read aloud (signed in; VIP, which only a test sets): a backend voice speaks the text into attached music.
        UserSession.getInstance().setUserId("u1");
        UserSession.getInstance().setVipLocal(true);
        tapMenuItem(activity, "文本朗读");
        RecyclerView voices = null;
        for (int i = 0; i < 100 && voices == null; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                RecyclerView rv = f instanceof TextReadSelectFragment && f.getView() != null ? f.getView().findViewById(R.id.rv_sames) : null;
                if (rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) voices = rv;
            }
            idle(2);
        }
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        assertEquals("voices shown whole with their names", voices.getAdapter().getItemCount(), wholeRows(voices, R.id.tv_name));
        assertEquals("voices shown whole with their descriptions", voices.getAdapter().getItemCount(), wholeRows(voices, R.id.tv_desc));
        for (int i = 0; i < voices.getChildCount(); i++) assertTrue("男/女 reads", shownContrast(voices.getChildAt(i).findViewById(R.id.iv_sex)) >= 4.5);
        ToolsHomeDriver.click(row(voices, 0));
        idle(20);
        ToolsHomeDriver.click(activity.findViewById(R.id.tv_product_ok));
        for (int i = 0; i < 100 && activity.composition.getAttachedMusic().isEmpty(); i++) idle(2);
        assertTrue(new File(activity.composition.getUrl(activity.composition.getAttachedMusic().get(0))).length() > 0);
        assertDraftSaved(activity, "the spoken text", draft -> draft.getAsJsonArray("attachedMusic").size() == 1);

        // Bubble: a bubble of the grid, fetched from the app's CDN (answered by the backend stand-in as its HTTP proxy), backs the text.
        tapMenuItem(activity, "气泡");
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_bubble), 1));
        ToolsHomeDriver.waitFor("the bubble picture", () -> !text.getTextBgImageName().isEmpty(), 20);
        assertNotNull(ToolsHomeDriver.decode(new File(activity.composition.editorDirectory + "/textBackground/" + text.getTextBgImageName())));
        assertDraftSaved(activity, "the bubble", draft -> draft.getAsJsonArray("videoTextEntities").get(0).getAsJsonObject()
                .get("textBgImageName").getAsString().equals(text.getTextBgImageName()));

        // Text template (the text tool's menu): the backend's first template, confirmed, adds its text.
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "文字模板");
        RecyclerView templates = null;
        for (int i = 0; i < 100 && templates == null; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                RecyclerView rv = f instanceof TextTemplateFragment && f.getView() != null ? f.getView().findViewById(R.id.rv_sames) : null;
                if (rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) templates = rv;
            }
            idle(2);
        }
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        assertTrue("nothing covers the template list", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue("template rows within their list", templates.getChildAt(0).getBottom() <= templates.getHeight());
        ToolsHomeDriver.click(row(templates, 0));
        ToolsHomeDriver.waitFor("the template's text", () -> activity.composition.videoTextEntities.size() == 2, 20);
        View panel = templates;
        while (panel.findViewById(R.id.iv_ok) == null) panel = (View) panel.getParent();
        ToolsHomeDriver.click(panel.findViewById(R.id.iv_ok));
        assertTrue(activity.composition.videoTextEntities.stream().anyMatch(t -> "Title".equals(t.getText())));
        assertDraftSaved(activity, "the template's text", draft -> draft.getAsJsonArray("videoTextEntities").size() == 2
                && draft.getAsJsonArray("videoTextEntities").toString().contains("\"text\":\"Title\""));
    }

    /** 样式 → 颜色: 透明度 dragged to 50, the tab left and opened again, a swatch picked: the text stays half transparent. */
    @Test
    public void pickedColourKeepsTheTextsTransparency() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "文字");
        tapMenuItem(activity, "新建文本");
        activity.<EditText>findViewById(R.id.et_content).setText("hello");
        idle(5);
        VideoTextEntity text = activity.composition.videoTextEntities.get(0);
        tapMenuItem(activity, "样式");
        styleTab(activity, TextStyleType.FontColor);
        View picker = activity.findViewById(R.id.custom_cpv_color_picker);
        slide(EffectPanelTest.panelOf(picker).findViewById(R.id.bubbleSeekBar), 50);
        assertEquals(0.5f, text.getTextAlpha(), 0.01f);
        styleTab(activity, TextStyleType.FontSize);
        styleTab(activity, TextStyleType.FontColor);
        ToolsHomeDriver.click(row(activity.<View>findViewById(R.id.custom_cpv_color_picker).findViewById(R.id.rv_colors), 1).findViewById(R.id.rl_color_three));
        assertEquals(0.5f, text.getTextAlpha(), 0.01f);
    }

    /** Whether the engine's fx of the text draws it with a loop animator whose shader file is there. */
    private static boolean loopShaderOnEngine(VEditorActivity activity, VideoTextEntity text) {
        try {
            Field renderer = NvsFx.class.getDeclaredField("renderer"), loops = TextOverlayFilter.class.getDeclaredField("loopAnimators");
            renderer.setAccessible(true);
            loops.setAccessible(true);
            for (Object a : (List<?>) loops.get(renderer.get(activity.editor.getTimelineController().getTimelineFx(text)))) {
                if (new File(((EffectRenderer) a).folder, ((EffectRenderer) a).fileName).isFile()) return true;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
        return false;
    }

    /** The text editor's font tab (TextFontFragment; nothing opens it yet), put in the editor, shows the font panel: its grid of fonts. */
    @Test
    public void fontTabShowsTheFontGrid() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 1));
        TextFontFragment font = new TextFontFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, font).commitNow();
        assertNotNull(font.getView().findViewById(R.id.rv_fonts));
    }

    /** The text that the engine's fx of the text draws. */
    private static VideoTextEntity engineText(VEditorActivity activity, VideoTextEntity text) throws ReflectiveOperationException {
        Field renderer = NvsFx.class.getDeclaredField("renderer"), entity = TextOverlayFilter.class.getDeclaredField("entity");
        renderer.setAccessible(true);
        entity.setAccessible(true);
        return (VideoTextEntity) entity.get(renderer.get(activity.editor.getTimelineController().getTimelineFx(text)));
    }

    /** A finger on the slider's thumb (its last pixel at the right end), moved to where the slider reads the value (past an end: to that end). */
    private static void slide(IndicatorSeekBar slider, float value) {
        float y = slider.getHeight() / 2f, thumb = Math.min(EffectPanelTest.sliderAt(slider, slider.getProgressFloat()), slider.getWidth() - 1);
        ToolsHomeDriver.swipe(slider, thumb, y, EffectPanelTest.sliderAt(slider, value), y);
    }

    /** Taps the style panel's header of the given type. */
    @SuppressWarnings("unchecked")
    private static void styleTab(VEditorActivity activity, TextStyleType type) {
        RecyclerView headers = activity.findViewById(R.id.recycleView);
        RecyclerAdapter<VEditorStyleSetHeaderModel> items = (RecyclerAdapter<VEditorStyleSetHeaderModel>) headers.getAdapter();
        int i = 0;
        while (items.getItem(i).type != type) i++;
        ToolsHomeDriver.click(row(headers, i));
        idle(10);
    }
}
