/*
 * Opens the recommended-app page through its ARouter route and checks what its button does when
 * the app is missing, when it is installed with a launcher activity, and when its apk is already
 * downloaded. Robolectric's shadow package manager supplies the installed apps. Each navigation
 * becomes a live activity by taking the started intent and building it. The SDKs are started
 * before each test and ARouter is destroyed after it.
 */
package com.aldatro.video.ui.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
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
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.file.FileUtil;
import testsupport.FreshState;

/** With no caller in the app, opened by its route: the recommended app is opened when installed. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecommendedAppTest {
    /**
     * The package the page looks for; the first test installs it in the shadow package manager
     * partway through.
     */
    private static final String PACKAGE = "com.threewitkey.bbhh";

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

    /**
     * navigation only records a start request. Idling one second lets it post, and the recorded
     * intent is then built into a live activity. Each call therefore gives a fresh page, so the
     * second call in the first test sees the package installed after the first call.
     */
    private static ExtensionActivity open() {
        ARouter.getInstance().build("/ui/other/ExtensionActivity").navigation();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ExtensionActivity.class, intent).setup().get();
    }

    @Test
    public void installedAppIsLaunchedAndAMissingOneOffered() {
        // The package is not installed yet, so the button offers installation.
        assertEquals("安装体验", ((Button) open().findViewById(R.id.btn_download)).getText().toString());

        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // installPackage alone gives no launch intent; the package also needs an activity with a
        // MAIN and LAUNCHER filter, which the following lines add.
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        ExtensionActivity page = open();
        ToolsHomeDriver.assertLabelsRead(page.getWindow().getDecorView());
        // 返回 reads on the purple bar.
        assertTrue(ColorUtils.calculateContrast(((TextView) page.findViewById(R.id.tv_left)).getCurrentTextColor(), ((ColorDrawable) page.findViewById(R.id.appbar_layout).getBackground()).getColor()) >= 4.5);
        Button button = page.findViewById(R.id.btn_download);
        assertEquals("打开应用", button.getText().toString());
        ToolsHomeDriver.click(button);
        // The click starts the package's own activity directly, with no chooser in between.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PACKAGE, started.getComponent().getPackageName());
    }

    @Test
    public void aDownloadedApkIsHandedToTheInstaller() throws Exception {
        ExtensionActivity page = open();
        // The apk downloaded earlier, where the download puts it.
        String url = "https://downloads.example/apks/app-1.0.apk";
        // The file name comes from FileUtil.getFileKey applied to the url, inside the apks folder.
        // The file must sit at exactly that path for the page to treat it as already downloaded.
        File apk = new File(FileUtil.getApksDir(), FileUtil.getFileKey(url));
        apk.getParentFile().mkdirs();
        // Two bytes are enough, since the test only checks that the installer intent points at
        // this file, not that it is a valid package.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});

        ToolsHomeDriver.click(page.findViewById(R.id.btn_download));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk goes out as a content uri of the app's file provider; reading it back must give
        // the same two bytes.
        assertEquals("com.douchuangzuo.ttcreate.fileProvider", install.getData().getAuthority());
        try (InputStream in = page.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(new byte[]{'P', 'K'}, in.readAllBytes());
        }
    }
}
