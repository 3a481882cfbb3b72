/*
 * Each reader below first treats a missing key or a JSON null as absent and returns the default,
 * then asks Gson for the wanted type inside a try, so a conversion that throws also yields the
 * default. The writers turn a null model into an empty array, which Point(JsonArray) and parse
 * read back as the origin and 0x0. A Rect is written in its own toJson form.
 */
package com.aldatro.video.ui.template.model;

import android.util.Range;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * Lenient readers for the composition JSON: a missing, null or unreadable value gives the default,
 * and the array writers used by the models' toJson.
 */
public class ModelUtils {

    /**
     * Covers both a key missing from an object, where JsonObject.get returns Java null, and an
     * explicit JSON null literal.
     */
    private static boolean absent(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public static String getString(JsonElement element, String defaultValue) {
        if (absent(element)) return defaultValue;
        try {
            // A primitive gives its text, so the number 3 reads as "3"; an object or array gives
            // its JSON text rather than the default.
            if (element.isJsonPrimitive()) return element.getAsString();
            return element.toString();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean getBool(JsonElement element, boolean defaultValue) {
        if (absent(element)) return defaultValue;
        try {
            // A number counts as true when its int value is non-zero, so 2 gives true and 0.5, cut
            // to 0, gives false; a string goes to getAsBoolean, where any text but "true" reads as
            // false, not as the default.
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                return element.getAsInt() != 0;
            }
            return element.getAsBoolean();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getInt(JsonElement element, int defaultValue) {
        if (absent(element)) return defaultValue;
        try {
            // Reading through double truncates toward zero: 12.7 and "12.7" give 12 and -1.9 gives
            // -1. Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
            return (int) element.getAsDouble();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long getLong(JsonElement element, long defaultValue) {
        if (absent(element)) return defaultValue;
        try {
            // getAsLong is tried first because a large integer would lose precision through a
            // double; a string such as "2.5" fails it and falls to the double path, giving 2.
            return element.getAsLong();
        } catch (Exception e) {
            try {
                return (long) element.getAsDouble();
            } catch (Exception e2) {
                return defaultValue;
            }
        }
    }

    public static float getFloat(JsonElement element, float defaultValue) {
        if (absent(element)) return defaultValue;
        try {
            return element.getAsFloat();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double getDouble(JsonElement element, double defaultValue) {
        if (absent(element)) return defaultValue;
        try {
            return element.getAsDouble();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The element as an array; anything else gives an empty array.
     */
    public static JsonArray getJsonArray(JsonElement element) {
        // A fresh empty array lets callers loop without null checks; anything added to it is not
        // stored back in the source JSON.
        if (absent(element) || !element.isJsonArray()) return new JsonArray();
        return element.getAsJsonArray();
    }

    /**
     * Reads [width, height] into a size; fewer items give 0x0.
     */
    public static android.util.Size parse(JsonArray array) {
        if (array == null || array.size() < 2) {
            return new android.util.Size(0, 0);
        }
        // Items are rounded, so [1919.6, 1080.4] gives 1920x1080; a non-numeric item throws here,
        // since no try surrounds this read.
        return new android.util.Size((int) Math.round(array.get(0).getAsDouble()), (int) Math.round(array.get(1).getAsDouble()));
    }

    /**
     * Reads a rectangle (see Rect(JsonElement)); a null or empty array gives defaultValue.
     */
    public static Rect parseR(JsonArray array, Rect defaultValue) {
        if (array == null || array.size() == 0) {
            return defaultValue;
        }
        return new Rect(array);
    }

    /**
     * No CDN host is configured for this build, so a resource URL is used as given; null gives "".
     */
    public static String replaceWithCDN(String url) {
        return url == null ? "" : url;
    }

    public static JsonElement toJsonArray(Point point) {
        JsonArray array = new JsonArray();
        // A null point writes [], which Point(JsonArray) reads back as (0, 0).
        if (point != null) {
            array.add(point.x);
            array.add(point.y);
        }
        return array;
    }

    public static JsonElement toJsonArray(Size size) {
        JsonArray array = new JsonArray();
        if (size != null) {
            array.add(size.w);
            array.add(size.h);
        }
        return array;
    }

    public static JsonElement toJsonArray(android.util.Size size) {
        JsonArray array = new JsonArray();
        if (size != null) {
            array.add(size.getWidth());
            array.add(size.getHeight());
        }
        return array;
    }

    public static JsonElement toJsonArray(Range<Integer> range) {
        JsonArray array = new JsonArray();
        if (range != null) {
            array.add(range.getLower());
            array.add(range.getUpper());
        }
        return array;
    }

    public static JsonElement toJsonArray(Rect rect) {
        // The array layout comes from Rect.toJson, so it matches what Rect(JsonArray) reads in
        // parseR.
        return rect == null ? new JsonArray() : rect.toJson();
    }
}
