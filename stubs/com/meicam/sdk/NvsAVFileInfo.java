// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

/** What ffprobe tells of a file. Type 0 is audio and video, 1 audio only, 2 an image. */
public class NvsAVFileInfo {
    final int type;
    final long duration;
    final NvsSize videoSize;
    final boolean hasAudio;

    NvsAVFileInfo(int type, long duration, NvsSize videoSize, boolean hasAudio) {
        this.type = type;
        this.duration = duration;
        this.videoSize = videoSize;
        this.hasAudio = hasAudio;
    }

    public int getAVFileType() {
        return type;
    }

    /** Duration in microseconds; 0 for an image. */
    public long getDuration() {
        return duration;
    }

    public NvsSize getVideoStreamDimension(int streamIndex) {
        return streamIndex == 0 && videoSize != null ? new NvsSize(videoSize.width, videoSize.height) : null;
    }
}
