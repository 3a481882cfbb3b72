/*
 * Trims or splits the selected media asset at a timeline time. Each operation first maps the
 * timeline time to a trim point inside the clip. It divides the asset's source range by the
 * asset's speed to get trim points on a speed-adjusted axis, then adds the time's offset from
 * where the asset starts on the track. When the asset has a valid bezier speed curve, the video
 * clip maps the time instead. splitLeft and splitRight change the asset's range in place, then
 * refresh the asset, update the timeline range and seek. splitAt shortens the asset, inserts a
 * copy holding the remainder right after it in the composition, and posts that copy as the
 * selection.
 */
package app.editor.handlers;

import app.editor.TemplateEditor;

import com.google.gson.JsonObject;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsClip;

import java.util.List;

import editor.EditorContext;

import timeline.TimelinePresenter;

public class SplitPanel<T> extends TimelineEditHandler<T> {

    public SplitPanel(EditorContext editorContext, TimelinePresenter<T> iEditorListener) {
        super(editorContext, iEditorListener);
    }

    /**
     * Copies the source asset's bezier speed curve onto newAsset and sends it to newAsset's video
     * clip, passing the negation of its isChangVoice flag. Nothing happens when there is no source
     * asset, when its curve is missing or invalid, when there is no controller, or when newAsset
     * is null.
     */
    private void applyBezierSpeed(MediaAsset selectedAsset, MediaAsset newAsset, long trimIn, long oldDur) {
        if (selectedAsset == null) {
            return;
        }
        MediaAsset.BezierSpeed curvesSpeed = selectedAsset.getBezierSpeed();
        if (curvesSpeed == null || !curvesSpeed.isValid()) {
            return;
        }
        TemplateEditor timelineController = getTimelineController();
        if (timelineController == null) {
            return;
        }

        if (newAsset != null) {
            NvsClip videoClip = timelineController.getVideoClip(newAsset);
            newAsset.setBezierSpeed(selectedAsset.getBezierSpeed().copy());
            if (videoClip != null)
                videoClip.changeCurvesVariableSpeed(newAsset.getBezierSpeed().formatPoints(), !newAsset.isChangVoice);
        }
    }

    /**
     * 向左修剪
     *
     * @param newTime
     */
    public void splitLeft(long newTime) {
        // Trims the asset's left side so it starts at newTime while keeping its end.
        MediaAsset ma = getSelectedAsset();
        if (ma == null) {
            return;
        }
        TimeRange r = ma.getRange();
        long oldDur = r.getDurationL();

        //计算出临时轴的时间戳
        TemplateEditor timeline = getTimelineController();
        // Where the asset starts on the track, in timeline time.
        long trackOffset = timeline.getAssetTimeRange(ma).getStartTimeL();

        // Source start and end divided by speed, which gives trim points on the speed-adjusted
        // axis. Example: a range starting at 2 s with duration 4 s at speed 2 gives fakeTrimIn 1 s
        // and fakeTrimOut 3 s.
        long fakeTrimIn = (long) (r.getStartTimeL() / ma.speed);
        long fakeTrimOut = (long) ((r.getDurationL() + r.getStartTimeL()) / ma.speed);

        // Trim point for newTime: its distance past the track start plus fakeTrimIn. Example: a
        // track start of 10 s, newTime 11 s and fakeTrimIn 1 s give 2 s.
        long clipTrimIn = newTime - trackOffset + fakeTrimIn;
        MediaAsset.BezierSpeed curvesSpeed = ma.getBezierSpeed();
        // With a valid curve the clip maps the timeline position itself, replacing the linear
        // estimate above.
        if (curvesSpeed != null && curvesSpeed.isValid()) {
            NvsClip videoClip = getTimelineController().getVideoClip(ma);
            long trimIn = videoClip.GetClipPosByTimelinePosCurvesVariableSpeed(newTime);  //trim in
            clipTrimIn = trimIn;
        }

        // Remaining length, converted back to source time. Continuing the example: (3 - 2) * 2 = 2
        // s of source remain.
        long newDur = (long) ((fakeTrimOut - clipTrimIn) * ma.speed);

        // A cut at or past the asset's end would leave nothing, so the edit is dropped before
        // anything is reported or changed.
        if (newDur <= 0) {
            return;
        }
        reportEdit("分割左边");

        // A negative trim point means newTime lies before the asset's source start. The start is
        // pinned to 0 and the duration grows by the gap; for a video with file info it is capped
        // at the file duration.
        if (clipTrimIn < 0) { //如果接头左边，不是素材的头，则顺延
            r.setStartTime(0);
            NvsAVFileInfo mavInfo = ma.getFileInfo();
            r.setDuration(mavInfo != null && ma.getMediaType() == MediaAsset.MediaType.VIDEO ? Math.min(
                    newDur - ((long) (clipTrimIn * ma.speed.floatValue())), mavInfo.getDuration()) : newDur);
        } else {
            // Otherwise the new source start is the trim point scaled back by speed. Example: 2 s
            // at speed 2 gives a start of 4 s, and with the 2 s duration the end stays at 6 s.
            r.setStartTime((long) (clipTrimIn * ma.speed.floatValue()));
            r.setDuration(newDur);
        }

        refreshAssetAfterEdit(ma);
        applyBezierSpeed(ma, null, clipTrimIn, oldDur); //调整曲线速度

        // The range is applied to the timeline before the layout refresh, and the seek then reads
        // the asset's new start from the controller.
        updateTimelineRange(r.getStartTimeL(), r, true, true);
        timelineLayout.refreshAll(ma);

        seekTimeline(getTimelineController().getAssetTimeRange(ma).getStartTimeL(), 0, true);
    }

    /**
     * 向右边修剪
     *
     * @param newTime
     */
    public void splitRight(long newTime) {
        // Trims the right side so the asset ends at newTime while keeping its start.
        MediaAsset ma = getSelectedAsset();
        if (ma == null) {
            return;
        }

        TimeRange r = ma.getRange();
        long offset = r.getStartTimeL();
        long oldDur = r.getDurationL();

        //计算出临时轴的时间戳
        TemplateEditor timeline = getTimelineController();
        long trackOffset = timeline.getAssetTimeRange(ma).getStartTimeL();

        long fakeTrimIn = (long) (r.getStartTimeL() / ma.speed);
        long fakeTrimout = (long) ((r.getDurationL() + r.getStartTimeL()) / ma.speed.floatValue());

        // Same mapping as in splitLeft, here giving the new out point.
        long clipTrimout = newTime - trackOffset + fakeTrimIn;

        //获取真正的时间戳
        MediaAsset.BezierSpeed curvesSpeed = ma.getBezierSpeed();

        if (curvesSpeed != null && curvesSpeed.isValid()) {
            NvsClip videoClip = getTimelineController().getVideoClip(ma);
            long trimOut = videoClip.GetClipPosByTimelinePosCurvesVariableSpeed(newTime);
            clipTrimout = trimOut;
        }

        // Example: fakeTrimIn 1 s and clipTrimout 2 s at speed 2 give 2 s of source.
        long newDur = (long) ((clipTrimout - fakeTrimIn) * ma.speed);//分割后的视频总长度


        // A cut at or before the asset's start is ignored.
        if (newDur <= 0) {
            return;
        }
        reportEdit("分割右边");

        NvsAVFileInfo mavInfo = ma.getFileInfo();
        // For a video with file info, the duration is capped so that start plus duration stays
        // within the file; offset is the source start read before the edit.
        r.setDuration(mavInfo != null && ma.getMediaType() == MediaAsset.MediaType.VIDEO ? Math.min(mavInfo.getDuration() - offset, newDur) : newDur);

        refreshAssetAfterEdit(ma);
        applyBezierSpeed(ma, null, clipTrimout, oldDur); //调整曲线速度

        updateTimelineRange(r.getStartTimeL(), r, true, true);
        // Moves the playhead to the asset's new end on the track.
        seekTimeline(getTimelineController().getAssetTimeRange(ma).getEndTimeL(), 0, true);
    }


    /**
     * Builds a copy of ma from its JSON form and inserts it at index in the composition's asset
     * list. Its range covers trimIn to trimOut, converted back to source time by speed. Example:
     * trimIn 2 s and trimOut 3 s at speed 2 give a start of 4 s and a duration of 2 s.
     */
    private MediaAsset insertSplitAsset(MediaAsset ma, int index, long trimIn, long trimOut, float speed) {


        List<MediaAsset> assets;
        assets = getComposition().getAssets();

        TimeRange range = new TimeRange();
        range.setStartTime((long) (trimIn * speed));
        range.setDuration((long) ((trimOut - trimIn) * speed));

        MediaAsset newAsset = new MediaAsset((JsonObject) ma.toJson(), getComposition().editorDirectory, true);
        newAsset.range = (range);
        assets.add(index, newAsset);
        return newAsset;

    }

    /**
     * Splits the asset found at time into two adjacent assets: ma keeps the part before time, and
     * a new asset placed after it gets the rest.
     */
    public void splitAt(long time) {

        MediaAsset ma = getTimelineController().getAssetAtPosition(time);

        if (ma == null) {
            return;
        }

        TimeRange oldRange = ma.getRange();
        long oldDur = oldRange.getDurationL();

        //计算出临时轴的时间戳
        TemplateEditor timeline = getTimelineController();
        long trackOffset = timeline.getAssetTimeRange(ma).getStartTimeL();

        long fakeTrimIn = (long) (oldRange.getStartTimeL() / ma.speed);
        long fakeTrimOut = (long) ((oldRange.getDurationL() + oldRange.getStartTimeL()) / ma.speed);

        long clipTrimIn = time - trackOffset + fakeTrimIn;

        //获取真正的时间戳
        //实际速度处理后的
        MediaAsset.BezierSpeed speedCurve = ma.getBezierSpeed();

        if (speedCurve != null && speedCurve.isValid()) {
            NvsClip videoClip = getTimelineController().getVideoClip(ma);
            clipTrimIn = videoClip.GetClipPosByTimelinePosCurvesVariableSpeed(time);
        }
        // Position of ma in the composition, so the copy can go right after it.
        int index = getComposition().getAssets().indexOf(ma);

        // Length of the first part on the speed-adjusted axis.
        long firstPartDuration = clipTrimIn - fakeTrimIn;

        //小于0.1秒，返回
        if (firstPartDuration <= microsecondUnit / 10L) {
            // A first part of a tenth of microsecondUnit or less is refused with a toast before
            // anything changes.
            getActivity().showToast("裁剪区间最小0.1秒");
            return;
        }
        reportEdit("分割");

        //新的裁剪点(裁剪后的时间戳，非原始的时间戳)
        oldRange.setDuration((long) (firstPartDuration * ma.speed.floatValue())); //更新第一段的range
        // The second part runs from the cut to the old out point; insertSplitAsset converts both
        // back to source time.
        MediaAsset assetAtTime = insertSplitAsset(ma, index + 1, clipTrimIn, fakeTrimOut, ma.speed);
        //视频配音
        MediaAsset.ClipTranslationPair videoTranslation = ma.videoTranslationPair;
        // Each half gets its own copy of the voice-over pair: the first half has its tail reset
        // and the second half its header.
        MediaAsset.ClipTranslationPair cpair = videoTranslation.copy();
        (ma.videoTranslationPair = cpair = videoTranslation.copy()).resetTail();
        (assetAtTime.videoTranslationPair = cpair = videoTranslation.copy()).resetHeader();

        refreshAssetAfterEdit(ma);
        // Copies the speed curve to the new second half.
        applyBezierSpeed(ma, assetAtTime, clipTrimIn, oldDur);
        refreshAsset(ma);
        refreshAsset(assetAtTime);
        // Posts the new second half as the selected asset.
        getEventBus().post(new SelectedAsset(assetAtTime));

        // With a speed curve, the playhead moves to the out point of the first half's clip.
        if (ma.hasBezierSpeed()) {
            NvsClip videoClip = getTimelineController().getVideoClip(ma);
            seekTimeline(videoClip.getOutPoint(), 0, true);
        }
    }

}
