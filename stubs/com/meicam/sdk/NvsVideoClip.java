// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/** A clip of a video track with its effects (kept, not rendered) and the transition after it. */
public class NvsVideoClip extends NvsClip {
    final List<NvsVideoFx> fxs = new ArrayList<>();
    final List<NvsVideoFx> rawFxs = new ArrayList<>();
    NvsVideoFx propertyFx;
    NvsVideoTransition transition;
    int wrapMode;
    boolean imageMotionAnimation = true;
    boolean freezeFrame;
    long freezeFramePosition;
    int blendingMode;

    private NvsVideoFx add(List<NvsVideoFx> list, int index, NvsVideoFx fx) {
        fx.clip = this;
        fx.inPoint = 0;
        fx.outPoint = getOutPoint() - getInPoint();
        list.add(Math.max(0, Math.min(index, list.size())), fx);
        return fx;
    }

    public NvsVideoFx appendBuiltinFx(String name) {
        return add(fxs, fxs.size(), new NvsVideoFx(name, null));
    }

    public NvsVideoFx appendRawBuiltinFx(String name) {
        return add(rawFxs, rawFxs.size(), new NvsVideoFx(name, null));
    }

    public NvsVideoFx appendCustomFx(NvsCustomVideoFx.Renderer renderer) {
        return add(fxs, fxs.size(), new NvsVideoFx(null, renderer));
    }

    /** A custom effect on part of the clip: start is relative to the clip's in-point. */
    public NvsVideoFx appendCustomFx(NvsCustomVideoFx.Renderer renderer, long start, long duration) {
        NvsVideoFx fx = appendCustomFx(renderer);
        fx.inPoint = start;
        fx.outPoint = start + duration;
        return fx;
    }

    public NvsVideoFx insertCustomFx(NvsCustomVideoFx.Renderer renderer, int index) {
        return add(fxs, index, new NvsVideoFx(null, renderer));
    }

    public NvsVideoFx appendRawCustomFx(NvsCustomVideoFx.Renderer renderer) {
        return add(rawFxs, rawFxs.size(), new NvsVideoFx(null, renderer));
    }

    public int getFxCount() {
        return fxs.size();
    }

    public NvsVideoFx getFxByIndex(int index) {
        return index >= 0 && index < fxs.size() ? fxs.get(index) : null;
    }

    public boolean removeFx(int index) {
        if (index < 0 || index >= fxs.size()) {
            return false;
        }
        fxs.remove(index).clip = null;
        return true;
    }

    public void removeAllFx() {
        for (NvsVideoFx fx : fxs) {
            fx.clip = null;
        }
        fxs.clear();
    }

    public int getRawFxCount() {
        return rawFxs.size();
    }

    public NvsVideoFx getRawFxByIndex(int index) {
        return index >= 0 && index < rawFxs.size() ? rawFxs.get(index) : null;
    }

    public boolean removeRawFx(int index) {
        if (index < 0 || index >= rawFxs.size()) {
            return false;
        }
        rawFxs.remove(index).clip = null;
        return true;
    }

    public void enablePropertyVideoFx(boolean enable) {
        if (enable && propertyFx == null) {
            propertyFx = new NvsVideoFx("Property", null);
        } else if (!enable) {
            propertyFx = null;
        }
    }

    /** The clip's property effect, null until enablePropertyVideoFx(true). */
    public NvsVideoFx getPropertyVideoFx() {
        return propertyFx;
    }

    public void setClipWrapMode(int mode) {
        wrapMode = mode;
    }

    public void setImageMotionAnimationEnabled(boolean enabled) {
        imageMotionAnimation = enabled;
    }

    public void enableClipFreezeFrame(boolean enable) {
        freezeFrame = enable;
    }

    public void setClipFreezeFrameTrimPosition(long trimPosition) {
        freezeFramePosition = trimPosition;
    }

    public void setBlendingMode(int mode) {
        blendingMode = mode;
    }

    /** Points the clip at another file, keeping its trim. */
    public boolean changeFilePath(String path) {
        if (NvsFFmpeg.probe(path) == null) {
            return false;
        }
        setFile(path);
        return true;
    }
}
