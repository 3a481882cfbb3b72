/*
 * Checks the 首页 tab's tool grid: the labels of a few tools, and tool 1, which turns two picked
 * PNGs into a composition that VEditorActivity opens. The frame rate comes either from a button in
 * DurationPopup or from a typed number in a dialog. Each picture's duration in the composition is
 * one over that rate. openedComposition links the steps: it reads the editor intent, waits for
 * composition.json in the intent's folder, opens the editor, and loads the composition back from
 * disk.
 */
package com.aldatro.video.ui.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.aldatro.video.ui.edit.EditorTestBase;
import com.aldatro.video.ui.edit.VEditorActivity;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.douchuangzuo.ttcreate.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import app.popup.DurationPopup;

/** Tool 1 on the 首页 tab turns the picked pictures, at a listed or typed frame rate, into the composition the editor opens; each tool's label says what it does. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeFragmentTest extends EditorTestBase {
    /**
     * Starts the local backend before each test and stops it after.
     */
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    /** Opens the editor the hub started and returns the composition it was handed (saved in the background). */
    private TemplateMediaAssetsComposition openedComposition(int tool, int secondTool) throws InterruptedException {
        Intent intent = nextStarted();
        assertEquals(VEditorActivity.class.getName(), intent.getComponent().getClassName());
        // -1 is the fallback when the extra is missing, so passing -1 accepts an intent that names
        // no initial tool.
        assertEquals(tool, intent.getIntExtra("tools_init_selected", -1));
        assertEquals(secondTool, intent.getIntExtra("tools_init_second_selected", -1));
        String folder = intent.getStringExtra("type_template_file");
        File json = new File(folder, "composition.json");
        // The composition is written in the background, so the file is polled for up to 10 seconds
        // before the editor opens.
        ToolsHomeDriver.waitFor("the saved composition", json::exists, 10);
        assertNotNull(open(VEditorActivity.class, intent));
        return new TemplateMediaAssetsComposition(folder, json.getPath());
    }

    @Test
    public void eachToolIsLabelledWithWhatItDoes() {
        // The map goes from tool type to the label on screen, gathered page by page across the
        // whole grid.
        Map<Integer, String> labels = ToolsHomeDriver.homeGrid(ToolsHomeDriver.openMain());
        assertEquals("视频转音频", labels.get(6)); // AudioFormatPopup: the picked video's sound
        assertEquals("视频裁剪", labels.get(26));
        assertEquals("视频转MP4", labels.get(27));
        assertEquals("视频人像分割", labels.get(28)); // VideoSegmenter
        assertEquals("消除笔", labels.get(29)); // ImageFixActivity
        assertEquals("视频拼图", labels.get(31));
    }

    @Test
    public void picturesBecomeAVideoAtTheChosenFrameRate() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 1);
        ToolsHomeDriver.pick(makePng("a.png"), makePng("b.png"));
        // After the pick, the latest popup window is the frame-rate chooser.
        PopupWindow rates = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(rates instanceof DurationPopup);
        ToolsHomeDriver.assertLabelsRead(rates.getContentView());
        // btn_type5 picks 5 pictures a second, so each picture should last 1 / 5 = 0.2 s.
        ToolsHomeDriver.click(rates.getContentView().findViewById(R.id.btn_type5));

        TemplateMediaAssetsComposition composition = openedComposition(-1, -1);
        assertEquals(2, composition.getAssets().size());
        for (MediaAsset asset : composition.getAssets()) {
            assertEquals("5 pictures a second", 0.2, asset.range.getDuration(), 1e-6);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void picturesBecomeAVideoAtACustomFrameRate() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 1);
        ToolsHomeDriver.pick(makePng("a.png"), makePng("b.png"));
        // btn_define opens a dialog where a custom rate is typed.
        ToolsHomeDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_define));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText fps = dialog.findViewById(R.id.et_content);
        // The hint's drawn width must fit the field's inner width, its width minus both paddings.
        // This needs the native graphics mode to measure real text.
        assertTrue("the field shows its whole hint", fps.getPaint().measureText(fps.getHint().toString()) <= fps.getWidth() - fps.getTotalPaddingLeft() - fps.getTotalPaddingRight());
        assertTrue("the title above the field", dialog.findViewById(R.id.tv_title).getBottom() <= fps.getTop());
        // A typed 10 gives each picture 1 / 10 = 0.1 s.
        fps.setText("10");
        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_sure));

        for (MediaAsset asset : openedComposition(-1, -1).getAssets()) {
            assertEquals("10 pictures a second", 0.1, asset.range.getDuration(), 1e-6);
        }
    }
}
