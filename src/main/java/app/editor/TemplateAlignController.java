/*
 * Lays out a template's media assets as clips on the video track, then moves the text entities,
 * layers and effects that reference those assets onto matching timeline positions. prepareEditor
 * clears the track, appends one clip per asset in list order, sets every transition slot to an
 * empty name and then calls alignAssetsToTimeline. For each item with relatedAssetMetadata,
 * alignment applies up to three rules in order: anchor the start to a point inside one asset, span
 * from one asset's start to another's end, or inset by fixed amounts from both timeline ends. The
 * span and padding rules write the same range, so when both are present the padding rule, which
 * runs last, wins.
 */
package app.editor;

import android.util.Size;
import android.widget.RelativeLayout;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsLiveWindowExt;

import java.util.List;

public class TemplateAlignController extends TemplateEditor {

    public TemplateAlignController(JFTBaseActivity activity, TemplateMediaAssetsComposition composition, NvsLiveWindowExt liveWindow, RelativeLayout timelineLayout, Size previewSize) {
        super(activity, composition, liveWindow, timelineLayout, previewSize);
    }

    /**
     * Linear search over the composition's assets. It returns the first asset whose id equals the
     * given one, so with duplicate ids the earlier asset wins, and it returns null when nothing
     * matches.
     */
    private MediaAsset findAssetById(String id) {
        for (MediaAsset asset : this.composition.getAssets()) {
            if (asset.getId().equals(id)) {
                return asset;
            }
        }
        return null;
    }

    @Override
    protected void prepareEditor() {
        // Clearing first makes prepareEditor repeatable: without it a second call would append
        // every asset again after the clips already on the track.
        this.videoTrack.removeAllClips();
        List<MediaAsset> mediaAssets = this.composition.getAssets();
        // A null asset list leaves the track empty and skips the transition loop, but alignment
        // below still runs.
        if (mediaAssets != null) {
            for (int i = 0; i < mediaAssets.size(); i++) {
                MediaAsset asset = mediaAssets.get(i);
                // Each asset is handed to appendAssetClip together with its list index, so clips
                // are added in the same order as the asset list.
                appendAssetClip(this.videoTrack, asset, i);
            }
            // clipCount is read once, after all appends, and the empty transition name is set for
            // every index from 0 to clipCount - 1.
            for (int i = 0, clipCount = this.videoTrack.getClipCount(); i < clipCount; i++) {
                this.videoTrack.setBuiltinTransition(i, "");
            }
        }
        // Runs after the clip loop, so every getAssetTimeRange lookup during alignment happens
        // against the freshly rebuilt track.
        alignAssetsToTimeline();
    }

    /**
     * 都做相对时间
     */
    @Override
    public long getLayerStartTime(LayerAssetComposition item) {
        // An item with no asset starts at 0 regardless of its showingTime.
        MediaAsset asset = item.getAsset();
        if (asset == null) {
            return 0;
        }
        // showingTime is treated as seconds and truncated to microseconds, so 1.5 gives 1_500_000.
        long startTime = secondsToMicros(item.getShowingTime());
        // Negative times are clamped: -0.2 converts to -200_000 and is returned as 0.
        if (startTime < 0) {
            startTime = 0;
        }
        return startTime;
    }

    /**
     * 读取time参数 进行轨道对齐
     */
    public void alignAssetsToTimeline() {

        // Text entities, then layers, then effects go through the same three rules. Items without
        // relatedAssetMetadata are skipped entirely.
        for (VideoTextEntity videoEntity : this.composition.videoTextEntities) {
            if (videoEntity.relatedAssetMetadata == null) {
                continue;
            }
            // Rule 1, anchor. The item's start is set to the timeline point that corresponds to a
            // source time inside one asset. The search takes the first asset with a matching id;
            // if none matches, this rule does nothing.
            if (!videoEntity.relatedAssetMetadata.assetId.isEmpty()) {
                MediaAsset targetAsset = null;
                for (MediaAsset mediaAsset : composition.getAssets()) {
                    if (mediaAsset.getId().equals(videoEntity.relatedAssetMetadata.assetId)) {
                        targetAsset = mediaAsset;
                        break;
                    }
                }
                if (targetAsset != null) {
                    TimeRange assetTimeRange = getAssetTimeRange(targetAsset);
                    // The offset into the asset's source range is divided by speed to convert it
                    // to timeline time, then added to where the asset begins. Example: metadata
                    // start 5, asset range start 2, speed 2, asset beginning at 10 gives (5 - 2) /
                    // 2 + 10 = 11.5. Multiplying by 1.0 keeps the division in floating point
                    // whatever the operand types are.
                    double startTime = (videoEntity.relatedAssetMetadata.startTime - targetAsset.range.getStartTime()) * 1.0 / targetAsset.speed + assetTimeRange.getStartTime();
                    if (startTime != videoEntity.getShowTime()) {
                        // The signed shift is passed to onMoveOffset before the new show time is
                        // stored, so onMoveOffset still sees the old value. Example: moving from 4
                        // to 11.5 passes 7.5.
                        videoEntity.onMoveOffset(startTime - videoEntity.getShowTime());
                        videoEntity.setShowTime(startTime);
                    }
                }
            }
            // Rule 2, span. The range runs from the start of one asset to the end of another. Both
            // ids must be non-empty and both assets must be found. Example: a start asset at 3–8
            // and an end asset at 8–15 give 3–15.
            if (!videoEntity.relatedAssetMetadata.startAlignAssetId.isEmpty() && !videoEntity.relatedAssetMetadata.endAlignAssetId.isEmpty()) {
                MediaAsset startAsset = findAssetById(videoEntity.relatedAssetMetadata.startAlignAssetId);
                MediaAsset endAsset = findAssetById(videoEntity.relatedAssetMetadata.endAlignAssetId);
                if (startAsset != null && endAsset != null) {
                    TimeRange startAssetTimeRange = getAssetTimeRange(startAsset);
                    TimeRange endAssetTimeRange = getAssetTimeRange(endAsset);
                    TimeRange timeRange = new TimeRange(startAssetTimeRange.startTime, endAssetTimeRange.getEndTime());
                    // A span whose duration is not positive is ignored, and the item keeps its
                    // previous range.
                    if (timeRange.getDuration() > 0) {
                        if (videoEntity.getTimeRange() != timeRange) {
                            videoEntity.setTimeRange(timeRange);
                        }
                    }
                }
            }
            // Rule 3, padding. The item is inset from both ends of the timeline by fixed amounts.
            // Example: a 30 s timeline with left 2 and right 3 gives 2–27. If the result has no
            // positive duration, the range is left unchanged.
            if (videoEntity.relatedAssetMetadata.fixedPaddingTime != null) {
                TimeRange timeRange = new TimeRange(videoEntity.relatedAssetMetadata.fixedPaddingTime.left, getTimelineDurationSeconds() - videoEntity.relatedAssetMetadata.fixedPaddingTime.right);
                if (timeRange.getDuration() > 0) {
                    if (videoEntity.getTimeRange() != timeRange) {
                        videoEntity.setTimeRange(timeRange);
                    }
                }
            }
        }
        // Layers use the same rules. The anchored start is written straight to the showingTime
        // field, while ranges go through setRange.
        for (LayerAssetComposition layer : composition.layers) {
            if (layer.relatedAssetMetadata == null) {
                continue;
            }
            if (!layer.relatedAssetMetadata.assetId.isEmpty()) {
                MediaAsset targetAsset = null;
                for (MediaAsset mediaAsset : composition.getAssets()) {
                    if (mediaAsset.getId().equals(layer.relatedAssetMetadata.assetId)) {
                        targetAsset = mediaAsset;
                        break;
                    }
                }
                if (targetAsset != null) {
                    TimeRange assetTimeRange = getAssetTimeRange(targetAsset);
                    // The same source-to-timeline conversion as for text entities, compared
                    // against the layer's showingTime.
                    double startTime = (layer.relatedAssetMetadata.startTime - targetAsset.range.getStartTime()) * 1.0 / targetAsset.speed + assetTimeRange.getStartTime();
                    if (startTime != layer.getShowingTime()) {
                        layer.onMoveOffset(startTime - layer.getShowingTime());
                        layer.showingTime = startTime;
                    }
                }
            }
            if (!layer.relatedAssetMetadata.startAlignAssetId.isEmpty() && !layer.relatedAssetMetadata.endAlignAssetId.isEmpty()) {
                MediaAsset startAsset = findAssetById(layer.relatedAssetMetadata.startAlignAssetId);
                MediaAsset endAsset = findAssetById(layer.relatedAssetMetadata.endAlignAssetId);
                if (startAsset != null && endAsset != null) {
                    TimeRange startAssetTimeRange = getAssetTimeRange(startAsset);
                    TimeRange endAssetTimeRange = getAssetTimeRange(endAsset);
                    TimeRange timeRange = new TimeRange(startAssetTimeRange.startTime, endAssetTimeRange.getEndTime());
                    if (timeRange.getDuration() > 0) {
                        if (layer.getRange() != timeRange) {
                            layer.setRange(timeRange);
                        }
                    }
                }
            }
            if (layer.relatedAssetMetadata.fixedPaddingTime != null) {
                TimeRange timeRange = new TimeRange(layer.relatedAssetMetadata.fixedPaddingTime.left, getTimelineDurationSeconds() - layer.relatedAssetMetadata.fixedPaddingTime.right);
                if (timeRange.getDuration() > 0) {
                    if (layer.getRange() != timeRange) {
                        layer.setRange(timeRange);
                    }
                }
            }
        }
        // Effects use the same rules. Here the ranges are assigned directly to the range field
        // rather than through a setter.
        for (VideoEffects effects : composition.getEffects()) {
            if (effects.relatedAssetMetadata == null) {
                continue;
            }
            if (!effects.relatedAssetMetadata.assetId.isEmpty()) {
                MediaAsset targetAsset = null;
                for (MediaAsset mediaAsset : composition.getAssets()) {
                    if (mediaAsset.getId().equals(effects.relatedAssetMetadata.assetId)) {
                        targetAsset = mediaAsset;
                        break;
                    }
                }
                if (targetAsset != null) {
                    TimeRange assetTimeRange = getAssetTimeRange(targetAsset);
                    // The same source-to-timeline conversion again, measured against the effect's
                    // showing time.
                    double startTime = (effects.relatedAssetMetadata.startTime - targetAsset.range.getStartTime()) * 1.0 / targetAsset.speed + assetTimeRange.getStartTime();
                    if (startTime != effects.getShowingTime()) {
                        effects.onMoveOffset(startTime - effects.getShowingTime());
                        effects.setShowingTime(startTime);
                    }
                }
            }
            if (!effects.relatedAssetMetadata.startAlignAssetId.isEmpty() && !effects.relatedAssetMetadata.endAlignAssetId.isEmpty()) {
                MediaAsset startAsset = findAssetById(effects.relatedAssetMetadata.startAlignAssetId);
                MediaAsset endAsset = findAssetById(effects.relatedAssetMetadata.endAlignAssetId);
                if (startAsset != null && endAsset != null) {
                    TimeRange startAssetTimeRange = getAssetTimeRange(startAsset);
                    TimeRange endAssetTimeRange = getAssetTimeRange(endAsset);
                    TimeRange timeRange = new TimeRange(startAssetTimeRange.startTime, endAssetTimeRange.getEndTime());
                    if (timeRange.getDuration() > 0) {
                        if (effects.getRange() != timeRange) {
                            effects.range = timeRange;
                        }
                    }
                }
            }
            if (effects.relatedAssetMetadata.fixedPaddingTime != null) {
                TimeRange timeRange = new TimeRange(effects.relatedAssetMetadata.fixedPaddingTime.left, getTimelineDurationSeconds() - effects.relatedAssetMetadata.fixedPaddingTime.right);
                if (timeRange.getDuration() > 0) {
                    if (effects.getRange() != timeRange) {
                        effects.range = timeRange;
                    }
                }
            }
        }

    }


    /**
     * If listener is null, only the seek and the playback happen. The progress report uses the
     * full timeline duration, so a listener sees position 0 against the total length before
     * playback starts.
     */
    @Override
    protected void applyPostProcess() {
        // 1. 跳转到时间线起点
        this.streamingContext.seekTimeline(this.timeline, 0L, 1, 0);
        // 2. 通知监听器
        if (this.listener != null) {
            this.listener.onPlaybackProgress(0L, this.timeline.getDuration());
        }
        // 3. 播放到时间线末尾
        playTimeline(0, timeline.getDuration());
    }
}
