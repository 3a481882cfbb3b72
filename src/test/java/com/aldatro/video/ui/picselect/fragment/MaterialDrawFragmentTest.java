/*
 * Drives the AI drawing screen from the home tab through its three gates. With no user signed in,
 * the draw button leads to the agreement screen. With a user but no VIP, it leads to the VIP page
 * and shows a toast. With VIP, it produces one picture in the selected-media store. The AiScreens
 * helper is started before the flow and stopped after each test. The store is cleared first so the
 * drawn list holds only this test's picture, whose size, background and text pixels are then
 * checked.
 */
package com.aldatro.video.ui.picselect.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.AI.AIDrawActivity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.widget.NewVipActivity;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import testsupport.AiScreens;
import util.UserSession;
import mediastore.SelectedMediaStore;

/** AI drawing, from the 首页 tab's tool 40: sign-in, then VIP; the stand-in draws the prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialDrawFragmentTest {
    /**
     * Started at the top of the test and stopped in tearDown, so it is stopped even when an
     * assertion fails.
     */
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void drawingAsksSignInThenVipThenListsThePromptsPicture() throws Exception {
        screens.start(false);
        // Cleared so that the size()==1 wait further down counts only the picture drawn in this
        // test.
        SelectedMediaStore.clear();
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapHomeTool(main, 40);
        AIDrawActivity draw = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(draw.getWindow().getDecorView());
        ((EditText) draw.findViewById(R.id.et_content)).setText("a blue cat on a boat");
        View sure = draw.findViewById(R.id.tv_sure_draw);

        ToolsHomeDriver.click(sure);
        // No user id is set yet, so the tap opens UserAgreementActivity instead of drawing.
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());

        UserSession.getInstance().setUserId("user-1");
        ToolsHomeDriver.click(sure);
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        // Signed in but not VIP: the VIP page opens, and this toast is the latest one shown.
        assertEquals("已超出制作次数限制", ShadowToast.getTextOfLatestToast());

        // Paid (test only): the drawing, in the default 3:4 ratio and the prompt's colour, is listed.
        UserSession.getInstance().setVip(true);
        ToolsHomeDriver.click(sure);
        // Polls until exactly one drawn item is listed; a second item would also fail this check.
        ToolsHomeDriver.waitFor("the drawing listed", () -> SelectedMediaStore.getDrawnMedia().size() == 1, 30);
        Bitmap drawn = ToolsHomeDriver.decode(new File(SelectedMediaStore.getDrawnMedia().get(0).getPath()));
        assertEquals(600, drawn.getWidth());
        assertEquals(800, drawn.getHeight());
        // The pixel at (5,5) stands for the background, which must be almost pure blue: blue above
        // 240, red and green below 10.
        int ground = drawn.getPixel(5, 5);
        assertTrue(Integer.toHexString(ground), Color.blue(ground) > 240 && Color.red(ground) < 10 && Color.green(ground) < 10);
        // Scans rows 300 to 499 across the full 600 px width and stops at the first pixel whose
        // red and blue are both above 240. Such a pixel cannot be the pure-blue ground, so it
        // marks drawn words.
        boolean words = false;
        for (int x = 0; x < 600 && !words; x++) {
            for (int y = 300; y < 500 && !words; y++) {
                words = Color.red(drawn.getPixel(x, y)) > 240 && Color.blue(drawn.getPixel(x, y)) > 240;
            }
        }
        assertTrue("the prompt's words drawn", words);
    }
}
