/*
 * Tracks one media asset's clip on a video track, along with its start time and duration. It also
 * carries the clip's transform over when the clip is recreated. copyAllVideoClipParams copies
 * translation, scale and rotation from the old clip's property effect to the new clip. It then
 * removes the old clip and any emptied tracks, and points this object at the new clip and track.
 * canMoveInVideoTrack checks a proposed time range against every other clip on the current track.
 */
package com.aldatro.video.ui.edit.data;

import com.aldatro.video.ui.template.model.MediaAsset;
import com.meicam.sdk.NvsFx;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoFx;
import com.meicam.sdk.NvsVideoTrack;

import app.editor2.TimeRangeUtil;

public class VideoClipInfo {
    public final MediaAsset asset;
    public NvsVideoClip videoClip;
    public NvsVideoTrack videoTrack;
    public long startTime;
    public long duration;

    public VideoClipInfo(MediaAsset asset) {
        this.asset = asset;
    }

    private void copyProperVideoFx(NvsVideoClip destClip) {
        if (destClip == null || videoClip == null) {
            return;
        }
        NvsVideoFx properVideoFx = videoClip.getPropertyVideoFx();
        if (properVideoFx == null) {
            return;
        }
        setProperVideoFx(destClip, properVideoFx);
    }

    private void copyAllVideoClipParams(NvsTimeline timeline, NvsVideoClip newVideoClip, NvsVideoTrack newVideoTrack) {
        // Must run before the removal below because it reads the old videoClip; videoClip and
        // videoTrack must be non-null here, or the removal throws NullPointerException.
        copyProperVideoFx(newVideoClip);
        videoTrack.removeClip(videoClip.getIndex(), false);
        TimeRangeUtil.removeEmptyVideoTracks(timeline);
        videoClip = newVideoClip;
        videoTrack = newVideoTrack;
    }

    private static void setProperVideoFx(NvsVideoClip videoClip, NvsVideoFx videoFx) {
        if (videoClip == null || videoFx == null) {
            return;
        }
        NvsFx properVideoFx = videoClip.getPropertyVideoFx();
        // When the destination clip has no property effect, nothing is copied.
        if (properVideoFx == null) {
            return;
        }
        float transX = videoFx.getFloatVal("Trans X");
        properVideoFx.setFloatVal("Trans X", transX);

        float transY = videoFx.getFloatVal("Trans Y");
        properVideoFx.setFloatVal("Trans Y", transY);

        float scaleX = videoFx.getFloatVal("Scale X");
        properVideoFx.setFloatVal("Scale X", scaleX);

        float scaleY = videoFx.getFloatVal("Scale Y");
        properVideoFx.setFloatVal("Scale Y", scaleY);

        float rotation = videoFx.getFloatVal("Rotation");
        properVideoFx.setFloatVal("Rotation", rotation);
    }

    /**
     * 检测指定位置是否可以放置当前的视频片段
     */
    public boolean canMoveInVideoTrack(long inPoint,long duration){
        // A clip not yet placed has no track to collide with, so any range is accepted.
        if(videoClip==null||videoTrack==null){
            return true;
        }
        int videoCount = videoTrack.getClipCount();
        for (int i = 0; i < videoCount; i++) {
            NvsVideoClip targetClip = videoTrack.getClipByIndex(i);
            // Skips the clip itself by reference, so moving a clip over part of its own current
            // range is allowed.
            if(targetClip==videoClip){
                continue;
            }
            long startT =targetClip.getInPoint();
            long endT = targetClip.getOutPoint();
            // Ranges compare inclusively, so touching ends count as overlap: a clip spanning
            // 0–1000 blocks inPoint 1000 with duration 500, since 1000 >= 1000 and 0 <= 1500.
            if(endT>=inPoint&&startT<=inPoint+duration){
                return false;
            }
        }
        return true;
    }
}
