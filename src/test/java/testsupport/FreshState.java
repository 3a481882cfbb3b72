package testsupport;

import java.lang.reflect.Field;

import config.ConfigStore;
import util.UserSession;

/** State that outlives a test inside one JVM, put back the way a fresh start of the app has it. */
public final class FreshState {
    private FreshState() {
    }

    /**
     * ButterKnife takes clicks again only once a message it posts has run; a test that ended before
     * the main looper ran it leaves every later ButterKnife click ignored.
     */
    public static void clicksOn() {
        try {
            Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Unpaid: the stored flag that UserSession reads back at every start, and the one in memory. */
    public static void unpaid() {
        ConfigStore.getInstance().putBoolean("isVV", false);
        UserSession.getInstance().setVipLocal(false);
    }
}
