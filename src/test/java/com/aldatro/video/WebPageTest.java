/*
 * Robolectric test that goes from the main screen's mine tab, through the login button, to
 * UserAgreementActivity. It taps the agreement link there and builds the WebActivity from the
 * intent that link started. The page must load the agreement_url string with JavaScript on and
 * take the link's text as its title. A real HTTP request to the local BackendServer on the same
 * path must then answer 200 with the agreement page's title.
 */
package com.aldatro.video;

import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.click;
import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.other.UserAgreementActivity;
import com.douchuangzuo.ttcreate.R;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import testsupport.FreshState;
import util.UserSession;

/** The login page's agreement link opens the web page with the agreement's address and title; the backend serves that page. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WebPageTest {
    private BackendServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
        // start returns the port the server listens on; it is kept for the direct request at the
        // end.
        port = server.start(0);
        FreshState.clicksOn();
        FreshState.unpaid();
        ConfigStore.getInstance().putBoolean("has_login_to_new_page3", false);
        // Starts signed out, which the login tap below relies on.
        UserSession.getInstance().logout();
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
        server.stop();
    }

    @Test
    public void agreementLinkLoadsThePageWithJavaScript() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        click(main.findViewById(R.id.tab_mine));
        click(main.findViewById(R.id.tv_login));
        // nextStarted takes the intent that the login tap started, so the agreement screen is
        // built with the same extras the app passed.
        UserAgreementActivity login = Robolectric.buildActivity(UserAgreementActivity.class, nextStarted()).setup().get();
        click(login.findViewById(R.id.tv_agreement));
        Intent intent = nextStarted();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ToolsHomeDriver.assertLabelsRead(page.getWindow().getDecorView());

        WebView web = page.findViewById(R.id.mWebView);
        // Robolectric's shadow records the URL given to the WebView rather than fetching it.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(login.getString(R.string.agreement_url), url);
        assertEquals(true, web.getSettings().getJavaScriptEnabled());
        assertEquals(((android.widget.TextView) login.findViewById(R.id.tv_agreement)).getText().toString(), page.title);

        // The page the link names answers from the backend (here on another port than the link's 8080).
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + Uri.parse(url).getPath()).openConnection();
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>用户协议</title>"));
        }
    }
}
