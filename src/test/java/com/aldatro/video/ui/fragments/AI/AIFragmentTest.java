package com.aldatro.video.ui.fragments.AI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.ui.videoscript.WordScriptActivity;
import com.aldatro.video.widget.NewVipActivity;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import aijobs.AiScreens;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import config.ConfigStore;

/** The AI tab (tab_ai) and I12: AI photo effects from its items, one ad then VIP. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AIFragmentTest {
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
        assertEquals(WordScriptActivity.class.getName(), AiScreens.nextScreen());

        AiScreens.tapFeature(list, "Cartoon");
        FragmentActivity main = (FragmentActivity) list.getContext();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("AIEffectPreviewDialog") instanceof AIEffectPreviewDialog);
    }

    private View openEffect(String title) throws Exception {
        RecyclerView list = AiScreens.openAiTab();
        AiScreens.tapFeature(list, title);
        FragmentActivity main = (FragmentActivity) list.getContext();
        AIEffectPreviewDialog dialog = (AIEffectPreviewDialog) main.getSupportFragmentManager().findFragmentByTag("AIEffectPreviewDialog");
        return dialog.getView().findViewById(R.id.btn_download);
    }

    @Test
    public void effectUploadsThePhotoOnceFreeThenAsksForVip() throws Exception {
        screens.start(true);
        ConfigStore.getInstance().putBoolean("hasShowMagicImageAd", false);
        View start = openEffect("Cartoon");

        start.performClick();
        // The ad closed: the photo picker opens, the photo is uploaded and the effect asked for.
        AiScreens.pick(AiScreens.photo("face.png"));
        ToolsHomeDriver.waitFor("the not-available toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not available"), 20);
        assertTrue(ConfigStore.getInstance().getBoolean("hasShowMagicImageAd"));

        ToolsHomeDriver.nextStarted();
        start.performClick();
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("非VIP用户只能免费制作一次", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void effectAsksSignedOutUserToSignIn() throws Exception {
        screens.start(false);
        openEffect("Old photo").performClick();
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }
}
