package com.aldatro.video.ui.picselect.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.fragments.AI.AIDrawActivity;
import com.aldatro.video.ui.other.UserAgreementActivity;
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
import util.UserSession;

/** I11: AI drawing, opened by its route as the old home hub (item 40) opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MaterialDrawFragmentTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void drawingAsksSignInThenVipAndVipRequestReachesBackend() throws Exception {
        screens.start(false);
        ARouter.getInstance().build("/ui/func/AIDrawActivity").navigation();
        Intent intent = ToolsHomeDriver.nextStarted();
        AIDrawActivity draw = ToolsHomeDriver.launch(intent);
        ((EditText) draw.findViewById(R.id.et_content)).setText("a cat on a boat");
        View sure = draw.findViewById(R.id.tv_sure_draw);

        sure.performClick();
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());

        UserSession.getInstance().setUserId("user-1");
        sure.performClick();
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("已超出制作次数限制", ShadowToast.getTextOfLatestToast());

        // Paid (test only): the prompt goes to the backend, which can't draw here.
        UserSession.getInstance().setVip(true);
        sure.performClick();
        ToolsHomeDriver.waitFor("the backend's answer logged", () -> AiScreens.logged("AI drawing is not available"), 20);
    }
}
