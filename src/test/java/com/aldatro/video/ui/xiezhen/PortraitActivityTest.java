package com.aldatro.video.ui.xiezhen;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.widget.NewVipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import aijobs.AiScreens;
import config.ConfigStore;
import util.UserSession;

/** I13: AI portrait from the AI tab's "AI portrait" item: sign-in first, then one ad, then VIP. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PortraitActivityTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void startAsksSignInThenVipOnceTheAdWasSeen() throws Exception {
        screens.start(false);
        UserSession.getInstance().setPhone("13800000000");
        ConfigStore.getInstance().putBoolean("isNotFirstDoPortrait", true);
        ConfigStore.getInstance().putBoolean("hasShowPortraitAd", true);
        View start = AiScreens.previewStart("AI portrait", PortraitActivity.class);

        start.performClick();
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        UserSession.getInstance().setUserId("user-1");
        start.performClick();
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("您需要购买VIP才能使用此功能", ShadowToast.getTextOfLatestToast());
    }
}
