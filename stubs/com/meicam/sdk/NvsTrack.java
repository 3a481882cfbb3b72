// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/** A track of clips ordered by in-point; its length is the out-point of its last clip. */
public abstract class NvsTrack extends NvsObject {
    final NvsTimeline timeline;
    final List<NvsClip> clips = new ArrayList<>();

    NvsTrack(NvsTimeline timeline) {
        this.timeline = timeline;
    }

    abstract NvsClip newClip();

    abstract List<? extends NvsTrack> siblings();

    public int getIndex() {
        return siblings().indexOf(this);
    }

    public int getClipCount() {
        return clips.size();
    }

    public long getDuration() {
        long duration = 0;
        for (NvsClip clip : clips) {
            duration = Math.max(duration, clip.getOutPoint());
        }
        return duration;
    }

    /** Makes a clip of a file; null when the file can't be read or the trim is empty. */
    NvsClip makeClip(String path, long trimIn, long trimOut) {
        NvsClip clip = newClip();
        clip.setFile(path);
        if (clip.fileType < 0) {
            return null;
        }
        clip.trimIn = Math.max(0, trimIn);
        clip.trimOut = trimOut < 0 ? clip.defaultLength() : trimOut;
        if (clip.fileDuration > 0) {
            clip.trimOut = Math.min(clip.trimOut, clip.fileDuration);
        }
        if (clip.trimOut <= clip.trimIn) {
            return null;
        }
        clip.track = this;
        return clip;
    }

    NvsClip append(String path, long trimIn, long trimOut) {
        NvsClip clip = makeClip(path, trimIn, trimOut);
        if (clip != null) {
            clip.inPoint = getDuration();
            clips.add(clip);
        }
        return clip;
    }

    /** Places a clip at a timeline position among the others, moving none of them. */
    NvsClip add(String path, long inPoint, long trimIn, long trimOut) {
        NvsClip clip = makeClip(path, trimIn, trimOut);
        if (clip != null) {
            clip.inPoint = Math.max(0, inPoint);
            int index = 0;
            while (index < clips.size() && clips.get(index).inPoint <= clip.inPoint) {
                index++;
            }
            clips.add(index, clip);
        }
        return clip;
    }

    /** Inserts a clip before the clip at index, moving that clip and the later ones back. */
    NvsClip insert(String path, long trimIn, long trimOut, int index) {
        if (index < 0 || index >= clips.size()) {
            return append(path, trimIn, trimOut);
        }
        NvsClip clip = makeClip(path, trimIn, trimOut);
        if (clip != null) {
            clip.inPoint = clips.get(index).inPoint;
            clips.add(index, clip);
            shiftAfter(clip, clip.getOutPoint() - clip.inPoint);
        }
        return clip;
    }

    void shiftAfter(NvsClip clip, long offset) {
        for (int i = clips.indexOf(clip) + 1; i > 0 && i < clips.size(); i++) {
            clips.get(i).inPoint += offset;
        }
    }

    /** Removes a clip; without keepSpace the later clips move up into its place. */
    public boolean removeClip(int index, boolean keepSpace) {
        if (index < 0 || index >= clips.size()) {
            return false;
        }
        NvsClip clip = clips.get(index);
        if (!keepSpace) {
            shiftAfter(clip, clip.inPoint - clip.getOutPoint());
        }
        clips.remove(index);
        clip.track = null;
        return true;
    }

    public boolean removeAllClips() {
        for (NvsClip clip : clips) {
            clip.track = null;
        }
        clips.clear();
        return true;
    }

    /** Cuts the clip at index in two at a timeline position inside it. */
    public boolean splitClip(int index, long position) {
        if (index < 0 || index >= clips.size()) {
            return false;
        }
        NvsClip clip = clips.get(index);
        if (position <= clip.inPoint || position >= clip.getOutPoint()) {
            return false;
        }
        long cut = clip.GetClipPosByTimelinePosCurvesVariableSpeed(position);
        NvsClip tail = newClip();
        tail.track = this;
        tail.filePath = clip.filePath;
        tail.fileType = clip.fileType;
        tail.fileDuration = clip.fileDuration;
        tail.fileHasAudio = clip.fileHasAudio;
        tail.sourceTimeline = clip.sourceTimeline;
        tail.speed = clip.speed;
        tail.leftGain = clip.leftGain;
        tail.rightGain = clip.rightGain;
        tail.loopAudio = clip.loopAudio;
        tail.trimIn = cut;
        tail.trimOut = clip.trimOut;
        tail.inPoint = position;
        clip.trimOut = cut;
        clips.add(index + 1, tail);
        return true;
    }

    /** Removes what lies between two timeline positions; without keepSpace the rest moves up. */
    public boolean removeRange(long start, long end, boolean keepSpace) {
        if (end <= start) {
            return false;
        }
        for (int i = clips.size() - 1; i >= 0; i--) {
            splitClip(i, end);
            splitClip(i, start);
        }
        for (int i = clips.size() - 1; i >= 0; i--) {
            NvsClip clip = clips.get(i);
            if (clip.inPoint >= start && clip.getOutPoint() <= end) {
                clips.remove(i).track = null;
            } else if (!keepSpace && clip.inPoint >= end) {
                clip.inPoint -= end - start;
            }
        }
        return true;
    }

    /** Moves a clip to another index; the clips are then laid end to end from the first. */
    public boolean moveClip(int from, int to) {
        if (from < 0 || from >= clips.size() || to < 0 || to >= clips.size()) {
            return false;
        }
        long position = clips.get(0).inPoint;
        clips.add(to, clips.remove(from));
        for (NvsClip clip : clips) {
            clip.inPoint = position;
            position = clip.getOutPoint();
        }
        return true;
    }

    NvsClip clipAt(long position) {
        for (NvsClip clip : clips) {
            if (position >= clip.inPoint && position < clip.getOutPoint()) {
                return clip;
            }
        }
        return null;
    }
}
