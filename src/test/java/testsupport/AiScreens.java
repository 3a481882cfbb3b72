package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import config.ConfigStore;
import util.UserSession;

/** Shared steps of the AI-feature tests: backend stand-in, user state, screens, picker results. */
public final class AiScreens {
    private BackendServer backend;

    /** Starts the backend stand-in and sets a signed-out or signed-in, unpaid user. */
    public AiScreens start(boolean signedIn) throws IOException {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setUserId(signedIn ? "user-1" : "");
        UserSession.getInstance().setVip(false);
        UserSession.getInstance().setDoMagic(false);
        ConfigStore.getInstance().putBoolean("has_login_to_new_page3", false);
        ShadowLog.clear();
        // The tap filter keeps its last tap across tests while each test's clock starts afresh:
        // a tap on another id makes the next tap a first one.
        util.ClickDebounceUtil.isFastClick(-1, 0);
        return this;
    }

    public void stop() {
        backend.stop();
        ARouter.getInstance().destroy();
    }

    public static String nextScreen() {
        Intent next = ToolsHomeDriver.nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Start → main screen → AI tab; returns its feature list once the backend's items are in. */
    public static RecyclerView openAiTab() throws InterruptedException {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.click(main.findViewById(R.id.tab_ai));
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.rv_ailist);
        ToolsHomeDriver.waitFor("the AI items", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20);
        return list;
    }

    /** Taps the AI tab's feature whose title is shown as given, swiping the list up until it shows. */
    public static void tapFeature(RecyclerView list, String title) {
        for (;;) {
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.TextView label = list.getChildAt(i).findViewById(R.id.tv_title);
                if (label != null && title.contentEquals(label.getText()) && label.getGlobalVisibleRect(new android.graphics.Rect())) {
                    android.view.View item = list.getChildAt(i);
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                    ToolsHomeDriver.click(item);
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
            if (!list.canScrollVertically(1)) throw new AssertionError("the AI tab lists no " + title);
            list.scrollBy(0, list.getHeight() / 2);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Taps the AI tab's feature, checks the screen it opens, waits for that screen's first items from the backend
     * (categories, then the first category's items), opens the first item's preview and returns its start button.
     */
    public static View previewStart(String feature, Class<? extends FragmentActivity> screenType) throws InterruptedException {
        tapFeature(openAiTab(), feature);
        FragmentActivity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        assertEquals(screenType, screen.getClass());
        ToolsHomeDriver.waitFor("the first items", () -> {
            RecyclerView items = screen.findViewById(R.id.rv_sames);
            return items != null && items.getAdapter() != null && items.getAdapter().getItemCount() > 0;
        }, 20);
        RecyclerView list = screen.findViewById(R.id.rv_sames);
        assertFalse("刷新 above a list with rows", screen.findViewById(R.id.btn_refresh).isShown());
        ToolsHomeDriver.click(list.getChildAt(0));
        ShadowLooper.idleMainLooper();
        DialogFragment preview = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SamePreviewDialog");
        return preview.getView().findViewById(R.id.btn_download);
    }

    /** A small PNG photo made for the test. */
    public static File photo(String name) throws Exception {
        return ToolsHomeDriver.ffmpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), "-f", "lavfi", "-i",
                "color=c=0x285AA0:size=120x90,format=rgb24", "-frames:v", "1");
    }

    /** English words spoken by Debian's espeak-ng into a WAV file (speech input for recognition). */
    public static File speech(File out, String words) throws Exception {
        Process p = new ProcessBuilder("espeak-ng", "-s", "130", "-w", out.getPath(), words).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertTrue("espeak-ng spoke into " + out, p.waitFor() == 0 && out.length() > 0);
        return out;
    }

    /** Picks the file on the picker screen the app opened, as a user does ({@link ToolsHomeDriver#pick}). */
    public static void pick(File file) {
        ToolsHomeDriver.pick(file);
    }

    /** True once the app logged a line holding the text (e.g. the backend's answer). */
    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }
}
