/*
 * Launches the app from its launcher intent through SplashActivity into MainV3Activity under
 * Robolectric, against a local BackendServer whose address is handed over in the app.baseUrl
 * system property. The tests then check the tools grid and top pager, the update dialog and the
 * interstitial. setUp rewrites shared ConfigStore keys before each test, and each test calls
 * startBackend before openMain. tearDown stops the last server, clears the property and destroys
 * ARouter. nextStarted and waitFor advance the paused main looper so that posted work and replies
 * from the server reach the UI.
 */
package com.aldatro.video.ui.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import backend.BackendServer;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.SplashActivity;
import com.aldatro.video.ui.img.SignActivity;
import com.aldatro.video.ui.picselect.tools.CreateSelectActivity;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import config.ConfigStore;

import util.ClickDebounceUtil;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The tools hub of the main screen, reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ToolsHomeFragmentTest {
    /**
     * Set by startBackend and stopped in tearDown, which skips it when null. The version test
     * replaces it midway, so it stops the first server itself.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        // The app's tap debounce is static while the test clock restarts with each test: let the
        // last tap be one on some other control.
        ClickDebounceUtil.isFastClick(Integer.MIN_VALUE);
        // These keys are rewritten before every test because some tests change enableAds and the
        // interstitial writes isChaPinOutOfTime. Tests that need ads on or a missing enableAds
        // change them after this point.
        ConfigStore store = ConfigStore.getInstance();
        store.putBoolean("isAgree", true);
        store.putBoolean("isNoFirstOpen", true);
        store.putBoolean("enableAds", false);
        store.remove("isChaPinOutOfTime");
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
        System.clearProperty("app.baseUrl");
        // Destroying the router after each test lets the next launch set it up again instead of
        // reusing state from the previous activity.
        ARouter.getInstance().destroy();
    }

    private void startBackend(File dataDir) throws Exception {
        // With no directory the server uses its default data; otherwise it reads from the given
        // directory, where the version test writes its own catalog.json.
        backend = dataDir == null ? new BackendServer() : new BackendServer(dataDir);
        // The return value of start is used as the port, and the URL ends with a slash.
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + backend.start(0) + "/");
    }

    private static Intent nextStarted() {
        // Running one second of posted main-looper work records a startActivity issued from a
        // callback before it is read. getNextStartedActivity consumes the intent, so successive
        // calls return successive launches or null.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 10 seconds of wall time. Each round sleeps 50 ms so background threads
        // can run, then plays 100 ms of main-looper time so their posted results are delivered. On
        // timeout it simply returns and leaves the caller's assertion to fail.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** From the launcher through the splash screen to the main screen. */
    private MainV3Activity openMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Using the package manager's launch intent starts the splash screen exactly as the home
        // screen would.
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Eight simulated seconds cover the splash screen's delays before it starts the main
        // screen.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        Intent main = nextStarted();
        assertEquals(MainV3Activity.class.getName(), main.getComponent().getClassName());
        // Clears dialogs recorded during the splash screen, so a later getLatestDialog only sees
        // dialogs raised by the main screen. The interstitial test relies on this, and so does its
        // null check on the second launch.
        ShadowDialog.reset();
        // visible() attaches the window so the pagers and grids lay out their children before the
        // tests inspect them.
        MainV3Activity activity = Robolectric.buildActivity(MainV3Activity.class, main).setup().visible().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * Checks only the grid's attached children by their tv_title text. When no cell on the page
     * matches it returns null, and the caller's touch then fails.
     */
    private static View toolNamed(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.contentEquals(((TextView) cell.findViewById(R.id.tv_title)).getText())) {
                return cell;
            }
        }
        return null;
    }

    @Test
    public void toolGridAndTopPagerOpenTheirScreens() throws Exception {
        startBackend(null);
        MainV3Activity main = openMain();

        ViewPager grid = main.findViewById(R.id.rv_grid);
        // rv_grid is a ViewPager whose first child is a GridView page; that page is expected to
        // hold exactly six tools.
        GridView page = (GridView) grid.getChildAt(0);
        assertEquals(6, page.getChildCount());
        ToolsHomeDriver.touch(toolNamed(page, "电子签名"));
        Intent sign = nextStarted();
        assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());

        ViewPager top = main.findViewById(R.id.rv_grid_top);
        // The first child of the top pager is expected to start CreateSelectActivity.
        ToolsHomeDriver.click(top.getChildAt(0));
        assertEquals(CreateSelectActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The update dialog shows only when the backend knows a newer version than the app's. */
    @Test
    public void updateDialogOnlyForANewerVersion() throws Exception {
        startBackend(null);
        // With enableAds removed, its reappearance in the store shows that the default server's
        // reply was handled. Only after that does the missing update fragment prove that no dialog
        // was requested.
        ConfigStore.getInstance().remove("enableAds");
        MainV3Activity current = openMain();
        waitFor(() -> ConfigStore.getInstance().getString("enableAds") != null);
        assertNotNull(ConfigStore.getInstance().getString("enableAds"));
        assertNull(current.getSupportFragmentManager().findFragmentByTag("update"));
        backend.stop();

        // A copy of the default catalog, with latestVersionCode under app/checkVersion set to 2,
        // is written to a fresh temp directory that the second server reads. The test treats that
        // value as newer than the app's.
        File data = Files.createTempDirectory("backend-data").toFile();
        JsonObject catalog = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/backend/data/catalog.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        catalog.getAsJsonObject("app/checkVersion").addProperty("latestVersionCode", 2);
        Files.write(new File(data, "catalog.json").toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        startBackend(data);
        MainV3Activity old = openMain();
        waitFor(() -> old.getSupportFragmentManager().findFragmentByTag("update") != null);
        DialogFragment update = (DialogFragment) old.getSupportFragmentManager().findFragmentByTag("update");
        assertNotNull(update);
        // The dialog fragment is added before its dialog is shown, so the looper must run before
        // isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(update.getDialog().isShowing());
    }

    /** With ads on (server flag) the interstitial shows once, then not again within its interval. */
    @Test
    public void interstitialShowsWhenAdsAreOnAndItsTimeIsUp() throws Exception {
        startBackend(null);
        ConfigStore.getInstance().putBoolean("enableAds", true);
        // The current time is stored under isSplashOutOfTime before the launch.
        ConfigStore.getInstance().putLong("isSplashOutOfTime", System.currentTimeMillis());
        openMain();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotNull(ad);
        assertTrue(ad.isShowing());
        // The interstitial stores its display time as a string of epoch milliseconds, and it must
        // fall within the last minute.
        long shownAt = Long.parseLong(ConfigStore.getInstance().getString("isChaPinOutOfTime"));
        assertTrue(System.currentTimeMillis() - shownAt < 60_000);

        // isChaPinOutOfTime is still the time just written, because setUp runs only once per test.
        // The second launch therefore finds the interval not yet passed, and no dialog is recorded
        // after openMain's reset.
        ConfigStore.getInstance().putBoolean("enableAds", true);
        openMain();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
