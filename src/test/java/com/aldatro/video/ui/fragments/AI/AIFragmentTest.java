/*
 * Tests the AI tab against the local backend: the list of features it shows, where each one leads,
 * and how the effect preview dialog's download button behaves. AiScreens starts and stops the
 * backend and provides the tab, the taps and the photo pick. ConfigStore's hasShowMagicImageAd
 * flag records whether the single free try has been used. When started with start(true), the first
 * effect is saved and a second try is sent to the VIP screen. When started with start(false), the
 * download button sends the user to sign in.
 */
package com.aldatro.video.ui.fragments.AI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.ui.videoscript.WordScriptActivity;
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

import testsupport.AiScreens;
import config.ConfigStore;

/** The AI tab (tab_ai) and the AI photo effects of its items (the stand-in posterizes), one ad then VIP. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AIFragmentTest {
    /**
     * A fresh helper for each test instance; tearDown stops whatever it started.
     */
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void tabListsBackendFeaturesAndTapOpensTheirScreen() throws Exception {
        screens.start(false);
        RecyclerView list = AiScreens.openAiTab();
        // The header and the six features of the backend's list.
        assertEquals(7, list.getAdapter().getItemCount());

        AiScreens.tapFeature(list, "AI copywriting");
        // A text feature opens its own activity, here WordScriptActivity.
        assertEquals(WordScriptActivity.class.getName(), AiScreens.nextScreen());

        AiScreens.tapFeature(list, "Cartoon");
        FragmentActivity main = (FragmentActivity) list.getContext();
        // An effect feature opens a dialog on the main screen instead of a new activity, found
        // through its fragment tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("AIEffectPreviewDialog") instanceof AIEffectPreviewDialog);
    }

    /**
     * Reopens the tab each time, so it can follow a screen change. Returns the dialog's download
     * button, the one control the effect tests tap.
     */
    private View openEffect(String title) throws Exception {
        RecyclerView list = AiScreens.openAiTab();
        AiScreens.tapFeature(list, title);
        FragmentActivity main = (FragmentActivity) list.getContext();
        AIEffectPreviewDialog dialog = (AIEffectPreviewDialog) main.getSupportFragmentManager().findFragmentByTag("AIEffectPreviewDialog");
        return dialog.getView().findViewById(R.id.btn_download);
    }

    @Test
    public void effectOfThePickedPhotoIsSavedOnceFreeThenVipIsAsked() throws Exception {
        screens.start(true);
        // False marks the free try as unused, so the first tap goes through the ad and then makes
        // the effect.
        ConfigStore.getInstance().putBoolean("hasShowMagicImageAd", false);
        View start = openEffect("Cartoon");
        ToolsHomeDriver.assertLabelsRead(start.getRootView());

        ToolsHomeDriver.click(start);
        // The ad closed: the photo picker opens, the photo is uploaded, the effect (posterized by the
        // stand-in) comes back and is saved.
        AiScreens.pick(AiScreens.photo("face.png"));
        // This only returns once exactly one app-saved picture exists and decodes, ignoring the
        // files placed in the gallery for picking.
        Bitmap saved = ToolsHomeDriver.waitForSavedImage(RuntimeEnvironment.getApplication().getContentResolver());
        assertEquals(120, saved.getWidth());
        // The sample point lies inside the photo's colour area.
        int c = saved.getPixel(60, 45);
        // rgb(40, 90, 160) in four levels a channel: (32, 96, 160).
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 32) < 8 && Math.abs(Color.green(c) - 96) < 8 && Math.abs(Color.blue(c) - 160) < 8);
        // Saving the result sets the flag, which spends the free try.
        assertTrue(ConfigStore.getInstance().getBoolean("hasShowMagicImageAd"));

        // The button now shares the result; a new try starts from the AI tab again.
        ToolsHomeDriver.nextStarted();
        // With the free try spent, a new tap leads to the VIP screen, and a toast says non-VIP
        // users can make the effect only once for free.
        ToolsHomeDriver.click(openEffect("Cartoon"));
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("非VIP用户只能免费制作一次", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void effectAsksSignedOutUserToSignIn() throws Exception {
        screens.start(false);
        // This run is not signed in, so the button leads to the sign-in screen with a toast asking
        // to log in first.
        ToolsHomeDriver.click(openEffect("Old photo"));
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }
}
