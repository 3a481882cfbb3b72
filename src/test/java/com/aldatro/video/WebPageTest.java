package com.aldatro.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.other.UserAgreementActivity;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import testsupport.FreshState;

/** S17: the login page's agreement link opens the web page with the agreement's address and title. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WebPageTest {

    @Before
    public void setUp() {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void agreementLinkLoadsThePageWithJavaScript() {
        UserAgreementActivity login = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        login.findViewById(R.id.tv_agreement).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        WebView web = page.findViewById(R.id.mWebView);
        assertEquals(login.getString(R.string.agreement_url), shadowOf(web).getLastLoadedUrl());
        assertEquals(true, web.getSettings().getJavaScriptEnabled());
        assertEquals(((android.widget.TextView) login.findViewById(R.id.tv_agreement)).getText().toString(), page.title);
    }
}
