package com.aldatro.video.ui.edit.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.widget.NewVipActivity;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import testsupport.AiScreens;
import config.ConfigStore;
import util.UserSession;

/** Erase objects, from the AI tab's "eraser" item: the backend stand-in fills the painted pixels from those around them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFixActivityTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    /** AI tab → eraser → picked photo (a red box on white) → the fix screen, with strokes painted over the box the picture shows. */
    private ImageFixActivity openAndPaint(boolean signedIn, int triesUsed) throws Exception {
        screens.start(signedIn);
        ConfigStore.getInstance().putInt("FUN_IMAGE_FIX_TRY_COUNT", triesUsed);
        AiScreens.tapFeature(AiScreens.openAiTab(), "Erase objects");
        File photo = ToolsHomeDriver.person(RuntimeEnvironment.getApplication().getCacheDir());
        AiScreens.pick(photo);
        Intent intent = ToolsHomeDriver.nextStarted();
        assertEquals(photo.getPath(), intent.getStringExtra("imageUrl"));
        ImageFixActivity fix = ToolsHomeDriver.launch(intent);
        // Strokes down the red box where the picture shows it (the paint area lies over it), in the shown scale (view
        // width / photo width): the 40 px brush is 4.4 photo pixels wide on a 1080 px screen, so strokes 4 pixels apart cover the box.
        ToolsHomeDriver.assertLabelsRead(fix.getWindow().getDecorView());
        ImageView picture = fix.findViewById(R.id.imageView);
        float scale = picture.getWidth() / 120f;
        Bitmap shown = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(shown));
        int box = shown.getPixel((int) (60 * scale), (int) (80 * scale));
        assertTrue("the box shown", Color.red(box) > 200 && Color.green(box) < 60);
        for (int x = 42; x <= 78; x += 4) {
            ToolsHomeDriver.swipe(picture, x * scale, 38 * scale, x * scale, 122 * scale, x * scale, 122 * scale);
        }
        assertTrue(fix.findViewById(R.id.btn_fix).isEnabled());
        return fix;
    }

    @Test
    public void paintedPixelsAreFilledFromAroundThemAndTheResultIsSaved() throws Exception {
        ImageFixActivity fix = openAndPaint(true, 0);
        // The bar's icon buttons show their words: 清除 (shown once something is painted), 撤销, 重做 (greyed while disabled), 关闭.
        int[][] words = {{R.id.btn_clean, R.drawable.ic_act_clean}, {R.id.btn_undo, R.drawable.ic_act_undo_state},
                {R.id.btn_redo, R.drawable.ic_act_redo_state}, {R.id.iv_close, R.drawable.icon_close}};
        for (int[] word : words) {
            ImageView button = fix.findViewById(word[0]);
            assertTrue(button.isShown() && button.getDrawable() != null);
            assertEquals(word[1], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        View fixButton = fix.findViewById(R.id.btn_fix);
        ImageView shown = fix.findViewById(R.id.imageView);
        Drawable before = shown.getDrawable();

        ToolsHomeDriver.click(fixButton);
        assertFalse(fixButton.isEnabled());
        ToolsHomeDriver.waitFor("the fixed picture shown", () -> shown.getDrawable() != before && fixButton.isEnabled(), 30);

        ToolsHomeDriver.click(fix.findViewById(R.id.btn_output));
        Bitmap saved = ToolsHomeDriver.waitForSavedImage(fix.getContentResolver());
        assertEquals(120, saved.getWidth());
        // Under the strokes the red box gave way to the white around it.
        int filled = saved.getPixel(60, 80);
        assertTrue(Integer.toHexString(filled), Color.green(filled) > 200 && Color.blue(filled) > 200);
        assertTrue(Color.green(saved.getPixel(5, 5)) > 200);
    }

    @Test
    public void aNewFixAfterAnUndoOffersNoRedo() throws Exception {
        ImageFixActivity fix = openAndPaint(true, 0);
        View fixButton = fix.findViewById(R.id.btn_fix);
        ImageView shown = fix.findViewById(R.id.imageView);
        Drawable before = shown.getDrawable();
        ToolsHomeDriver.click(fixButton);
        ToolsHomeDriver.waitFor("the fixed picture shown", () -> shown.getDrawable() != before && fixButton.isEnabled(), 30);
        ToolsHomeDriver.click(fix.findViewById(R.id.btn_undo));
        assertTrue(fix.findViewById(R.id.btn_redo).isEnabled());

        // Painted again over the undone picture and fixed: that result is the newest, nothing is left to redo.
        float scale = shown.getWidth() / 120f;
        for (int x = 42; x <= 78; x += 4) {
            ToolsHomeDriver.swipe(shown, x * scale, 38 * scale, x * scale, 122 * scale, x * scale, 122 * scale);
        }
        Drawable undone = shown.getDrawable();
        ToolsHomeDriver.click(fixButton);
        ToolsHomeDriver.waitFor("the second fix shown", () -> shown.getDrawable() != undone && fixButton.isEnabled(), 30);
        assertFalse("redo offered after a new fix", fix.findViewById(R.id.btn_redo).isEnabled());
    }

    @Test
    public void fixAsksForSignInThenForVipOnceTheTryIsUsed() throws Exception {
        View fixButton = openAndPaint(false, 1).findViewById(R.id.btn_fix);
        ToolsHomeDriver.click(fixButton);
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());

        UserSession.getInstance().setUserId("user-1");
        ToolsHomeDriver.click(fixButton);
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("非VIP试用次数已用完", ShadowToast.getTextOfLatestToast());
    }
}
