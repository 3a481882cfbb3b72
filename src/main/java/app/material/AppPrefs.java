/*
 * Keeps one process-wide wrapper over a private preferences file named after the app package, with
 * integer reads and writes. The first context passed to getInstance opens the file, and later
 * contexts are not used.
 */
package app.material;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class AppPrefs {

    private static SharedPreferences preferences;
    private static AppPrefs instance;

    private AppPrefs(@NonNull Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(context.getPackageName() + "_preferences", 0);
    }

    public static AppPrefs getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    public int getInt(final String name, final int value) {
        return preferences.getInt(name, value);
    }

    public void putInt(final String name, final int value) {
        // apply() writes to disk in the background, but getInt sees the new value at once.
        preferences.edit().putInt(name, value).apply();
    }
}
