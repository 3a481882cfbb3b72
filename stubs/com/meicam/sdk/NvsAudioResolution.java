// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

public class NvsAudioResolution {
    public int sampleRate;
    public int channelCount;
}
