package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** V3 (首页 tab, tool 39): a picked video opens the editor with tool 109 preselected → the watermark panel shows. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreselectedToolTest extends EditorTestBase {

    @Test
    public void watermarkToolOpensWithEditor() throws Exception {
        File video = makeVideo("w.mp4", 2);
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 39);
        pick(video);
        VEditorActivity activity = open(VEditorActivity.class, nextStarted());

        assertEquals(FuncItemType.WatermarkingMain, EditMenuManager.getInstance().getTopInfo().getType());
        RecyclerView items = activity.findViewById(R.id.rv_items);
        assertNotNull(items);
        assertTrue(items.getAdapter().getItemCount() > 0);
    }
}
