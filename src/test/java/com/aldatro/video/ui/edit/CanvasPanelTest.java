package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.model.ColorBean;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** E2: tool 49 (canvas) → ratio tab 1:1 sets the canvas ratio; colour tab → a colour becomes the background colour; pattern tab → a texture becomes the background picture. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CanvasPanelTest extends EditorTestBase {

    @Test
    public void ratioColourAndPatternSetTheCanvas() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "背景");

        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_functions), 2)); // 1:1
        idle(10);
        assertEquals(1.0, activity.composition.customRatio, 0.01);
        for (int list : new int[]{R.id.rv_functions, R.id.rv_bottom}) ToolsHomeDriver.assertLabelsRead(activity.findViewById(list));

        // Colour tab: a colour other than the black it starts with becomes the background colour.
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_bottom), 1));
        idle(5);
        View colours = activity.findViewById(R.id.ll_bg_color);
        CustomColorPickerView picker = colours.findViewById(R.id.custom_cpv_color_picker);
        List<ColorBean> items = picker.getItemList();
        int position = 0;
        while (!items.get(position).colors.get(0).startsWith("#") || Color.parseColor(items.get(position).colors.get(0)) == Color.BLACK) position++;
        int expected = Color.parseColor(items.get(position).colors.get(0));
        ToolsHomeDriver.click(row(colours.findViewById(R.id.rv_colors), position).findViewById(R.id.rl_color_one));
        idle(5);

        MediaAssetsComposition.BackgroundEnv background = activity.composition.getBackgroundEnv();
        int actual = Color.parseColor(background.color);
        assertTrue(Math.abs(Color.red(actual) - Color.red(expected)) <= 1
                && Math.abs(Color.green(actual) - Color.green(expected)) <= 1
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= 1);

        // Pattern tab: the bundled textures are listed after "none"; a tapped one becomes the background picture.
        ToolsHomeDriver.click(row(activity.findViewById(R.id.rv_bottom), 2));
        RecyclerView patterns = EffectPanelTest.waitForList(activity, R.id.rv_bgs);
        for (int i = 0; i < 100 && patterns.getAdapter().getItemCount() < 2; i++) idle(2);
        ToolsHomeDriver.click(row(patterns, 1));
        idle(5);
        assertTrue(background.isPattenImage);
        assertTrue(new File(activity.composition.editorDirectory, background.backgroundImagePath).isFile());
        assertDraftSaved(activity, "the pattern", draft -> draft.getAsJsonObject("backgroundEnv").get("backgroundImagePath").getAsString().equals(background.backgroundImagePath));
    }
}
