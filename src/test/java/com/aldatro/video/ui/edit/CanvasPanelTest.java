package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.model.ColorBean;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import media.MediaFileUtils;

/** E2: tool 49 (canvas) → ratio tab 1:1 sets the canvas ratio; colour tab → a colour becomes the background colour; pattern tab → the bundled textures are unpacked. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CanvasPanelTest extends EditorTestBase {

    private static View bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void ratioAndColourSetTheCanvas() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        TextPanelTest.menuTap(49);

        bound(activity.findViewById(R.id.rv_functions), 2).performClick(); // 1:1
        idle(10);
        assertEquals(1.0, activity.composition.customRatio, 0.01);

        bound(activity.findViewById(R.id.rv_bottom), 1).performClick(); // colour tab
        idle(5);
        View colours = activity.findViewById(R.id.ll_bg_color);
        CustomColorPickerView picker = colours.findViewById(R.id.custom_cpv_color_picker);
        List<ColorBean> items = picker.getItemList();
        int position = 0;
        while (!items.get(position).colors.get(0).startsWith("#")) position++;
        int expected = Color.parseColor(items.get(position).colors.get(0));
        bound(colours.findViewById(R.id.rv_colors), position).findViewById(R.id.rl_color_one).performClick();
        idle(5);

        int actual = Color.parseColor(activity.composition.getBackgroundEnv().color);
        assertTrue(Math.abs(Color.red(actual) - Color.red(expected)) <= 1
                && Math.abs(Color.green(actual) - Color.green(expected)) <= 1
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= 1);

        // Pattern tab: the bundled textures (jy_bg.zip) are unpacked for its list, each a picture.
        ToolsHomeDriver.click(bound(activity.findViewById(R.id.rv_bottom), 2));
        File textures = new File(MediaFileUtils.getExternalFilesPath(activity), "jy_bg_textures");
        ToolsHomeDriver.waitFor("the textures", () -> textures.list() != null && textures.list().length == 3, 20);
        for (File texture : textures.listFiles()) assertNotNull(ToolsHomeDriver.decode(texture));
    }
}
