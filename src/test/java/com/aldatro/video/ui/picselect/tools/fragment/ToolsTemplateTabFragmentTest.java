/*
 * Starts a local backend for each test. Afterwards it stops the backend, clears the app.baseUrl
 * property and destroys ARouter. The test opens the create screen with the active network marked
 * offline and expects the retry button to be visible. It then marks the network online, taps
 * retry, and polls until the button hides. Finally it expects one tab for each of the backend's
 * two categories.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import static org.junit.Assert.assertEquals;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;


import backend.BackendServer;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.picselect.tools.CreateSelectActivity;
import com.douchuangzuo.ttcreate.R;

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

/** The template tab of the create screen (where a meme from a template starts) without a network, then retried with one. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ToolsTemplateTabFragmentTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Clears app.baseUrl so that no later test reads this test's value.
        System.clearProperty("app.baseUrl");
        ARouter.getInstance().destroy();
    }

    /**
     * Sets the connected flag on the shadowed active NetworkInfo; later connectivity checks by the
     * app see the new state.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(online);
    }

    @Test
    public void offlineShowsRetryThatLoadsTheCategoriesOnceOnline() throws Exception {
        setOnline(false);
        ToolsHomeDriver.click(ToolsHomeDriver.openMain().<ViewGroup>findViewById(R.id.rv_grid_top).getChildAt(0));
        Intent intent = ToolsHomeDriver.nextStarted();
        CreateSelectActivity create = Robolectric.buildActivity(CreateSelectActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View retry = create.findViewById(R.id.btn_refresh);
        assertEquals(View.VISIBLE, retry.getVisibility());
        ToolsHomeDriver.assertLabelsRead(create.getWindow().getDecorView());

        setOnline(true);
        ToolsHomeDriver.click(retry);
        // Polls for up to 10 s of wall time, sleeping 50 ms and running 100 ms of looper time each
        // round, until retry hides. The assertion after the loop reports a timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (retry.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.GONE, retry.getVisibility());
        // One tab a category of the backend (two).
        ViewGroup tabs = create.findViewById(R.id.viewpagertab);
        // The tab strip's first child holds the tab views; a count of two matches the backend's
        // two categories.
        assertEquals(2, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
    }
}
