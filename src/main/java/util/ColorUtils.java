package util;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Locale;

import log.Logger;

/**
 * Colour ints to and from "#AARRGGBB" / "#RRGGBB" text and components.
 */
public class ColorUtils {
    private static final String TAG = "ColorUtils";

    /** Parses "#RRGGBB" or "#AARRGGBB"; empty or malformed text gives transparent. */
    public static int parseColor(String text) {
        if (TextUtils.isEmpty(text)) {
            return Color.TRANSPARENT;
        }
        try {
            return Color.parseColor(text.startsWith("#") ? text : "#" + text);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "bad colour " + text);
            return Color.TRANSPARENT;
        }
    }

    public static String argbToHex(int alpha, int red, int green, int blue) {
        return String.format(Locale.ROOT, "#%02X%02X%02X%02X", clamp(alpha), clamp(red), clamp(green), clamp(blue));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** "#RRGGBB" of the colour, without its alpha. */
    public static String toHexColor(int color) {
        return String.format(Locale.ROOT, "#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));
    }



    /** {red, green, blue}, each 0..255. */
    public static int[] toRgb(int color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    /** {red, green, blue}, each 0..1, as a shader's vec3 takes it. */
    public static float[] convert(int color) {
        return new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f};
    }
}
