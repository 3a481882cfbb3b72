package tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live activities, registered by the Application for their lifecycle, and the one
 * in front: the last resumed, or the last one the user tapped a control in.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /** Marks the activity as the one in front. */
    public static void track(Activity activity) {
        INSTANCE.currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The newest live activity of the type: the app's own screen while a library's screen (a picker) is in front. */
    public <T extends Activity> T getTopActivity(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i)) && !activities.get(i).isFinishing()) return type.cast(activities.get(i));
        }
        return null;
    }

    public void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
