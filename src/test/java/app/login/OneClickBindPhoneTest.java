package app.login;

import static org.junit.Assert.assertEquals;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import static org.junit.Assert.assertTrue;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.MainV3Activity;

import config.ConfigStore;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import util.UserSession;
import vip.VipManager;
import testsupport.FreshState;

/** After paying, the tools tab asks to bind the phone number; one-click is refused, the app falls back. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OneClickBindPhoneTest {
    private BackendServer server;

    @Before
    public void signedIn() throws Exception {
        // The pay event reaches every registered screen: screens left over from earlier tests in
        // this JVM must not hear it, so the test starts with a fresh default bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        server = ToolsHomeDriver.startBackend();
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        UserSession.getInstance().setUserId("u1");
        UserSession.getInstance().setToken("t1");
        UserSession.getInstance().setPhone("");
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
        server.stop();
        UserSession.getInstance().logout();
        FreshState.unpaid();
    }

    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Test
    public void paidUserGetsKeyFromBackendThenFallsBackWhenOneClickIsRefused() {
        Robolectric.buildActivity(MainV3Activity.class).setup();
        settle();

        // Only test code may answer paid: this is what the pay app's success callback calls.
        VipManager.getInstance().onPaySuccess();
        settle();

        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("/user/tokenInfo")));
        assertEquals("一键登录失败切换到其他登录方式", ShadowToast.getTextOfLatestToast());
        assertEquals("", UserSession.getInstance().getPhone());
    }
}
