// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import java.util.List;

public class NvsAudioTrack extends NvsTrack {
    NvsAudioTrack(NvsTimeline timeline) {
        super(timeline);
    }

    @Override
    NvsClip newClip() {
        return new NvsAudioClip();
    }

    @Override
    List<? extends NvsTrack> siblings() {
        return timeline.audioTracks;
    }

    public NvsAudioClip appendClip(String path) {
        return (NvsAudioClip) append(path, 0, -1);
    }

    public NvsAudioClip appendClip(String path, long trimIn, long trimOut) {
        return (NvsAudioClip) append(path, trimIn, trimOut);
    }

    public NvsAudioClip addClip(String path, long inPoint, long trimIn, long trimOut) {
        return (NvsAudioClip) add(path, inPoint, trimIn, trimOut);
    }

    public NvsAudioClip getClipByIndex(int index) {
        return index >= 0 && index < clips.size() ? (NvsAudioClip) clips.get(index) : null;
    }
}
