/*
 * Runs the AI portrait feature under Robolectric, with each test started through
 * AiScreens.start(false): the backend is up and the user is signed out and unpaid. Each test opens
 * the feature's first preview and uses its start button. The first test taps that button three
 * times and changes the session between taps, so the order of the gates is checked: sign-in, then
 * VIP, then a saved portrait. The other tests check that no progress dialog covers the preview and
 * that a recreated screen comes back. tearDown stops the backend and ARouter after every test.
 */
package com.aldatro.video.ui.xiezhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.widget.NewVipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

import testsupport.AiScreens;
import config.ConfigStore;
import dialog.ProgressDialog;
import util.UserSession;

/** AI portrait from the AI tab's "AI portrait" item: sign-in first, then one ad, then VIP; the stand-in tints the face sepia. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortraitActivityTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void startAsksSignInThenVipThenSavesThePortrait() throws Exception {
        screens.start(false);
        // A phone alone does not sign the user in: start(false) left the user id empty, so the
        // first tap still lands on the sign-in gate.
        UserSession.getInstance().setPhone("13800000000");
        // Both flags are stored before the preview opens, and the assertions below expect the
        // sign-in and VIP screens straight after the taps.
        ConfigStore.getInstance().putBoolean("isNotFirstDoPortrait", true);
        ConfigStore.getInstance().putBoolean("hasShowPortraitAd", true);
        View start = AiScreens.previewStart("AI portrait", PortraitActivity.class);
        // The preview's context is kept for its cache directory and content resolver, used when
        // the face is picked and the saved image is read.
        android.content.Context screen = start.getContext();
        ToolsHomeDriver.assertLabelsRead(start.getRootView());

        ToolsHomeDriver.click(start);
        // nextScreen returns the class name of the next started activity, or null if none started,
        // so a tap that launches nothing fails this equality.
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        UserSession.getInstance().setUserId("user-1");
        // The same start button is tapped again with a user id set, so this time it stops at the
        // VIP gate.
        ToolsHomeDriver.click(start);
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("您需要购买VIP才能使用此功能", ShadowToast.getTextOfLatestToast());

        // Paid (test only): the picked face goes up and its portrait (sepia from the stand-in) is saved.
        UserSession.getInstance().setVip(true);
        // With VIP set, the tap gets past both gates and opens the picker that the next line
        // answers with a generated face.
        ToolsHomeDriver.click(start);
        AiScreens.pick(ToolsHomeDriver.person(screen.getCacheDir()));
        Bitmap saved = ToolsHomeDriver.waitForSavedImage(screen.getContentResolver());
        // The centre pixel is read as the face; each channel may differ from the target by at most
        // 11, so red passes from 89 to 111.
        int face = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // Pure red through the sepia mix: about (100, 89, 69).
        assertTrue(Integer.toHexString(face), Math.abs(Color.red(face) - 100) < 12 && Math.abs(Color.green(face) - 89) < 12
                && Math.abs(Color.blue(face) - 69) < 12);
    }

    @Test
    public void previewIsNotCoveredByAProgressDialog() throws Exception {
        screens.start(false);
        View start = AiScreens.previewStart("AI portrait", PortraitActivity.class);
        // Nothing is being made yet: no progress dialog stands over the preview and its start button.
        ToolsHomeDriver.idle(1);
        assertTrue(start.isShown());
        // Only a ProgressDialog that is still showing fails the test; other dialogs may stand over
        // the preview.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress dialog over the preview", dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void screenTurnedWithThePreviewOpenComesBack() throws Exception {
        screens.start(false);
        View start = AiScreens.previewStart("AI portrait", PortraitActivity.class);
        // The view's context may wrap the activity, so it is unwrapped through getBaseContext
        // until the Activity is reached.
        Context screen = start.getContext();
        while (!(screen instanceof Activity)) screen = ((ContextWrapper) screen).getBaseContext();
        // The old instance is kept so the check below can require a different, newly built
        // PortraitActivity.
        Activity old = (Activity) screen;
        // The system builds the screen and its preview pages again, as after a turn of the phone.
        old.recreate();
        ToolsHomeDriver.idle(1);
        Collection<Activity> shown = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        // recreate builds a new instance, so this passes only if that new PortraitActivity reached
        // the RESUMED stage.
        assertTrue(shown.stream().anyMatch(a -> a instanceof PortraitActivity && a != old));
    }
}
