package com.aldatro.video.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.widget.UserAgreementDialog;
import com.douchuangzuo.ttcreate.R;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import util.UserSession;
import testsupport.FreshState;

/** S3: log in with WeChat from the profile tab, on a phone without WeChat. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WeChatLoginTest {

    @Before
    public void signedOut() {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        ConfigStore.getInstance().putBoolean("has_login_to_new_page3", false);
        UserSession.getInstance().logout();
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    private static Intent nextStarted() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private UserAgreementActivity openLoginFromMineTab() {
        MainV3Activity main = Robolectric.buildActivity(MainV3Activity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.tab_mine).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.tv_login).performClick();
        Intent intent = nextStarted();
        assertEquals(UserAgreementActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
    }

    @Test
    public void tickedAgreementSendsWeChatAuthAndEndsInNoWeChat() {
        UserAgreementActivity login = openLoginFromMineTab();
        login.findViewById(R.id.im_check).performClick();
        login.findViewById(R.id.tv_login).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(ConfigStore.getInstance().getBoolean("has_login_to_new_page3"));
        assertFalse(JFTBaseApplication.instance.getWxApi().isWXAppInstalled());
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertFalse(UserSession.getInstance().isLogin());
    }

    @Test
    public void untickedAgreementAsksFirstAndOnlyAgreeLogsIn() {
        UserAgreementActivity login = openLoginFromMineTab();
        login.findViewById(R.id.tv_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserAgreementDialog);

        dialog.findViewById(R.id.tv_disagree).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(login.isFinishing());
        assertFalse(ConfigStore.getInstance().getBoolean("has_login_to_new_page3"));

        login.findViewById(R.id.tv_login).performClick();
        dialog.findViewById(R.id.tv_agree).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(login.isFinishing());
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterAgreeingOnceLoginGoesStraightToWeChat() {
        ConfigStore.getInstance().putBoolean("has_login_to_new_page3", true);
        Activity main = Robolectric.buildActivity(MainV3Activity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.tab_mine).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.tv_login).performClick();

        assertNull(nextStarted());
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
    }
}
