// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

public class NvsPosition2D {
    public float x;
    public float y;

    public NvsPosition2D(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
