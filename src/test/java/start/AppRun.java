package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs the app the way a user opens it: the Application from the manifest, the manifest's launcher
 * activity, the main looper idled (the clock advanced through splash delays), every started activity
 * followed, and a PNG of each screen and dialog written to target/screens. The backend stand-in
 * runs on loopback meanwhile, and the app's base URL points at it.
 * Not a test (surefire skips the name): {@link StartApp} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    private final File dir = new File(System.getProperty("screens.dir", "target/screens"));
    private int shot;
    private final java.util.Set<Dialog> seen = new java.util.HashSet<>();

    @Test
    public void run() throws Exception {
        dir.mkdirs();
        BackendServer backend = new BackendServer();
        // On the README's default port, where the app's links (agreement, privacy...) point.
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + backend.start(8080) + "/");
        try {
            follow();
        } finally {
            backend.stop();
        }
    }

    private void follow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (int i = 0; intent != null && i < 10; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            for (int second = 0; second < 5; second++) {
                settle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && seen.add(dialog)) {
                    save(activity.getWindow().getDecorView(), type.getSimpleName());
                    save(dialog.getWindow().getDecorView(), type.getSimpleName() + "-dialog");
                    agree(dialog.getWindow().getDecorView());
                }
            }
            save(activity.getWindow().getDecorView(), type.getSimpleName());
            visitTabs(activity.getWindow().getDecorView(), type.getSimpleName());
            intent = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        }
    }

    /** Lets a second pass, on the clock and for real: answers from the backend arrive on other threads. */
    private static void settle() throws InterruptedException {
        for (int step = 0; step < 10; step++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Taps each tab of a bottom navigation bar in turn, as a user does, and saves what it shows. */
    private void visitTabs(View root, String name) throws Exception {
        BottomNavigationView tabs = find(root, BottomNavigationView.class);
        if (tabs == null) return;
        for (int i = 0; i < tabs.getMenu().size(); i++) {
            MenuItem item = tabs.getMenu().getItem(i);
            ToolsHomeDriver.click(tabs.findViewById(item.getItemId()));
            settle();
            save(root, name + "-tab" + i + "-" + root.getResources().getResourceEntryName(item.getItemId()));
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the dialog's agree button, as a user does on first launch. */
    private static boolean agree(View view) {
        if (view.getId() != View.NO_ID && view.isClickable()) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (name.matches("(.*_)?agree")) {
                ToolsHomeDriver.click(view);
                return true;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (agree(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    private void save(View view, String name) throws Exception {
        int width = 1080, height = 2340;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " -> " + file.getAbsolutePath());
    }
}
