/*
 * Buys VIP from the profile tab against the local backend, with the user signed in but unpaid.
 * Before each test, agreement is stored, ButterKnife clicks are switched back on, the VIP flag is
 * cleared both in storage and in memory, the SDKs are started, and a user id and token are set.
 * The test goes main screen → profile tab → VIP entry, then rebuilds NewVipActivity from the
 * intent that was started. It checks the backend's products and the yearly choice, then tries
 * WeChat Pay and Alipay. After each attempt the user must still be unpaid and the VIP screen still
 * open. tearDown destroys ARouter, stops the server and logs out.
 */
package com.aldatro.video.widget;

import static org.junit.Assert.assertEquals;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.MainV3Activity;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import util.UserSession;
import testsupport.FreshState;

/** Buy VIP from the profile tab; the pay stand-ins never complete, so the user stays unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BuyVipTest {
    private BackendServer server;

    @Before
    public void signedInUnpaid() throws Exception {
        server = ToolsHomeDriver.startBackend();
        // The agreement flag and the unpaid state are stored before initSdks runs, so the SDK
        // start sees a user who has already agreed.
        ConfigStore.getInstance().putBoolean("isAgree", true);
        // This resets ButterKnife's static click switch; without it, a message left unrun by an
        // earlier test would leave every ButterKnife click here ignored.
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        UserSession.getInstance().setUserId("u1");
        UserSession.getInstance().setToken("t1");
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
        server.stop();
        UserSession.getInstance().logout();
    }

    /** Waits for backend answers, which arrive on the main looper. */
    private static void settle() {
        // There are 20 rounds, each advancing the looper clock 100 ms and sleeping 50 ms of real
        // time: about 2 s on the clock and 1 s of wall time for backend threads to post their
        // answers.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private NewVipActivity openVipFromMineTab() {
        // setup takes the main screen through create, start and resume; settle then lets the
        // backend's first answers arrive before the tab is tapped.
        MainV3Activity main = Robolectric.buildActivity(MainV3Activity.class).setup().get();
        settle();
        ToolsHomeDriver.click(main.findViewById(R.id.tab_mine));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ToolsHomeDriver.click(main.findViewById(R.id.ll_vip));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Robolectric records the intent started by the ll_vip tap but does not start the
        // activity, so it is built by hand from that intent below.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewVipActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewVipActivity.class, intent).setup().get();
    }

    private static String title(View item) {
        // The product's title is read from tv_title1 inside each product view, vs_1 and vs_2.
        return ((TextView) item.findViewById(R.id.tv_title1)).getText().toString();
    }

    @Test
    public void productsFromBackendAndUnpaidAfterEitherPayWay() {
        NewVipActivity vip = openVipFromMineTab();
        // The titles come from the backend's product list, and the first product, android.month,
        // is selected by default.
        assertEquals("Monthly", title(vip.findViewById(R.id.vs_1)));
        assertEquals("Yearly", title(vip.findViewById(R.id.vs_2)));
        assertEquals("android.month", UserSession.getInstance().getSelectedProduct().type);

        // Tapping the second product moves the session's selection to android.year.
        ToolsHomeDriver.click(vip.findViewById(R.id.vs_2));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("android.year", UserSession.getInstance().getSelectedProduct().type);
        ToolsHomeDriver.assertLabelsRead(vip.getWindow().getDecorView());

        // WeChat Pay: the order is made, the phone has no WeChat, nothing is paid.
        ToolsHomeDriver.click(vip.findViewById(R.id.btn_sure));
        settle();
        // Success of this WeChat Pay step is read from Robolectric's captured log: a tag starting
        // MicroMsg with a message starting "sendReq failed".
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("MicroMsg") && l.msg.startsWith("sendReq failed")));
        assertFalse(UserSession.getInstance().isVip());
        // The VIP screen stays open after a payment that did not complete.
        assertFalse(vip.isFinishing());

        // Alipay, picked from the pay-way popup: the cashier stand-in answers "not completed".
        ToolsHomeDriver.click(vip.findViewById(R.id.rl_pay_way));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The pay-way choices live in a popup window, so the list is found in the latest popup's
        // content view, not in the activity.
        RecyclerView ways = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_container);
        assertEquals(2, ways.getAdapter().getItemCount());
        ToolsHomeDriver.assertLabelsRead(ways.getRootView());
        // Alipay is picked by position, as the second row, so this step depends on the order of
        // the two ways.
        ToolsHomeDriver.click(ways.getChildAt(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ToolsHomeDriver.click(vip.findViewById(R.id.btn_sure));
        settle();
        // The Alipay attempt ends with the 支付未完成 toast, and the user stays unpaid.
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.getInstance().isVip());
        assertFalse(vip.isFinishing());
    }
}
