package com.aldatro.video.ui.edit.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.widget.NewVipActivity;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import aijobs.AiScreens;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import config.ConfigStore;
import util.UserSession;

/** I9: erase objects, from the AI tab's "eraser" item; the backend can't inpaint here. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ImageFixActivityTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    /** AI tab → eraser → picked photo → the fix screen, with a stroke painted over the photo. */
    private ImageFixActivity openAndPaint(boolean signedIn, int triesUsed) throws Exception {
        screens.start(signedIn);
        ConfigStore.getInstance().putInt("FUN_IMAGE_FIX_TRY_COUNT", triesUsed);
        AiScreens.tapFeature(AiScreens.openAiTab(), "Erase objects");
        File photo = AiScreens.photo("street.png");
        AiScreens.pick(photo);
        Intent intent = ToolsHomeDriver.nextStarted();
        assertEquals(photo.getPath(), intent.getStringExtra("imageUrl"));
        ImageFixActivity fix = ToolsHomeDriver.launch(intent);
        View mask = fix.findViewById(R.id.linePath);
        long t = SystemClock.uptimeMillis();
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 30, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, 30, 0));
        assertTrue(fix.findViewById(R.id.btn_fix).isEnabled());
        return fix;
    }

    @Test
    public void paintedMaskIsUploadedAndTheRefusalReenablesFix() throws Exception {
        ImageFixActivity fix = openAndPaint(true, 0);
        View fixButton = fix.findViewById(R.id.btn_fix);

        fixButton.performClick();
        assertFalse(fixButton.isEnabled());
        // The photo went up to the store, then the fix request got the backend's refusal.
        ToolsHomeDriver.waitFor("the backend's answer logged", () -> AiScreens.logged("AI object removal is not available"), 20);
        ToolsHomeDriver.waitFor("the fix button enabled again", fixButton::isEnabled, 20);

        fix.finish();
        ShadowLooper.idleMainLooper();
        // No result came back: the free try is not used up.
        assertEquals(0, ConfigStore.getInstance().getInt("FUN_IMAGE_FIX_TRY_COUNT"));
    }

    @Test
    public void fixAsksForSignInThenForVipOnceTheTryIsUsed() throws Exception {
        View fixButton = openAndPaint(false, 1).findViewById(R.id.btn_fix);
        fixButton.performClick();
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());

        UserSession.getInstance().setUserId("user-1");
        fixButton.performClick();
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("非VIP试用次数已用完", ShadowToast.getTextOfLatestToast());
    }
}
