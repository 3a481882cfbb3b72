package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.widget.NewVipActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import testsupport.AiScreens;
import backend.BackendServer;
import config.ConfigStore;
import util.UserSession;

/** Cut out any object, from the editor's sticker menu (tool 8 → 80); two free tries. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectMattingTest extends EditorTestBase {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setUserId("user-1");
    }

    @After
    public void stopBackend() {
        backend.stop();
        UserSession.getInstance().setUserId("");
    }

    @Test
    public void pickedObjectIsCutOutSavedAndLaidOnTheVideoThenTriesRunOut() throws Exception {
        ConfigStore.getInstance().putLong("tag_matting_times", 1);
        VEditorActivity editor = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(editor, "贴纸");
        tapMenuItem(editor, "抠图");
        AiScreens.pick(ToolsHomeDriver.person(dir));

        // The cut-out comes back as a PNG saved to the gallery: the red box kept, its white background gone.
        Bitmap cut = ToolsHomeDriver.waitForSavedImage(editor.getContentResolver());
        assertEquals(0, Color.alpha(cut.getPixel(5, 5)));
        int box = cut.getPixel(60, 80);
        assertTrue(Integer.toHexString(box), Color.alpha(box) == 255 && Color.red(box) > 200 && Color.green(box) < 50);
        ToolsHomeDriver.waitFor("the cut-out laid on the video", () -> editor.composition.layers.size() == 1, 30);

        // That was the second of two free tries (the laid layer is selected: back to the sticker menu).
        ToolsHomeDriver.click(editor.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        tapMenuItem(editor, "抠图");
        assertNull(PictureSelectionConfig.listener);
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("免费次数，已用完", ShadowToast.getTextOfLatestToast());
    }
}
