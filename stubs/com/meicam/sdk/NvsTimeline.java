// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/** A timeline: video and audio tracks and timeline effects; its length is its longest track's. */
public class NvsTimeline extends NvsObject {
    final NvsVideoResolution videoRes;
    final NvsRational fps;
    final NvsAudioResolution audioRes;
    final List<NvsVideoTrack> videoTracks = new ArrayList<>();
    final List<NvsAudioTrack> audioTracks = new ArrayList<>();
    final List<NvsTimelineVideoFx> timelineFxs = new ArrayList<>();
    /** Current position in microseconds, moved by seek and playback. */
    volatile long position;
    NvsLiveWindow liveWindow;

    NvsTimeline(NvsVideoResolution videoRes, NvsRational fps, NvsAudioResolution audioRes) {
        this.videoRes = videoRes.copy();
        this.fps = fps;
        this.audioRes = audioRes;
    }

    public NvsVideoTrack appendVideoTrack() {
        NvsVideoTrack track = new NvsVideoTrack(this);
        videoTracks.add(track);
        return track;
    }

    public NvsAudioTrack appendAudioTrack() {
        NvsAudioTrack track = new NvsAudioTrack(this);
        audioTracks.add(track);
        return track;
    }

    public boolean removeVideoTrack(int index) {
        return index >= 0 && index < videoTracks.size() && videoTracks.remove(index) != null;
    }

    public boolean removeAudioTrack(int index) {
        return index >= 0 && index < audioTracks.size() && audioTracks.remove(index) != null;
    }

    public int videoTrackCount() {
        return videoTracks.size();
    }

    public int audioTrackCount() {
        return audioTracks.size();
    }

    public NvsVideoTrack getVideoTrackByIndex(int index) {
        return index >= 0 && index < videoTracks.size() ? videoTracks.get(index) : null;
    }

    public NvsAudioTrack getAudioTrackByIndex(int index) {
        return index >= 0 && index < audioTracks.size() ? audioTracks.get(index) : null;
    }

    public long getDuration() {
        long duration = 0;
        for (NvsTrack track : videoTracks) {
            duration = Math.max(duration, track.getDuration());
        }
        for (NvsTrack track : audioTracks) {
            duration = Math.max(duration, track.getDuration());
        }
        return duration;
    }

    public NvsVideoResolution getVideoRes() {
        return videoRes.copy();
    }

    public NvsRational getVideoFps() {
        return fps;
    }

    public NvsAudioResolution getAudioRes() {
        return audioRes;
    }

    public NvsTimelineVideoFx addCustomTimelineVideoFx(long inPoint, long duration, NvsCustomVideoFx.Renderer renderer) {
        NvsTimelineVideoFx fx = new NvsTimelineVideoFx(inPoint, duration, renderer);
        timelineFxs.add(fx);
        return fx;
    }

    public boolean removeTimelineVideoFx(NvsTimelineVideoFx fx) {
        return timelineFxs.remove(fx);
    }

    public List<NvsTimelineVideoFx> getTimelineVideoFxByTimelinePosition(long position) {
        List<NvsTimelineVideoFx> list = new ArrayList<>();
        for (NvsTimelineVideoFx fx : timelineFxs) {
            if (position >= fx.inPoint && position < fx.outPoint) {
                list.add(fx);
            }
        }
        return list;
    }

    /**
     * The video clip under a position, main track first, looking into timeline clips; the file
     * position shown there goes to filePosition[0].
     */
    NvsClip videoClipAt(long at, long[] filePosition) {
        for (NvsVideoTrack track : videoTracks) {
            NvsClip clip = track.clipAt(at);
            if (clip != null && clip.sourceTimeline != null) {
                clip = clip.sourceTimeline.videoClipAt(clip.GetClipPosByTimelinePosCurvesVariableSpeed(at), filePosition);
            } else if (clip != null) {
                filePosition[0] = clip.GetClipPosByTimelinePosCurvesVariableSpeed(at);
            }
            if (clip != null && (clip.fileType == 0 || clip.fileType == 2)) {
                return clip;
            }
        }
        return null;
    }
}
