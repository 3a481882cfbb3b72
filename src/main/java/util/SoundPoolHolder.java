/*
 * Holds a static SoundPool; release frees it and clears the field, and does nothing when none is
 * held.
 */
package util;

import android.media.SoundPool;

public class SoundPoolHolder {
    private static SoundPool soundPool = null;

    public static void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
