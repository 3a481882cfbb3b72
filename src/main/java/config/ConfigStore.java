package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldatro.video.base.JFTBaseApplication;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;

/**
 * The app's settings and small caches, kept in one SharedPreferences file so that they outlive the
 * process. Every value is stored as text: numbers and booleans as their string form, objects as
 * gson JSON, so a key may be written with put(...) and read back with any typed getter. A missing
 * key reads as false, 0, null.
 */
public class ConfigStore {
    private static final String FILE_NAME = "config_store";
    private static ConfigStore instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public ConfigStore() {
        preferences = JFTBaseApplication.instance.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public int getInt(String key) {
        return (int) parseLong(getString(key));
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    private static long parseLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    /** Strings, numbers and booleans are kept as text, anything else as JSON. */
    public void put(String key, Object value) {
        if (value == null) {
            remove(key);
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            putString(key, String.valueOf(value));
        } else {
            putObject(key, value);
        }
    }


    public <T> T getObject(String key, Class<T> clazz) {
        return getTypedObject(key, clazz);
    }

    /** An object stored without a key is kept under its class name. */
    public <T> T getObject(Class<T> clazz) {
        return getObject(clazz.getName(), clazz);
    }

    public <T> T getTypedObject(String key, Type type) {
        String json = getString(key);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void putObject(String key, Object value) {
        putString(key, value == null ? null : gson.toJson(value));
    }

    public void putObject(Object value) {
        putObject(value.getClass().getName(), value);
    }

    /** True when the key holds the path of a file that still exists. */
    public boolean isCached(String key) {
        String path = getString(key);
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
