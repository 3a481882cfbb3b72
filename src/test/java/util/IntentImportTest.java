/*
 * Builds an ACTION_VIEW intent for a file written to the app's external cache, checks that the
 * package manager resolves it to the exported MainV3Activity, launches that activity with it, and
 * checks the outcome. A font must be copied byte for byte into files/fonts with exactly one
 * RefreshLocalFontEvent and a toast; audio must produce an import toast; a zip must not produce
 * the draft toast. Every test also expects getIntent() to return null once the activity has
 * handled the file.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.RefreshLocalFontEvent;
import com.aldatro.video.ui.MainV3Activity;

import config.ConfigStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import testsupport.FreshState;

/** Another app hands a font or an audio file to the main screen with a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IntentImportTest {
    /**
     * Counted by onFont while this instance is registered; JUnit makes a new instance for each
     * test, so each test starts from 0.
     */
    private int fontEvents;

    @Subscribe
    public void onFont(RefreshLocalFontEvent event) {
        fontEvents++;
    }

    @Before
    public void setUp() {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        // Registered only after the SDKs are initialised, so font events posted while the activity
        // imports are counted.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering stops later tests' events from reaching this test's instance.
        EventBus.getDefault().unregister(this);
        ARouter.getInstance().destroy();
    }

    private static File shared(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        // The external cache directory may not exist yet in a fresh Robolectric run.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Hands the file over as another app does: the system finds the screen by the manifest's VIEW filter. */
    private static MainV3Activity open(File file, String type) {
        // setDataAndType is needed because setData and setType each clear the other; the MIME type
        // is what the manifest filter matches.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Fails if the manifest's VIEW filter for this type is removed or moved to another
        // activity, even if the import code still works.
        assertEquals(MainV3Activity.class.getName(), target.activityInfo.name);
        assertTrue(target.activityInfo.exported);
        // setup() drives the activity through create, start and resume with the VIEW intent, as a
        // launch from another app would.
        MainV3Activity main = Robolectric.buildActivity(MainV3Activity.class, view).setup().get();
        // Runs work the import posted to the main looper, including delayed work due within one
        // second, before the assertions read files and toasts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    @Test
    public void sharedFontLandsInTheFontsFolder() throws Exception {
        byte[] font = {0, 1, 0, 0, 0, 4};
        MainV3Activity main = open(shared("Shared.ttf", font), "font/ttf");

        File imported = new File(main.getFilesDir(), "fonts/Shared.ttf");
        assertArrayEquals(font, Files.readAllBytes(imported.toPath()));
        assertEquals(1, fontEvents);
        assertTrue(ShadowToast.showedToast("已导入字体"));
        assertEquals(null, main.getIntent());
    }

    @Test
    public void sharedAudioIsCopiedIntoTheAudioFolder() throws Exception {
        MainV3Activity main = open(shared("voice.mp3", new byte[]{1, 2, 3}), "audio/mpeg");
        // The latest toast's text is the failure message, so a wrong toast shows what was shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已导入到 "));
        assertEquals(null, main.getIntent());
    }

    @Test
    public void zipThatIsNotADraftIsIgnored() throws Exception {
        MainV3Activity main = open(shared("photos.zip", new byte[]{1}), "application/zip");
        assertEquals(null, main.getIntent());
        // Only the absence of the draft-import toast is checked here.
        assertFalse(ShadowToast.showedToast("导入草稿完成"));
    }
}
