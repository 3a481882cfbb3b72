// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

/** An effect over a time range of the whole timeline. */
public class NvsTimelineVideoFx extends NvsFx {
    NvsTimelineVideoFx(long inPoint, long duration, Object renderer) {
        super(null, renderer);
        this.inPoint = inPoint;
        this.outPoint = inPoint + duration;
    }

    public long getInPoint() {
        return inPoint;
    }

    public long getOutPoint() {
        return outPoint;
    }

    /** Moves the start, kept before the end; returns the start now set. */
    public long changeInPoint(long newInPoint) {
        inPoint = Math.max(0, Math.min(newInPoint, outPoint - 1));
        return inPoint;
    }

    /** Moves the end, kept after the start; returns the end now set. */
    public long changeOutPoint(long newOutPoint) {
        outPoint = Math.max(newOutPoint, inPoint + 1);
        return outPoint;
    }

    public void movePosition(long offset) {
        inPoint += offset;
        outPoint += offset;
    }
}
