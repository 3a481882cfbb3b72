// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An effect: a built-in name or a custom renderer, with the parameters set by name and read back.
 * Nothing is rendered.
 */
public class NvsFx extends NvsObject {
    final String builtinName;
    final Object renderer;
    long inPoint;
    long outPoint;
    private final Map<String, Object> params = new HashMap<>();
    private final Map<String, TreeMap<Long, Double>> keyframes = new HashMap<>();

    NvsFx(String builtinName, Object renderer) {
        this.builtinName = builtinName;
        this.renderer = renderer;
    }

    public void setFloatVal(String name, double value) {
        params.put(name, value);
    }

    /** The plain value, else the value of the first keyframe, else 0. */
    public float getFloatVal(String name) {
        Object value = params.get(name);
        if (value instanceof Double) {
            return ((Double) value).floatValue();
        }
        TreeMap<Long, Double> frames = keyframes.get(name);
        return frames == null || frames.isEmpty() ? 0f : frames.firstEntry().getValue().floatValue();
    }

    public void setFloatValAtTime(String name, double value, long time) {
        keyframes.computeIfAbsent(name, k -> new TreeMap<>()).put(time, value);
    }

    public void removeAllKeyframe(String name) {
        keyframes.remove(name);
    }

    public void setBooleanVal(String name, boolean value) {
        params.put(name, value);
    }

    public void setStringVal(String name, String value) {
        params.put(name, value);
    }

    public void setMenuVal(String name, String value) {
        params.put(name, value);
    }

    public void setColorVal(String name, NvsColor value) {
        params.put(name, value);
    }

    public void setArbDataVal(String name, NvsMaskRegionInfo value) {
        params.put(name, value);
    }
}
