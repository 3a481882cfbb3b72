package com.aldatro.video.ui.baidu;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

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

import aijobs.AiScreens;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import config.ConfigStore;
import util.UserSession;

/** I14: face-magic video from the AI tab's "Face magic" item: sign-in first, then one ad, then VIP. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FaceMagicActivityTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void startAsksSignInThenVipOnceTheAdWasSeen() throws Exception {
        screens.start(false);
        UserSession.getInstance().setPhone("13800000000");
        ConfigStore.getInstance().putBoolean("isNotFirstDoMagic", true);
        ConfigStore.getInstance().putBoolean("hasShowMagicAd", true);
        AiScreens.tapFeature(AiScreens.openAiTab(), "Face magic");
        FragmentActivity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        assertEquals(FaceMagicActivity.class, screen.getClass());
        // The categories, then the first category's items, come from the backend.
        ToolsHomeDriver.waitFor("the face-magic screen ready", () -> {
            RecyclerView items = screen.findViewById(R.id.rv_sames);
            return items != null && items.getAdapter() != null && items.getAdapter().getItemCount() > 0;
        }, 20);
        RecyclerView list = screen.findViewById(R.id.rv_sames);
        list.measure(1080, 20000);
        list.layout(0, 0, 1080, 20000);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment preview = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SamePreviewDialog");
        View start = preview.getView().findViewById(R.id.btn_download);

        start.performClick();
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        UserSession.getInstance().setUserId("user-1");
        start.performClick();
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("您需要购买VIP才能使用此功能", ShadowToast.getTextOfLatestToast());
    }
}
