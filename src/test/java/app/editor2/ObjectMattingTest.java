package app.editor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.widget.NewVipActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import aijobs.AiScreens;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import config.ConfigStore;

/** I10: cut out any object, as the editors' sticker and picture-in-picture menus call it; two free tries. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ObjectMattingTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void pickedImageIsUploadedForExtractionThenTriesRunOut() throws Exception {
        screens.start(true);
        ConfigStore.getInstance().putLong("tag_matting_times", 1);
        JFTBaseActivity editor = Robolectric.buildActivity(JFTBaseActivity.class).setup().get();
        String[] result = {null};
        ObjectMatting matting = new ObjectMatting(editor);

        matting.pickImage(path -> result[0] = path);
        AiScreens.pick(AiScreens.photo("cup.png"));
        // Uploaded, then the backend refused the extraction: the editor gets no layer.
        ToolsHomeDriver.waitFor("the backend's answer logged", () -> AiScreens.logged("AI image effects is not available"), 20);
        ToolsHomeDriver.waitFor("the failure toast", () -> "抠图失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 20);
        assertNull(result[0]);

        // That was the second of two free tries.
        matting.pickImage(path -> result[0] = path);
        assertNull(PictureSelectionConfig.listener);
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("免费次数，已用完", ShadowToast.getTextOfLatestToast());
    }
}
