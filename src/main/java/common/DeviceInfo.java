package common;

import android.text.TextUtils;

import java.util.UUID;

import config.ConfigStore;

/**
 * An id for this installation, made once and kept in the settings; handed to the ad SDK in place
 * of device identifiers the app does not read.
 */
public class DeviceInfo {
    private static final String KEY = "device_id";

    public static synchronized String getDeviceId() {
        String id = ConfigStore.getInstance().getString(KEY);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            ConfigStore.getInstance().putString(KEY, id);
        }
        return id;
    }
}
