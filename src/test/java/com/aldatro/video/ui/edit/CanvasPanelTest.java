package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.model.ColorBean;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.List;

import media.MediaFileUtils;

/** Tool 49 (canvas) → ratio tab 1:1 sets the canvas ratio (and the exported video's); colour tab → a colour becomes the background colour; pattern tab → a texture becomes the background picture. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CanvasPanelTest extends EditorTestBase {

    @Test
    public void ratioColourAndPatternSetTheCanvas() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "背景");
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());

        // The ratios and the tabs show side by side, each whole on screen with its label readable.
        wholeOnScreen(activity.findViewById(R.id.rv_functions), 5);
        wholeOnScreen(activity.findViewById(R.id.rv_bottom), 5);
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_functions), 2)); // 1:1
        idle(10);
        assertEquals(1.0, activity.composition.customRatio, 0.01);
        for (int list : new int[]{R.id.rv_functions, R.id.rv_bottom}) ToolsHomeDriver.assertLabelsRead(activity.findViewById(list));

        // Colour tab: a colour other than the black it starts with becomes the background colour.
        View colours = colourTab(activity);
        ToolsHomeDriver.assertLabelsRead(colours);
        CustomColorPickerView picker = colours.findViewById(R.id.custom_cpv_color_picker);
        List<ColorBean> items = picker.getItemList();
        int position = 0;
        while (!items.get(position).colors.get(0).startsWith("#") || Color.parseColor(items.get(position).colors.get(0)) == Color.BLACK) position++;
        int expected = Color.parseColor(items.get(position).colors.get(0));
        String before = activity.composition.getBackgroundEnv().color;
        ToolsHomeDriver.click(row(colours.findViewById(R.id.rv_colors), position).findViewById(R.id.rl_color_one));
        idle(5);

        String first = activity.composition.getBackgroundEnv().color;
        assertSameColour(expected, first);
        // A swatch tap is one undo step: 撤销 once brings back the colour before it, 重做 once sets it again.
        ToolsHomeDriver.click(activity.ivRecallPre);
        idle(5);
        assertEquals(before, activity.composition.getBackgroundEnv().color);
        resetTapDebounce();
        ToolsHomeDriver.click(activity.ivRecallNext);
        idle(5);
        assertEquals(first, activity.composition.getBackgroundEnv().color);
        tapMenuItem(activity, "背景"); // 撤销 closed the panel
        MediaAssetsComposition.BackgroundEnv background = activity.composition.getBackgroundEnv();

        // Pattern tab: the bundled textures are listed after "none"; a tapped one becomes the background picture.
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_bottom), 2));
        RecyclerView patterns = EffectPanelTest.waitForList(activity, R.id.rv_bgs);
        for (int i = 0; i < 100 && patterns.getAdapter().getItemCount() < 2; i++) idle(2);
        ToolsHomeDriver.click(row(patterns, 1));
        idle(5);
        assertTrue(background.isPattenImage);
        assertTrue(new File(activity.composition.editorDirectory, background.backgroundImagePath).isFile());
        assertDraftSaved(activity, "the pattern", draft -> draft.getAsJsonObject("backgroundEnv").get("backgroundImagePath").getAsString().equals(background.backgroundImagePath));
        // A colour after the pattern replaces it: the draft keeps no picture for the engine to draw over the colour.
        colourTab(activity);
        while (!items.get(++position).colors.get(0).startsWith("#")) ; // a colour other than the one still marked (a tap on that does nothing)
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_colors), position).findViewById(R.id.rl_color_one));
        idle(5);
        assertDraftSaved(activity, "the colour over the pattern", draft -> draft.getAsJsonObject("backgroundEnv").get("backgroundImagePath").getAsString().isEmpty());

        // The exported video has the chosen 1:1 ratio.
        ToolsHomeDriver.click(activity.btnOutput);
        File exports = new File(MediaFileUtils.getCacheSubDir(activity, "jy_export_videos"));
        String[] size = new String[1];
        ToolsHomeDriver.waitFor("the exported video", () -> {
            File[] files = exports.listFiles((d, n) -> n.endsWith(".mp4"));
            size[0] = files == null || files.length == 0 ? "" : ffprobeSize(files[0]);
            return size[0].contains(",");
        }, 60);
        String[] wh = size[0].split(",");
        assertEquals(size[0], wh[0], wh[1]);
    }

    /** The colour tab offers every colour of its list: the last row shows the two left over, and no third swatch to tap. */
    @Test
    public void lastColoursOfTheListAreOffered() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "背景");
        RecyclerView swatches = colourTab(activity).findViewById(R.id.rv_colors);
        JsonArray listed = JsonParser.parseString(CustomColorPickerView.readAssetText(activity, "color.json")).getAsJsonArray();
        View last = row(swatches, swatches.getAdapter().getItemCount() - 1);
        assertFalse("a third swatch in the last row", last.findViewById(R.id.rl_color_three).isShown());
        ToolsHomeDriver.click(last.findViewById(R.id.rl_color_two));
        idle(5);
        assertSameColour(Color.parseColor(listed.get(listed.size() - 1).getAsJsonObject().getAsJsonArray("colors").get(0).getAsString()),
                activity.composition.getBackgroundEnv().color);
    }

    /** The 背景 panel's colour tab, opened. */
    private static View colourTab(VEditorActivity activity) {
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_bottom), 1));
        idle(5);
        return activity.findViewById(R.id.ll_bg_color);
    }

    /** The background colour is the expected one, give or take 1 in each channel. */
    private static void assertSameColour(int expected, String color) {
        int actual = Color.parseColor(color);
        assertTrue(Math.abs(Color.red(actual) - Color.red(expected)) <= 1
                && Math.abs(Color.green(actual) - Color.green(expected)) <= 1
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= 1);
    }

    /** The list's first rows, side by side, each whole on the screen at once, its label in a colour other than its ground's. */
    private static void wholeOnScreen(RecyclerView list, int rows) {
        View[] shown = new View[rows];
        for (int i = 0; i < rows; i++) shown[i] = row(list, i);
        for (View view : shown) {
            Rect rect = new Rect();
            TextView label = view.findViewById(view.findViewById(R.id.tv_name) != null ? R.id.tv_name : R.id.tv_title);
            assertTrue(view.isShown() && view.getGlobalVisibleRect(rect) && rect.width() == view.getWidth() && label.getGlobalVisibleRect(rect) && rect.height() == label.getHeight());
            assertNotEquals(((ColorDrawable) view.getBackground()).getColor(), label.getCurrentTextColor());
        }
    }

    /** "width,height" of the video's picture, as ffprobe reads it ("" while unreadable). */
    private static String ffprobeSize(File video) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0", video.getPath()).start();
            return new String(p.getInputStream().readAllBytes()).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
