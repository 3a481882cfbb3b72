/*
 * Decides whether an Intent should be treated as unreadable. The result starts as true, so a null
 * intent counts as a bomb. A SafeIntent answers for itself. Any other intent is probed by reading
 * an extra, and only a read without error clears the flag.
 */
package app.safe;

import android.content.Intent;

import com.huawei.secure.android.common.intent.SafeIntent;

import log.Logger;

/**
 * 防止Intent爆炸.
 */
public class IntentUtils {
    public static boolean hasIntentBomb(Intent intent) {
        boolean res = true;
        if (intent == null) {
            Logger.warn("IntentUtils", "intent is null");
        } else if (intent instanceof SafeIntent) {
            Logger.info("IntentUtils", "safe intent");
            res = ((SafeIntent) intent).hasIntentBomb();
        } else {
            // not safe intent.
            try {
                // The key only forces the extras to be read. Any Throwable thrown here leaves res
                // true.
                intent.getStringExtra("ANYTHING");
                res = false;
            } catch (Throwable e) {
                // reading an extra failed, so the intent counts as a bomb
            }
        }

        if (res) {
            Logger.warn("IntentUtils", "hasIntentBomb");
        }
        return res;
    }
}
