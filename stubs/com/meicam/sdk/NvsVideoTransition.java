// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

/** A transition after a clip of a video track; its duration is kept, nothing is drawn. */
public class NvsVideoTransition extends NvsFx {
    long duration = 1000000L;

    NvsVideoTransition(String builtinName, Object renderer) {
        super(builtinName, renderer);
    }

    public void setVideoTransitionDuration(long duration, int mode) {
        this.duration = duration;
    }
}
