/*
 * Signs in with WeChat from the profile tab. After the app sends its auth request, WeChat's reply
 * shows up as a started intent to WXEntryActivity carrying a SendAuth.Resp. The test builds that
 * activity and waits until it finishes, which happens after the local backend answers. Setup
 * starts the backend, resets click and paid state, clears the has_login_to_new_page3 flag and logs
 * out. With the flag false, the tests go through the agreement page; with it set true, a login
 * click leads straight to WeChat's reply.
 */
package com.aldatro.video.ui.other;

import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.click;
import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.nextStarted;
import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.NewVipActivity;
import com.aldatro.video.widget.UserAgreementDialog;
import com.douchuangzuo.ttcreate.R;
import com.douchuangzuo.ttcreate.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import util.UserSession;
import testsupport.FreshState;

/** Sign in with WeChat from the profile tab; WeChat's answer comes back to WXEntryActivity, which signs in with the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WeChatLoginTest {
    /**
     * The local backend that receives the sign-in; it is stopped after each test.
     */
    private BackendServer server;

    @Before
    public void signedOut() throws Exception {
        server = ToolsHomeDriver.startBackend();
        FreshState.clicksOn();
        FreshState.unpaid();
        // The flag starts false. Accepting the agreement sets it, and the tests that skip the
        // agreement page set it to true themselves.
        ConfigStore.getInstance().putBoolean("has_login_to_new_page3", false);
        UserSession.getInstance().logout();
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
        server.stop();
    }

    private static MainV3Activity mineTab() {
        MainV3Activity main = ToolsHomeDriver.openMain();
        click(main.findViewById(R.id.tab_mine));
        return main;
    }

    /**
     * The started page is checked to be the agreement page before it is built, so a direct WeChat
     * request fails here.
     */
    private static UserAgreementActivity openLoginFromMineTab() {
        click(mineTab().findViewById(R.id.tv_login));
        Intent intent = nextStarted();
        assertEquals(UserAgreementActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
    }

    /** WeChat's answer to the sign-in request: the app's WXEntryActivity, started with a SendAuth.Resp. */
    private static Intent weChatAnswer(String state) {
        // The next started intent must be WXEntryActivity, and its extras rebuild the
        // SendAuth.Resp.
        Intent answer = nextStarted();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        SendAuth.Resp resp = new SendAuth.Resp(answer.getExtras());
        // The reply needs an OK code, a non-empty auth code, and the state the request carried;
        // the state tells a plain sign-in (jy_login) apart from one started by the VIP row.
        assertEquals(BaseResp.ErrCode.ERR_OK, resp.errCode);
        assertFalse(TextUtils.isEmpty(resp.code));
        assertEquals(state, resp.state);
        return answer;
    }

    private static WXEntryActivity signIn(Intent answer) throws InterruptedException {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // WXEntryActivity finishes once the backend answers, and waitFor polls isFinishing up to
        // the given limit.
        waitFor("the backend's answer", entry::isFinishing, 10);
        return entry;
    }

    @Test
    public void tickedAgreementSignsInWithWeChat() throws Exception {
        UserAgreementActivity login = openLoginFromMineTab();
        ToolsHomeDriver.assertLabelsRead(login.getWindow().getDecorView());
        // The box is ticked before login is clicked, so no agreement dialog appears.
        ToolsHomeDriver.click(login.findViewById(R.id.im_check));
        click(login.findViewById(R.id.tv_login));
        assertTrue(ConfigStore.getInstance().getBoolean("has_login_to_new_page3"));
        assertTrue(login.isFinishing());

        signIn(weChatAnswer("jy_login"));

        UserSession user = UserSession.getInstance();
        assertTrue(user.isLogin());
        assertFalse(TextUtils.isEmpty(user.getToken()));
        assertFalse(user.isVip());
        assertTrue(ShadowToast.showedToast("登陆成功"));
        // No further activity is started after a plain sign-in.
        assertEquals(null, nextStarted());
    }

    @Test
    public void untickedAgreementAsksFirstAndOnlyAgreeLogsIn() {
        UserAgreementActivity login = openLoginFromMineTab();
        ToolsHomeDriver.click(login.findViewById(R.id.tv_login));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserAgreementDialog);
        ToolsHomeDriver.assertLabelsRead(dialog.getWindow().getDecorView());

        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_disagree));
        // Disagree closes the dialog, leaves the login page open and keeps the flag false.
        assertFalse(dialog.isShowing());
        assertFalse(login.isFinishing());
        assertFalse(ConfigStore.getInstance().getBoolean("has_login_to_new_page3"));

        ToolsHomeDriver.click(login.findViewById(R.id.tv_login));
        // Agree goes on to WeChat, as the reply intent checked next shows.
        click(dialog.findViewById(R.id.tv_agree));
        assertTrue(login.isFinishing());
        weChatAnswer("jy_login");
    }

    @Test
    public void vipRowSignsInThenOpensTheVipPage() throws Exception {
        // With the flag true, the VIP row goes to WeChat directly, without the agreement page.
        ConfigStore.getInstance().putBoolean("has_login_to_new_page3", true);
        MainV3Activity main = mineTab();
        click(main.findViewById(R.id.ll_vip));

        // After a sign-in with state jy_login_chargeVip, the VIP page is opened.
        signIn(weChatAnswer("jy_login_chargeVip"));

        assertTrue(UserSession.getInstance().isLogin());
        assertTrue(((TextView) main.findViewById(R.id.tv_login)).getText().toString().startsWith("WeChat user"));
        assertEquals(NewVipActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(UserSession.getInstance().isVip());
    }

    @Test
    public void refusedAnswerShowsTheFailureAndStoresNothing() throws Exception {
        ConfigStore.getInstance().putBoolean("has_login_to_new_page3", true);
        click(mineTab().findViewById(R.id.tv_login));
        Intent answer = weChatAnswer("jy_login");
        SendAuth.Resp refused = new SendAuth.Resp(answer.getExtras());
        // The recorded reply is turned into a denied one: errCode is changed, written to a fresh
        // Bundle, and merged into the intent's extras, which replaces the old values.
        refused.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        Bundle extras = new Bundle();
        refused.toBundle(extras);
        answer.putExtras(extras);

        signIn(answer);

        // The failure shows only as a toast; no login and no token are stored.
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.getInstance().isLogin());
        assertTrue(TextUtils.isEmpty(UserSession.getInstance().getToken()));
    }
}
