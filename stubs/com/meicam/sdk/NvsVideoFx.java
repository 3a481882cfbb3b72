// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

/** An effect on a clip, in the clip's list of effects or of raw effects. */
public class NvsVideoFx extends NvsFx {
    NvsVideoClip clip;

    NvsVideoFx(String builtinName, Object renderer) {
        super(builtinName, renderer);
    }

    /** Position in the clip's effect list that holds it, or -1 once removed. */
    public int getIndex() {
        if (clip == null) {
            return -1;
        }
        int index = clip.fxs.indexOf(this);
        return index >= 0 ? index : clip.rawFxs.indexOf(this);
    }
}
