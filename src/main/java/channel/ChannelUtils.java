/*
 * Reads the channel from the app's package meta-data on the first call and keeps it in a static
 * field for later calls.
 */
package channel;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.aldatro.video.base.JFTBaseApplication;

/**
 * The distribution channel, from the manifest's UMENG_CHANNEL meta-data ("" when none).
 */
public class ChannelUtils {
    /**
     * Null until the first read. After that it holds the value, possibly empty, so a missing entry
     * is not looked up again.
     */
    private static String channel;

    public static String getChannel() {
        if (channel == null) {
            String value = "";
            try {
                ApplicationInfo info = JFTBaseApplication.instance.getPackageManager().getApplicationInfo(
                        JFTBaseApplication.instance.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                    // String.valueOf also turns a numeric meta-data value into text.
                    value = String.valueOf(info.metaData.get("UMENG_CHANNEL"));
                }
            } catch (Exception ignored) {
                // no meta-data: no channel
            }
            channel = value;
        }
        return channel;
    }
}
