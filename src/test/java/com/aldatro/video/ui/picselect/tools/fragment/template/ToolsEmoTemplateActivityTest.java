/*
 * Walks the template meme flow against a local backend. It goes from the main screen's top pager
 * to the create screen and into the first template. There it edits the text layer through a dialog
 * and the image layer through the photo picker, then saves. Permissions are granted first, and a
 * temporary folder holds the generated person photo. The saved PNG is added to the export store
 * under tools_export_emos and checked pixel by pixel: red in the head layer and dark text across
 * the text layer. Layout checks confirm the template grid starts near the top of its page and that
 * its first cell's parts lie inside the visible grid.
 */
package com.aldatro.video.ui.picselect.tools.fragment.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.BackendServer;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.model.ToolsEmoTemplateCache;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.picselect.tools.CreateSelectActivity;
import com.aldatro.video.ui.picselect.tools.fragment.ToolsSelectPhotoActivity;
import com.douchuangzuo.ttcreate.R;

import cache.ExportCacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** A meme from a template, from the tools tab's top banner: a typed text and a photo in its layers, saved as a PNG. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsEmoTemplateActivityTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards; the person photo is
     * written there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("app.baseUrl");
        ARouter.getInstance().destroy();
    }

    /**
     * Types into the latest dialog's text field and presses its confirm button. It fails when no
     * dialog is showing, which means the tap before it opened none.
     */
    private static void typeInDialog(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("text dialog shown", dialog != null && dialog.isShowing());
        dialog.<EditText>findViewById(R.id.et_content).setText(text);
        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_sure));
    }

    /**
     * Opaque, strongly red and with little green; blue is not checked, so red and magenta both
     * pass.
     */
    private static boolean red(int pixel) {
        return Color.alpha(pixel) == 255 && Color.red(pixel) > 200 && Color.green(pixel) < 60;
    }

    @Test
    public void typedTextAndPhotoAreSavedInTheMeme() throws Exception {
        // Grants storage and media permissions up front, so the photo picker can list the gallery
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        MainV3Activity main = ToolsHomeDriver.openMain();
        // The tools tab's top pages open the create screen (its start button is hidden by the tab).
        ToolsHomeDriver.click(main.<ViewPager>findViewById(R.id.rv_grid_top).getChildAt(0));
        Intent next = ToolsHomeDriver.nextStarted();
        assertEquals(CreateSelectActivity.class.getName(), next.getComponent().getClassName());
        CreateSelectActivity create = Robolectric.buildActivity(CreateSelectActivity.class, next).setup().visible().get();
        // A one-element array lets the lambda hand back the grid it finds. The grid is looked up
        // on every poll because the page fills in later.
        RecyclerView[] grid = new RecyclerView[1];
        ToolsHomeDriver.waitFor("the templates", () -> {
            grid[0] = create.findViewById(R.id.rv_tempates);
            return grid[0] != null && grid[0].getChildCount() > 0;
        }, 10);
        ToolsHomeDriver.assertLabelsRead((android.view.View) grid[0].getParent());
        // The grid fills its page from the top (under the page's status bar strip); the first cell's preview and title lie
        // within what the grid shows.
        android.graphics.Rect shown = new android.graphics.Rect(), page = new android.graphics.Rect();
        // Climbs from the grid to the page view whose parent is the ViewPager; that page's visible
        // rectangle is the reference for its top edge.
        android.view.View tab = grid[0];
        while (!(tab.getParent() instanceof ViewPager)) tab = (android.view.View) tab.getParent();
        tab.getGlobalVisibleRect(page);
        grid[0].getGlobalVisibleRect(shown);
        // The grid's visible top must be less than 100 px below the page's top, which leaves room
        // only for the page's status bar strip.
        assertTrue(shown + " from the top of " + page, shown.top - page.top < 100);
        // Each of the first cell's parts must have a nonzero height and its whole on-screen
        // rectangle inside the grid's visible rectangle.
        for (int id : new int[]{R.id.riv_thumbnail, R.id.tv_title}) {
            android.view.View part = grid[0].getChildAt(0).findViewById(id);
            int[] at = new int[2];
            part.getLocationOnScreen(at);
            assertTrue(part + " within " + shown, part.getHeight() > 0 && shown.contains(at[0], at[1], at[0] + part.getWidth(), at[1] + part.getHeight()));
        }
        ToolsHomeDriver.click(grid[0].getChildAt(0));
        Intent open = ToolsHomeDriver.nextStarted();
        assertEquals(ToolsEmoTemplateActivity.class.getName(), open.getComponent().getClassName());
        ToolsEmoTemplateActivity emo = Robolectric.buildActivity(ToolsEmoTemplateActivity.class, open).setup().visible().get();
        // This template is expected to have exactly one image layer; once it is listed, the
        // screen's layers are loaded.
        ToolsHomeDriver.waitFor("the template's layers", () -> emo.rvImageItems.getChildCount() == 1, 10);

        // The text layer: an empty text is refused, a typed one is taken.
        ToolsHomeDriver.click(emo.llText);
        ToolsHomeDriver.click(emo.rvTextItems.getChildAt(0));
        // An empty text is refused with a toast, and the row keeps the template's "Hello".
        typeInDialog("");
        assertEquals("请输入不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("Hello", emo.rvTextItems.getChildAt(0).<TextView>findViewById(R.id.tv_text).getText().toString());
        ToolsHomeDriver.click(emo.rvTextItems.getChildAt(0));
        typeInDialog("HAHAHAHAHAHAHA");
        // One idle round lets the row rebind with the typed text before it is read.
        ToolsHomeDriver.idle(1);
        assertEquals("HAHAHAHAHAHAHA", emo.rvTextItems.getChildAt(0).<TextView>findViewById(R.id.tv_text).getText().toString());

        // The image layer: the photo picker hands back a photo of a red person on white.
        ToolsHomeDriver.click(emo.llImage);
        ToolsHomeDriver.click(emo.rvImageItems.getChildAt(0));
        // The image row starts the picker for a result. Robolectric only records it, and the
        // picker is launched from that intent below.
        ShadowActivity.IntentForResult picker = shadowOf(emo).getNextStartedActivityForResult();
        assertEquals(ToolsSelectPhotoActivity.class.getName(), picker.intent.getComponent().getClassName());
        ToolsHomeDriver.toGallery(ToolsHomeDriver.person(tmp.getRoot()));
        Activity photos = ToolsHomeDriver.launch(picker.intent);
        RecyclerView cells = photos.findViewById(R.id.rv_items);
        ToolsHomeDriver.waitFor("the gallery's photo", () -> cells.getChildCount() == 1, 10);
        // Without this pause the tap comes before the page takes picks and is lost.
        ToolsHomeDriver.idle(1); // the page takes picks half a second after it opens
        ToolsHomeDriver.click(cells.getChildAt(0));
        ToolsHomeDriver.click(photos.findViewById(R.id.fl_sure));
        // Results are not passed between activities built by hand, so the picker's result code and
        // intent are handed to the template screen directly.
        shadowOf(emo).receiveResult(picker.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        // The head layer (120,20 160x160 in the template) gets the photo's face, cut round.
        ToolsHomeDriver.waitFor("the photo in the head layer", () -> red(emo.pagView.currentImage().getPixel(200, 100)), 20);

        // The count is taken first, so the check holds even if the store already had items.
        int before = ExportCacheStore.getInstance().getItems().size();
        ToolsHomeDriver.click(emo.findViewById(R.id.fl_sure));
        List<ToolsEmoTemplateCache.Item> items = ExportCacheStore.getInstance().getItems();
        assertEquals(before + 1, items.size());
        // The newest item is last in the list, so its localPath is the file just saved.
        File saved = new File(items.get(items.size() - 1).localPath);
        assertEquals("tools_export_emos", saved.getParentFile().getName());
        Bitmap png = ToolsHomeDriver.decode(saved);
        assertNotNull(png);
        assertEquals(400, png.getWidth());
        assertTrue("photo's red in the head", red(png.getPixel(200, 100)));
        // The typed text, wider than the template's "Hello", spans the text layer (20,200 360x160) in black.
        int left = png.getWidth(), right = -1;
        // Rows 200 to 359 are the text layer's 160 rows; any opaque pixel with red below 60 counts
        // as text.
        for (int y = 200; y < 360; y++) {
            for (int x = 0; x < png.getWidth(); x++) {
                int p = png.getPixel(x, y);
                if (Color.alpha(p) > 200 && Color.red(p) < 60) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // The text must span more than 300 of the layer's 360 px width.
        assertTrue("typed text drawn across the layer: " + left + ".." + right, right - left > 300);
    }
}
