/*
 * Wraps a Bundle so that read errors are logged and replaced by a fallback value instead of
 * propagating. A null bundle is swapped for an empty one, so later calls never dereference null.
 */
package app.safe;

import android.os.Bundle;

import log.Logger;

/**
 * bundle包装类，保证bundle的数据读取正常
 */
public class SafeBundle {
    private final Bundle bundle;

    public SafeBundle(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        this.bundle = bundle;
    }

    public String getString(String key) {
        // If reading throws, the caller gets an empty string. A key that is simply absent returns
        // whatever Bundle.getString gives, which is null.
        String res = "";
        try {
            res = bundle.getString(key);
        } catch (Exception e) {
            Logger.error("SafeBundle", "getString exception: " + e.getMessage());
        }
        return res;
    }

    public int getIntOrDefault(String key, int defaultValue) {
        int res = 0;
        try {
            res = bundle.getInt(key, defaultValue);
        } catch (Exception e) {
            Logger.error("SafeBundle", "getInt exception: " + e.getMessage());
            // On an exception the caller's default is returned, not the initial 0.
            res = defaultValue;
        }
        return res;
    }

    public int getInt(String key) {
        // A missing or unreadable key yields 0.
        return getIntOrDefault(key, 0);
    }

    @Override
    public String toString() {
        return bundle.toString();
    }
}
