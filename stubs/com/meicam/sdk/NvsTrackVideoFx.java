// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

/** An effect over a time range of a track. */
public class NvsTrackVideoFx extends NvsFx {
    NvsTrackVideoFx(long inPoint, long duration, Object renderer) {
        super(null, renderer);
        this.inPoint = inPoint;
        this.outPoint = inPoint + duration;
    }
}
