package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import app.editor2.CompositionHistory;
import media.MediaFileUtils;

/** V3 (HomeFragment 39): a picked video opens the editor with tool 109 preselected → the watermark panel shows. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreselectedToolTest extends EditorTestBase {

    @Test
    public void watermarkToolOpensWithEditor() throws Exception {
        File video = makeVideo("w.mp4", 2);
        // As HomeFragment.openVideoEditorFromPick builds it from the picked video.
        MediaAsset asset = new MediaAsset(video.getPath(), new TimeRange(0, 2.0), null);
        asset.setOriginPath(video.getPath());
        TemplateMediaAssetsComposition composition = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(""));
        composition.customRatio = (float) asset.getDimension().getWidth() / asset.getDimension().getHeight();
        composition.getAssets().add(asset);
        CompositionHistory.Companion.getInstance().saveComposition(composition, null, false);
        ARouter.getInstance().build("/ui/edit/ActivityVEditor")
                .withString("type_template_file", composition.editorDirectory)
                .withInt("tools_init_selected", 109)
                .navigation();
        VEditorActivity activity = open(VEditorActivity.class, nextStarted());

        assertEquals(FuncItemType.WatermarkingMain, EditMenuManager.getInstance().getTopInfo().getType());
        RecyclerView items = activity.findViewById(R.id.rv_items);
        assertNotNull(items);
        assertTrue(items.getAdapter().getItemCount() > 0);
    }
}
