package com.aldatro.video.utils;

import android.content.Context;

/**
 * Screen width and the timeline's time/pixel scale, as in ScreenUtils2.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return ScreenUtils2.getScreenWidth(context);
    }

    public static int scaleToInt(long durationUs, Context context) {
        return ScreenUtils2.scaleToInt(durationUs, context);
    }

    public static long unscaleToLong(float pixels, Context context) {
        return ScreenUtils2.unscaleToLong(pixels, context);
    }
}
