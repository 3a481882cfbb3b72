// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

/**
 * A piece of a media file on a track: the file part trimIn..trimOut plays from inPoint on the
 * timeline at the given speed. Changing its length moves the clips after it on its track.
 */
public class NvsClip extends NvsObject {
    NvsTrack track;
    String filePath;
    /** Type of the file as NvsAVFileInfo gives it, -1 when unreadable. */
    int fileType;
    /** Length of the file, 0 for images and unreadable files (no limit on the trim). */
    long fileDuration;
    boolean fileHasAudio;
    long inPoint;
    long trimIn;
    long trimOut;
    double speed = 1;
    String curvesSpeed;
    float leftGain = 1;
    float rightGain = 1;
    boolean loopAudio;
    /** A timeline placed on a track as one clip, instead of a file. */
    NvsTimeline sourceTimeline;

    void setFile(String path) {
        filePath = path;
        NvsAVFileInfo info = NvsFFmpeg.probe(path);
        fileType = info == null ? -1 : info.type;
        fileDuration = info == null || info.type == 2 ? 0 : info.duration;
        fileHasAudio = info != null && info.hasAudio;
    }

    /** Length the file gives a clip that has no trim of its own. */
    long defaultLength() {
        if (sourceTimeline != null) {
            return sourceTimeline.getDuration();
        }
        return fileDuration > 0 ? fileDuration : NvsFFmpeg.IMAGE_DURATION;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getIndex() {
        return track == null ? -1 : track.clips.indexOf(this);
    }

    public long getInPoint() {
        return inPoint;
    }

    public long getOutPoint() {
        return inPoint + Math.round((trimOut - trimIn) / speed);
    }

    public long getTrimIn() {
        return trimIn;
    }

    public long getTrimOut() {
        return trimOut;
    }

    public long changeTrimInPoint(long newTrimIn, boolean affectSibling) {
        long oldOut = getOutPoint();
        trimIn = Math.max(0, Math.min(newTrimIn, trimOut - 1));
        lengthChanged(oldOut, affectSibling);
        return trimIn;
    }

    public long changeTrimOutPoint(long newTrimOut, boolean affectSibling) {
        long oldOut = getOutPoint();
        trimOut = Math.max(trimIn + 1, fileDuration > 0 ? Math.min(newTrimOut, fileDuration) : newTrimOut);
        lengthChanged(oldOut, affectSibling);
        return trimOut;
    }

    public void changeSpeed(double newSpeed, boolean keepAudioPitch) {
        if (newSpeed <= 0) {
            return;
        }
        long oldOut = getOutPoint();
        speed = newSpeed;
        curvesSpeed = null;
        lengthChanged(oldOut, true);
    }

    /** The curve is kept as set; the stand-in times the clip at its plain speed. */
    public boolean changeCurvesVariableSpeed(String curve, boolean keepAudioPitch) {
        curvesSpeed = curve;
        return curve != null && !curve.isEmpty();
    }

    /** File position shown at a timeline position. */
    public long GetClipPosByTimelinePosCurvesVariableSpeed(long timelinePos) {
        return trimIn + Math.round((timelinePos - inPoint) * speed);
    }

    /** Timeline position at which a file position is shown. */
    public long GetTimelinePosByClipPosCurvesVariableSpeed(long clipPos) {
        return inPoint + Math.round((clipPos - trimIn) / speed);
    }

    public void setVolumeGain(float left, float right) {
        leftGain = left;
        rightGain = right;
    }

    public void setLoopAudio(boolean loop) {
        loopAudio = loop;
    }

    private void lengthChanged(long oldOut, boolean affectSibling) {
        if (track != null && affectSibling) {
            track.shiftAfter(this, getOutPoint() - oldOut);
        }
    }
}
