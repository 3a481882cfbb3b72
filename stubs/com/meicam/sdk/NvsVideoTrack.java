// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/** A video track: clips, the transitions after them and the track's own effects. */
public class NvsVideoTrack extends NvsTrack {
    final List<NvsTrackVideoFx> trackFxs = new ArrayList<>();

    NvsVideoTrack(NvsTimeline timeline) {
        super(timeline);
    }

    @Override
    NvsClip newClip() {
        return new NvsVideoClip();
    }

    @Override
    List<? extends NvsTrack> siblings() {
        return timeline.videoTracks;
    }

    public NvsVideoClip appendClip(String path) {
        return (NvsVideoClip) append(path, 0, -1);
    }

    public NvsVideoClip appendClip(String path, long trimIn, long trimOut) {
        return (NvsVideoClip) append(path, trimIn, trimOut);
    }

    public NvsVideoClip addClip(String path, long inPoint, long trimIn, long trimOut) {
        return (NvsVideoClip) add(path, inPoint, trimIn, trimOut);
    }

    public NvsVideoClip insertClip(String path, int index) {
        return (NvsVideoClip) insert(path, 0, -1, index);
    }

    public NvsVideoClip insertClip(String path, long trimIn, long trimOut, int index) {
        return (NvsVideoClip) insert(path, trimIn, trimOut, index);
    }

    /** Places another timeline on this track as one clip at the end. */
    public NvsVideoClip appendTimelineClip(NvsTimeline source) {
        if (source == null || source.getDuration() <= 0) {
            return null;
        }
        NvsVideoClip clip = new NvsVideoClip();
        clip.track = this;
        clip.sourceTimeline = source;
        clip.trimOut = source.getDuration();
        clip.inPoint = getDuration();
        clips.add(clip);
        return clip;
    }

    public NvsVideoClip getClipByIndex(int index) {
        return index >= 0 && index < clips.size() ? (NvsVideoClip) clips.get(index) : null;
    }

    public NvsVideoClip getClipByTimelinePosition(long position) {
        return (NvsVideoClip) clipAt(position);
    }

    /** Sets the transition after the clip at index; an empty name removes it. */
    public NvsVideoTransition setBuiltinTransition(int srcClipIndex, String name) {
        return setTransition(srcClipIndex, name == null || name.isEmpty() ? null : new NvsVideoTransition(name, null));
    }

    public NvsVideoTransition setCustomVideoTransition(int srcClipIndex, NvsCustomVideoTransition.Renderer renderer) {
        return setTransition(srcClipIndex, renderer == null ? null : new NvsVideoTransition(null, renderer));
    }

    private NvsVideoTransition setTransition(int srcClipIndex, NvsVideoTransition transition) {
        NvsVideoClip clip = getClipByIndex(srcClipIndex);
        if (clip == null || srcClipIndex == clips.size() - 1) {
            return null;
        }
        clip.transition = transition;
        return transition;
    }

    public NvsVideoTransition getTransitionBySourceClipIndex(int srcClipIndex) {
        NvsVideoClip clip = getClipByIndex(srcClipIndex);
        return clip == null ? null : clip.transition;
    }

    public NvsTrackVideoFx addCustomTrackVideoFx(long inPoint, long duration, NvsCustomVideoFx.Renderer renderer) {
        NvsTrackVideoFx fx = new NvsTrackVideoFx(inPoint, duration, renderer);
        trackFxs.add(fx);
        return fx;
    }

    public boolean removeTrackVideoFx(NvsTrackVideoFx fx) {
        return trackFxs.remove(fx);
    }

    public List<NvsTrackVideoFx> getTrackVideoFxByPosition(long position) {
        List<NvsTrackVideoFx> list = new ArrayList<>();
        for (NvsTrackVideoFx fx : trackFxs) {
            if (position >= fx.inPoint && position < fx.outPoint) {
                list.add(fx);
            }
        }
        return list;
    }
}
