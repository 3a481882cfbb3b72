package audiojobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Test support for the audio and format jobs: backend, screens opened by route, waiting, media. */
public final class Screens {
    private Screens() {
    }

    public static BackendServer startBackend() throws Exception {
        BackendServer backend = new BackendServer();
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + backend.start(0) + "/");
        return backend;
    }

    /** The intent of the screen the program started last; null when none was started. */
    public static Intent started() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The screen the program started last, created and shown; null when none was started. */
    public static Activity next() {
        return launch(started());
    }

    public static Activity launch(Intent intent) {
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a route the way the hub does (ARouter, no extras) and returns the started screen. */
    public static Activity open(String route) {
        ARouter.getInstance().build(route).navigation();
        return next();
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Makes a tiny media file with Debian's ffmpeg (lavfi sources). */
    public static File ffmpeg(File out, String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = "ffmpeg";
        cmd[1] = "-y";
        cmd[2] = "-loglevel";
        cmd[3] = "error";
        System.arraycopy(args, 0, cmd, 4, args.length);
        cmd[cmd.length - 1] = out.getAbsolutePath();
        out.getParentFile().mkdirs();
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new AssertionError("ffmpeg failed for " + out);
        }
        return out;
    }
}
