/*
 * Keeps a live video-editing timeline in step with an editable template composition. Main assets
 * sit on the main video track, layer assets on extra video tracks, attached music on audio tracks,
 * and texts, effects, filters, mosaics and watermarks as fx. State is shared with the base
 * renderer through assetClips, timelineFxs, musicClips, effectRenders and the timeline and track
 * fields. Most public mutators change the composition model and then the timeline, usually ending
 * with removeEmptyVideoTracks and refreshTimeline, and most catch and log exceptions instead of
 * throwing. releaseEditor is the full reconcile, and prepareRefresh calls build instead of
 * releaseEditor while no timeline exists yet.
 */
package app.editor;

import android.text.TextUtils;
import android.util.Size;
import android.widget.RelativeLayout;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoFilter;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsAudioClip;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsAudioTrack;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsTrack;
import com.meicam.sdk.NvsTrackVideoFx;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoFx;
import com.meicam.sdk.NvsVideoTrack;

import app.editor2.CompositionHistory;

import model.JsonModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import log.Logger;

import util.MainHandler;

/**
 * Edits the timeline of a template composition.
 */
public class TemplateEditor extends TemplateTimelineRenderer {

    /**
     * Adds no state of its own: every argument goes to TemplateTimelineRenderer, whose maps,
     * tracks and timeline the methods below read and change.
     */
    public TemplateEditor(JFTBaseActivity activity, TemplateMediaAssetsComposition composition, NvsLiveWindowExt liveWindow, RelativeLayout rootView, Size size) {
        super(activity, composition, liveWindow, rootView, size);
    }

    /**
     * Sets the trim-in of the asset's clip to the range start and the trim-out to start plus
     * duration, calling each change only when the point differs. For a range starting at 1,000,000
     * with duration 4,000,000 the clip is trimmed to 1,000,000 in and 5,000,000 out. It does
     * nothing when the asset has no clip, and it logs any engine exception.
     */
    private void trimClipToRange(MediaAsset asset) {
        try {
            TimeRange range = asset.getRange();
            NvsClip clip = getVideoClip(asset);
            if (clip == null) {
                return;
            }
            if (clip.getTrimIn() != range.getStartTimeL()) {
                clip.changeTrimInPoint(range.getStartTimeL(), true);
            }
            if (clip.getTrimOut() != range.getEndTimeL()) {
                clip.changeTrimOutPoint(range.getStartTimeL() + range.getDurationL(), true);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 移除已改变的素材对应的Clip
     */
    private void removeChangedClips() {
        // An asset's clip is dropped in three cases: its layer changed, its mosaic changed, or it
        // has left the main asset list and changed itself. The tests run in that order and one
        // match is enough, hence the continue statements.
        if (composition == null) {
            return;
        }
        // Matches are only collected while the entry set is walked and are removed after the loop.
        // Removing entries from assetClips during the walk would make the iterator throw
        // ConcurrentModificationException.
        List<MediaAsset> changedAssets = new ArrayList<>();
        List<NvsVideoClip> changedClips = new ArrayList<>();
        for (Map.Entry<MediaAsset, NvsVideoClip> entry : assetClips.entrySet()) {
            MediaAsset asset = entry.getKey();
            boolean contains = composition.getAssets().contains(asset);
            JsonModel layer = findLayerComposition(asset);
            JsonModel mosaic = findMosaicOfAsset(asset);
            if (layer != null && layer.hasChanged()) {
                changedAssets.add(asset);
                changedClips.add(entry.getValue());
                continue;
            }
            if (mosaic != null && mosaic.hasChanged()) {
                changedAssets.add(asset);
                changedClips.add(entry.getValue());
                continue;
            }
            // An asset that is still in the main list is kept here even if it changed, because
            // syncClipsToAssets, run next in releaseEditor, refreshes the clips of listed assets.
            if (!contains && asset.hasChanged()) {
                changedAssets.add(asset);
                changedClips.add(entry.getValue());
            }
        }
        // Each clip is taken off whatever track holds it before its asset loses its map entry.
        // Once the entry is gone, getVideoClip can no longer lead back to the clip.
        for (NvsVideoClip clip : changedClips) {
            removeVideoClip(clip);
        }
        for (MediaAsset asset : changedAssets) {
            assetClips.remove(asset);
        }
    }

    /**
     * Removes from the asset's clip every raw fx whose attachmentTag equals tag, using the list
     * from findRawFxByTag. Nothing happens when the asset has no clip or no such fx exists.
     */
    private void removeRawFxByTag(MediaAsset asset, String tag) {
        NvsVideoClip clip = getVideoClip(asset);
        if (clip == null) {
            return;
        }
        List<NvsVideoFx> fxs = findRawFxByTag(asset, tag);
        if (fxs.isEmpty()) {
            return;
        }
        for (NvsVideoFx fx : fxs) {
            clip.removeRawFx(fx.getIndex());
        }
    }

    /**
     * Collects the main video track's fx that cover the given timeline position and carry
     * attachmentTag equal to tag. The result is an empty list when the track is missing, when
     * nothing sits at the position, or when the engine throws.
     */
    private List<NvsTrackVideoFx> findTrackFxByTag(String tag, long position) {
        List<NvsTrackVideoFx> fxs = new ArrayList<>();
        try {
            NvsVideoTrack track = this.videoTrack;
            if (track == null) {
                return fxs;
            }
            List<NvsTrackVideoFx> fxsAtPosition = track.getTrackVideoFxByPosition(position);
            if (fxsAtPosition == null || fxsAtPosition.size() <= 0) {
                return fxs;
            }
            for (NvsTrackVideoFx fx : fxsAtPosition) {
                // The test is called on tag, so an fx with no attachment just fails to match. tag
                // itself must not be null.
                if (tag.equals(fx.getAttachment("attachmentTag"))) {
                    fxs.add(fx);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return fxs;
    }

    private void removeTrackFxByTag(String tag, long position) {
        if (videoTrack == null) {
            return;
        }
        for (NvsTrackVideoFx fx : findTrackFxByTag(tag, position)) {
            videoTrack.removeTrackVideoFx(fx);
        }
    }

    /**
     * Finds the audio track holding the clip by comparing references across all audio tracks. It
     * returns null when no track holds the clip or when the engine throws.
     */
    private NvsAudioTrack findAudioTrackOfClip(NvsAudioClip clip) {
        try {
            int count = timeline.audioTrackCount();
            for (int i = 0; i < count; i++) {
                NvsAudioTrack track = timeline.getAudioTrackByIndex(i);
                int n = track.getClipCount();
                for (int j = 0; j < n; j++) {
                    if (track.getClipByIndex(j) == clip) {
                        return track;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return null;
    }

    /**
     * Looks the clip up directly in assetClips and scans its raw fx by index for a matching
     * attachmentTag. It gives an empty list for an unmapped asset and a partial list if the engine
     * throws midway.
     */
    private List<NvsVideoFx> findRawFxByTag(MediaAsset asset, String tag) {
        NvsVideoClip clip = assetClips.get(asset);
        List<NvsVideoFx> fxs = new ArrayList<>();
        if (clip == null) {
            return fxs;
        }
        try {
            int count = clip.getRawFxCount();
            for (int i = 0; i < count; i++) {
                NvsVideoFx fx = clip.getRawFxByIndex(i);
                if (tag.equals(fx.getAttachment("attachmentTag"))) {
                    fxs.add(fx);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return fxs;
    }

    /**
     * Removes the clip from every video track that holds it, compared by reference. The break ends
     * only the scan of that track, and removeClip is passed false each time.
     */
    private void removeVideoClip(NvsVideoClip clip) {
        int count = timeline.videoTrackCount();
        for (int i = 0; i < count; i++) {
            NvsVideoTrack track = timeline.getVideoTrackByIndex(i);
            int n = track.getClipCount();
            for (int j = 0; j < n; j++) {
                NvsClip nvsClip = track.getClipByIndex(j);
                if (nvsClip == clip) {
                    track.removeClip(nvsClip.getIndex(), false);
                    break;
                }
            }
        }
    }

    /**
     * Each cover text that already has a timeline fx is updated in place. updateTextEntity with
     * false returns early unless the entity reports a change. A cover text without an fx is added
     * through addVideoTextEntity.
     */
    private void applyCoverTextEntities() {
        if (composition != null && composition.coverVideoTextEntities != null) {
            for (int i = 0; i < composition.coverVideoTextEntities.size(); i++) {
                VideoTextEntity entity = composition.coverVideoTextEntities.get(i);
                if (getTimelineFx(entity) == null) {
                    addVideoTextEntity(entity);
                } else {
                    updateTextEntity(entity, false);
                }
            }
        }
    }

    /**
     * Every effect that currently has a render is stripped first, each removal followed by track
     * cleanup and a refresh. Then every effect in the composition is applied again without a
     * build.
     */
    private void applyEffects() {
        if (composition != null && composition.getEffects() != null) {
            List<VideoEffects> appliedEffects = new ArrayList<>();
            // The keys are copied out before any removal, so the removal calls below do not walk
            // the live effectRenders map.
            for (Map.Entry<VideoEffects, ?> entry : effectRenders.entrySet()) {
                appliedEffects.add(entry.getKey());
            }
            for (VideoEffects effects : appliedEffects) {
                removeEffectFx(effects);
                removeEmptyVideoTracks();
                refreshTimeline();
            }
            for (VideoEffects effects : composition.getEffects()) {
                applyEffect(effects, false);
            }
        }
    }

    /**
     * Appends clips for music that has none and updates music that already has one. It then
     * empties every audio track holding a clip that is not tagged as one of the composition's
     * current music items.
     */
    private void applyAttachedMusic() {
        if (composition != null && composition.getAttachedMusic() != null) {
            for (int i = 0; i < composition.getAttachedMusic().size(); i++) {
                MediaAssetsComposition.AttachedMusic music = composition.getAttachedMusic().get(i);
                if (getAudioClip(music) == null) {
                    // Each newly added music item gets its own freshly appended audio track.
                    appendMusicClip(music, timeline.appendAudioTrack());
                } else {
                    updateAttachedMusic(music);
                }
            }
            int count = timeline.audioTrackCount();
            for (int i = 0; i < count; i++) {
                NvsAudioTrack track = timeline.getAudioTrackByIndex(i);
                int n = track.getClipCount();
                for (int j = 0; j < n; j++) {
                    Object attachment = track.getClipByIndex(j).getAttachment("attachedMusic");
                    // 清除不再属于当前合成的音乐轨
                    if (!(attachment instanceof MediaAssetsComposition.AttachedMusic)
                            || !composition.getAttachedMusic().contains(attachment)) {
                        // removeAllClips leaves the track empty, so the rest of its clips need no
                        // check and the scan moves on to the next track.
                        track.removeAllClips();
                        break;
                    }
                }
            }
            // removeEmptyAudioTrack deletes at most one empty track per call, so a second emptied
            // track can remain until a later call.
            removeEmptyAudioTrack();
        }
    }

    private void applyVideoTextEntities() {
        if (composition != null && composition.videoTextEntities != null) {
            // The timelineFxs entries are copied first because removeTextEntities changes what the
            // map holds.
            for (Map.Entry<?, ?> entry : new ArrayList<>(timelineFxs.entrySet())) {
                // A text fx survives if its key is in either the normal or the cover text list.
                // This test also reads coverVideoTextEntities, so that list must not be null when
                // any text fx exists.
                if (!composition.videoTextEntities.contains(entry.getKey())
                        && !composition.coverVideoTextEntities.contains(entry.getKey())) {
                    removeTextEntities(entry.getKey());
                }
            }
            for (int i = 0; i < composition.videoTextEntities.size(); i++) {
                applyTextEntity(composition.videoTextEntities.get(i));
            }
        }
    }

    /**
     * A valid Bezier speed curve takes precedence over the constant speed field. Both calls pass
     * the negation of isChangVoice as their second argument. The timeline is refreshed even when
     * the asset has no clip.
     */
    public void applySpeed(MediaAsset asset) {
        try {
            NvsClip clip = assetClips.get(asset);
            if (clip != null) {
                MediaAsset.BezierSpeed bezierSpeed = asset.getBezierSpeed();
                if (bezierSpeed != null && bezierSpeed.isValid()) {
                    clip.changeCurvesVariableSpeed(bezierSpeed.formatPoints(), !asset.isChangVoice);
                } else {
                    clip.changeSpeed(asset.speed.floatValue(), !asset.isChangVoice);
                }
            }
            refreshTimeline();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Applies the asset's transform to its clip. A layer asset uses its layer's size and rotation.
     * Any other asset uses a scale of 1.0 on both axes and no rotation.
     */
    public void applyAssetTransformLayout(MediaAsset asset) {
        try {
            NvsVideoClip clip = getVideoClip(asset);
            if (clip != null) {
                LayerAssetComposition layer = findLayerComposition(asset);
                if (layer != null) {
                    applyAssetTransform(clip, asset, layer.size, layer.rotation);
                } else {
                    applyAssetTransform(clip, asset, new Point(1.0, 1.0), 0.0F);
                }
            }
            removeEmptyVideoTracks();
            refreshTimeline();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Applies only the progress layer. The name does not mean that everything is refreshed.
     */
    public void refreshAll() {
        applyProgressLayer();
    }

    public void refreshAndCommit() {
        refreshBackground(true);
    }

    /**
     * The background blur is applied before the background. Track cleanup and the timeline refresh
     * happen only when commit is true, which lets releaseEditor batch them at its end.
     */
    public void refreshBackground(boolean commit) {
        try {
            applyBackgroundBlur();
            applyBackground();
            if (commit) {
                removeEmptyVideoTracks();
                refreshTimeline();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 刷新文字
     */
    public void refreshTextEntities(List<VideoTextEntity> entities) {
        // Each entity is added to the text list if missing, given its fx, and rebound to its
        // asset. The single refreshTimeline after the loop covers the whole batch.
        try {
            for (VideoTextEntity e : entities) {
                addVideoTextEntity(e);
                composition.refreshTextBindAsset(e);
            }
            refreshTimeline();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Reapplies adjustments only when the asset has a clip, and does not refresh the timeline.
     */
    public void applyAssetClip(MediaAsset mediaAsset) {
        NvsVideoClip videoClip = getVideoClip(mediaAsset);
        if (videoClip != null) {
            applyAdjustments(mediaAsset, videoClip);
        }
    }

    /**
     * Does nothing without a composition or timeline. It lists the music, appends it, rebinds
     * assets, drops one empty audio track and refreshes.
     */
    public void addAttachedMusic(MediaAssetsComposition.AttachedMusic am) {
        if (composition == null || timeline == null) {
            return;
        }
        // The list check keeps the music from being listed twice when it is added again.
        if (!composition.getAttachedMusic().contains(am)) {
            composition.getAttachedMusic().add(am);
        }
        // A clip is appended on a fresh audio track on every call, even for music that was already
        // listed. updateAttachedMusic therefore removes the old clip before calling this method.
        appendMusicClip(am, timeline.appendAudioTrack());
        composition.refreshAllBindAsset();
        removeEmptyAudioTrack();
        refreshTimeline();
    }

    /**
     * The asset's id-tagged fx are removed first so a re-applied filter does not stack, and a main
     * asset's zoom fx, removed with them, is re-added. A layer asset uses its own track and a main
     * asset uses the main track. An empty remoteFilterUrl just clears the filter.
     */
    public void applyFilter(MediaAsset mediaAsset) {
        try {
            removeFxByTag(mediaAsset.getId());
            VideoFilter filter = mediaAsset.getFilter();
            NvsVideoTrack track = findLayerTrack(mediaAsset);
            if (filter != null && !TextUtils.isEmpty(filter.remoteFilterUrl)) {
                applyAssetFilter((track == null ? videoTrack : track), mediaAsset);
            }
            if (track == null) {
                applyZoomMode(videoTrack, mediaAsset);
            }
            removeEmptyVideoTracks();
            refreshTimeline();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Lists the text among the cover texts only if it is absent, then gives it a timeline fx
     * through addTextEntity.
     */
    public void addCoverTextEntity(VideoTextEntity textEntity) {
        if (!composition.coverVideoTextEntities.contains(textEntity)) {
            composition.coverVideoTextEntities.add(textEntity);
        }
        addTextEntity(textEntity);
    }

    /**
     * Moves or re-times the text's fx to the entity's current range, or creates the fx when the
     * text has none.
     */
    public void applyTextEntity(VideoTextEntity text) {
        NvsTimelineVideoFx textFx = timelineFxs.get(text);
        if (textFx != null) {
            TimeRange range = text.getTimeRange();
            // When the stored range's duration is within 2 of the new one, the fx is shifted as a
            // whole. For example, an fx with in point 1,000,000 and a new start of 2,000,000 is
            // moved by 1,000,000, and its length is kept.
            if (textFx.getAttachment("range") != null && textFx.getAttachment("range") instanceof TimeRange && Math.abs(((TimeRange) textFx.getAttachment("range")).getDurationL() - range.getDurationL()) < 2) {
                textFx.movePosition(range.getStartTimeL() - textFx.getInPoint());
                textFx.setAttachment("range", range);
            } else {
                // changeInPoint returns the point actually set. If the engine set a different
                // point than the one asked for, the fx is rebuilt from the entity through
                // addTextEntity instead.
                if (textFx.changeInPoint(range.getStartTimeL()) != range.getStartTimeL()) {
                    addTextEntity(text);
                    refreshTimeline();
                    return;
                }
                // The out point gets the same check. A mismatch there also rebuilds the fx, and
                // the range attachment is then left as it was.
                if (textFx.changeOutPoint(range.getStartTimeL() + range.getDurationL()) != range.getStartTimeL() + range.getDurationL()) {
                    addTextEntity(text);
                    refreshTimeline();
                    return;
                }
                textFx.setAttachment("range", range);
            }
        } else {
            addTextEntity(text);
        }
        refreshTimeline();
    }

    /**
     * Lists the effect in the composition if it is absent, then dispatches on its kind. A null
     * effect is ignored.
     */
    public void applyEffect(VideoEffects effect, boolean needBuild) {
        if (effect == null) {
            return;
        }
        try {
            if (!composition.getEffects().contains(effect)) {
                composition.getEffects().add(effect);
            }
            // Local effects go only to applyLocalEffect. The build, track cleanup, refresh and
            // asset rebinding below run only for non-local effects.
            if(effect.isLocalEffect()) {
                applyLocalEffect(effect);
            } else {
                if (effect.type == VideoEffects.EffectsType.filter && effect.filter != null) {
                    addFilterEffect(effect);
                } else if (effect.type == VideoEffects.EffectsType.faceMask && effect.faceMask != null) {
                    addFaceMaskFx(effect);
                } else if (effect.getRemoteEffect() != null) {
                    // The key from buildEffectKey is the tag that the fx helpers below attach to
                    // what they create.
                    String tag = buildEffectKey(effect);
                    switch (effect.getRemoteEffect().type) {
                        case video:
                            addAlphaVideoEffect(effect, tag);
                            break;
                        case shader:
                            applyRemoteShaders(effect, tag);
                            break;
                        // Remote types other than video and shader receive all three kinds:
                        // shaders, image frames and the PAG effect.
                        default:
                            applyRemoteShaders(effect, tag);
                            applyImageFrameEffect(effect, tag);
                            addPagEffect(effect, tag);
                            break;
                    }
                }
                // Callers that apply many effects in a row pass false, so the timeline is not
                // rebuilt for each one.
                if (needBuild) {
                    build();
                }
                removeEmptyVideoTracks();
                refreshTimeline();
                composition.refreshAllBindAsset();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 更新文字
     */
    public void updateTextEntity(VideoTextEntity textEntity, boolean refreshTxt) {
        // With refreshTxt the fx is removed and created again from scratch. Without it the fx is
        // updated through applyTextEntity, and only when the entity reports a change.
        if (refreshTxt) {
            removeTextFxs(textEntity);
            addTextEntity(textEntity);
        } else {
            if (!textEntity.hasChanged()) {
                return;
            }
            applyTextEntity(textEntity);
        }
    }

    /**
     * Appends the layer's clip on a newly appended video track and applies its mask keyframes. The
     * layers' smart time is rebound only after the timeline refresh.
     */
    public void addLayer(LayerAssetComposition layer) {
        try {
            appendLayerClip(layer, timeline.appendVideoTrack());
            applyMaskKeyframes(layer.getAsset());
            removeEmptyVideoTracks();
            refreshTimeline();
            composition.rebindLayerSmartTime();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Removes the transition fx tagged "trans" at the media's clip out point, or at the playhead
     * when the media has no clip. It then applies the given transition pair at index.
     */
    public void updateTransition(MediaAsset media, MediaAsset.ClipTranslationPair clipTranslationPair, int index) {
        try {
            NvsClip clip = getVideoClip(media);
            long timelineCurrentPosition = NvsStreamingContext.getInstance().getTimelineCurrentPosition(timeline);
            removeTrackFxByTag("trans", clip != null ? clip.getOutPoint() : timelineCurrentPosition);
            applyTransition(clipTranslationPair, index);
            removeEmptyVideoTracks();
            refreshTimeline();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Lists the text among the normal texts only if it is absent, then gives it a timeline fx.
     */
    public void addVideoTextEntity(VideoTextEntity text) {
        if (!composition.videoTextEntities.contains(text)) {
            composition.videoTextEntities.add(text);
        }
        addTextEntity(text);
    }

    public void addCompositionWatermark(WatermarkingEntity entity) {
        List<WatermarkingEntity> wms = composition.getWatermarks();
        if (!wms.contains(entity)) {
            wms.add(entity);
        }
        // The entity is marked invalid before addWatermark receives it.
        entity.setValid(false);
        addWatermark(entity);
    }

    /**
     * Clears the built-in transition at index on the main track. The transition pair is reset on
     * both sides: the tail of the clip at index and the header of the clip after it, when one
     * exists.
     */
    public void resetTransitionAt(int index) {
        if (videoTrack == null) {
            return;
        }
        try {
            videoTrack.setBuiltinTransition(index, "");
            MediaAsset header = getAssetOfClip(videoTrack.getClipByIndex(index));
            if (header != null) {
                header.videoTranslationPair.resetTail();
            }
            // The last clip has no following clip, so the second reset is skipped for it.
            if (videoTrack.getClipCount() > index + 1) {
                MediaAsset tail = getAssetOfClip(videoTrack.getClipByIndex(index + 1));
                if (tail != null) {
                    tail.videoTranslationPair.resetHeader();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Keyframes are always applied on the main video track. The filter, removed with the zoom fx
     * under the asset's id, is re-added there too.
     */
    public void applyAssetKeyframes(MediaAsset mediaAsset) {
        removeFxByTag(mediaAsset.getId());
        // Unlike applyFilter, applyAssetFilter is called here without checking for a remote filter
        // URL.
        applyAssetFilter(videoTrack, mediaAsset);
        applyZoomMode(videoTrack, mediaAsset);
        removeEmptyVideoTracks();
        refreshTimeline();
    }

    /**
     * Deletes the first audio track that has no clips, then runs the video-track cleanup.
     */
    public void removeEmptyAudioTrack() {
        int count = timeline.audioTrackCount();
        for (int i = 0; i < count; i++) {
            NvsTrack nvsTrack = timeline.getAudioTrackByIndex(i);
            if (nvsTrack.getClipCount() <= 0) {
                timeline.removeAudioTrack(nvsTrack.getIndex());
                removeEmptyVideoTracks();
                // The loop stops after one removal because the indices and the count read before
                // the loop no longer match the timeline.
                break;
            }
        }
    }

    /**
     * Builds a separate timeline, not the editor's own, that holds only the main assets. It uses
     * 30 fps and 44100 Hz stereo audio, and transitions are set per index. The caller owns the
     * result and releases it with releaseTimeline.
     */
    public NvsTimeline createPreviewTimeline() {
        // Init
        NvsRational videoFps = new NvsRational(30, 1);
        NvsAudioResolution audioResolution = new NvsAudioResolution();
        audioResolution.sampleRate = 44100;
        audioResolution.channelCount = 2;
        NvsTimeline timeline = streamingContext.createTimeline(videoResolution, videoFps, audioResolution);
        //Video track
        NvsVideoTrack track = timeline.appendVideoTrack();

        List<MediaAsset> mediaAssets = composition.getAssets();
        if (mediaAssets != null) {
            for (int i = 0; i < mediaAssets.size(); i++) {
                MediaAsset media = mediaAssets.get(i);
                // Each asset is appended with its list index, so clip i corresponds to asset i.
                appendAssetClip(track, media, i);
            }
            for (int i = 0; i < track.getClipCount(); i++) {
                track.setBuiltinTransition(i, "");
            }
        }
        return timeline;
    }

    public void removeChromaKey(MediaAsset mediaAsset) {
        removeFxByTagFromAsset(mediaAsset, "chroma");
    }

    public void removeAllTextEntities() {
        List<VideoTextEntity> videoTextEntities = new ArrayList<>(composition.videoTextEntities);
        for (VideoTextEntity videoTextEntity : videoTextEntities) {
            removeTextEntities(videoTextEntity);
        }
    }

    @Override
    protected void applyPostProcess() {
        
    }

    @Override
    protected void prepareEditor() {
        List<MediaAsset> mediaAssets = composition.getAssets();
        if (mediaAssets != null) {
            for (int i = 0; i < mediaAssets.size(); i++) {
                MediaAsset media = mediaAssets.get(i);
                NvsClip clip = assetClips.get(media);
                if (clip != null) {
                    refreshAssetPosition(media);
                    // A clip is moved only when slot i holds some other clip. After slot i is
                    // fixed, later moves do not disturb it.
                    if (clip != videoTrack.getClipByIndex(i)) {
                        videoTrack.moveClip(clip.getIndex(), i);
                    }
                } else {
                    clip = appendAssetClip(videoTrack, media, i);
                    // The mediaAsset attachment lets getAssetOfClip map the clip back to its
                    // asset. The containsKey check keeps an existing entry from being replaced.
                    if (clip != null && !assetClips.containsKey(media)) {
                        clip.setAttachment("mediaAsset", media);
                        assetClips.put(media, (NvsVideoClip) clip);
                    }
                }
            }
            int total = videoTrack.getClipCount();
            // Extra clips past the asset count are removed from the highest index down, so each
            // removal leaves the lower indices still to remove unchanged.
            for (int i = total - 1; i >= mediaAssets.size(); i--) {
                videoTrack.removeClip(i, false);
            }
            for (int i = 0; i < total; i++) {
                videoTrack.setBuiltinTransition(i, "");
            }
            refreshTimeline();
        }
    }

    /**
     * Removes the music's clip from its audio track, forgets it in musicClips and removes its text
     * fx. The music stays in the composition's music list.
     */
    public void removeAttachedMusic(MediaAssetsComposition.AttachedMusic music) {
        try {
            NvsClip clip = getAudioClip(music);
            if (clip != null) {
                int count = timeline.audioTrackCount();
                for (int i = 0; i < count; i++) {
                    NvsAudioTrack track = timeline.getAudioTrackByIndex(i);
                    int n = track.getClipCount();
                    for (int j = 0; j < n; j++) {
                        NvsClip nvsClip = track.getClipByIndex(j);
                        if (nvsClip == clip) {
                            track.removeClip(clip.getIndex(), false);
                            break;
                        }
                    }
                }
                // The musicClips entry and the texts are removed only when a clip was found.
                musicClips.remove(music);
                removeMusicTexts(music);
            }
            // An empty audio track left behind is deleted, one track per call.
            removeEmptyAudioTrack();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * 获取当前时间下的素材层
     */
    public List<LayerAssetComposition> getLayersAtTime(long currentPosition) {
        // Returns the layers whose clip spans the position, both ends included. Layers without a
        // clip are never returned.
        List<LayerAssetComposition> layers = new ArrayList<>();
        for (LayerAssetComposition layer : composition.layers) {
            NvsClip clip = getVideoClip(layer.asset);
            if (clip != null && clip.getInPoint() <= currentPosition && clip.getOutPoint() >= currentPosition) {
                layers.add(layer);
            }
        }
        return layers;
    }

    /**
     * Accepts Object but acts only on a VideoEffects. Playback stops first, then the effect's fx
     * is removed and the effect leaves the composition list.
     */
    public void removeEffect(Object effect) {
        try {
            if (effect instanceof VideoEffects) {
                VideoEffects effects = (VideoEffects) effect;
                stopPlaybackIfActive();
                removeEffectFx(effects);
                composition.getEffects().remove(effects);
                removeEmptyVideoTracks();
                refreshTimeline();
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * 当前播放时间下的文字entity
     */
    public List<VideoTextEntity> getTextEntitiesAtTime(long time) {
        // Only the normal text list is searched, not the cover texts. The in and out points both
        // count as inside.
        List<VideoTextEntity> entities = new ArrayList<>();
        for (VideoTextEntity entity : composition.videoTextEntities) {
            NvsTimelineVideoFx timelineVideoFx = getTimelineFx(entity);
            if (timelineVideoFx != null && timelineVideoFx.getInPoint() <= time && timelineVideoFx.getOutPoint() >= time) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Removes the asset's clip from the track that holds it, its map entry, and the first layer
     * whose asset is this same instance. Nothing happens for null or clip-less assets.
     */
    public void removeAsset(MediaAsset assets) {
        if (assets == null) {
            return;
        }
        try {
            NvsClip clip = getVideoClip(assets);
            if (clip == null) {
                return;
            }
            int count = timeline.videoTrackCount();
            for (int i = 0; i < count; i++) {
                NvsVideoTrack track = timeline.getVideoTrackByIndex(i);
                int n = track.getClipCount();
                for (int j = 0; j < n; j++) {
                    NvsClip nvsClip = track.getClipByIndex(j);
                    if (nvsClip == clip) {
                        track.removeClip(clip.getIndex(), false);
                        break;
                    }
                }
            }
            assetClips.remove(assets);
            // The loop breaks right after removing, so it never keeps iterating a list it has just
            // changed.
            for (LayerAssetComposition layer : composition.layers) {
                if (layer.asset == assets) {
                    composition.layers.remove(layer);
                    break;
                }
            }
            removeEmptyVideoTracks();
            refreshTimeline();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 获取当前时间下的背景音乐
     */
    public MediaAssetsComposition.AttachedMusic getAttachedMusicAtTime(long startTime) {
        // Returns the first music whose computed range contains startTime, both ends included, or
        // null when none does.
        for (MediaAssetsComposition.AttachedMusic music : composition.getAttachedMusic()) {
            TimeRange range = getMusicTimeRange(music);
            if (startTime >= range.getStartTimeL() && startTime <= range.getStartTimeL() + range.getDurationL()) {
                return music;
            }
        }
        return null;
    }

    /**
     * Removes the clip and map entry of each layer's asset, skipping assets without a clip. All of
     * the given layers then leave composition.layers, including the skipped ones.
     */
    public void removeLayers(List<LayerAssetComposition> layerAssets) {
        try {
            for (LayerAssetComposition layerAsset : layerAssets) {
                MediaAsset asset = layerAsset.getAsset();
                NvsClip clip = getVideoClip(asset);
                if (clip == null) {
                    continue;
                }
                int count = timeline.videoTrackCount();
                for (int i = 0; i < count; i++) {
                    NvsVideoTrack track = timeline.getVideoTrackByIndex(i);
                    int n = track.getClipCount();
                    for (int j = 0; j < n; j++) {
                        NvsClip nvsClip = track.getClipByIndex(j);
                        if (nvsClip == clip) {
                            track.removeClip(clip.getIndex(), false);
                            break;
                        }
                    }
                }
                assetClips.remove(asset);
            }
            composition.layers.removeAll(layerAssets);
            removeEmptyVideoTracks();
            refreshTimeline();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Appends a throwaway track and clip for the asset to read a curve-speed position mapping. The
     * track is removed on both return paths. The result is 0 when the clip could not be appended
     * or the asset has no valid speed curve.
     */
    public long getSpeedAdjustedPosition(MediaAsset asset, long pointOnTimeLine) {
        NvsVideoTrack track = timeline.appendVideoTrack();
        NvsClip append = track.appendClip(composition.getUrl(asset));
        if (append != null) {
            MediaAsset.BezierSpeed bezierSpeed = asset.getBezierSpeed();
            if (bezierSpeed != null && bezierSpeed.isValid()) {
                append.changeCurvesVariableSpeed(bezierSpeed.formatPoints(), !asset.isChangVoice);
                long clipPos = append.GetClipPosByTimelinePosCurvesVariableSpeed(pointOnTimeLine);
                timeline.removeVideoTrack(track.getIndex());
                return clipPos;
            }
        }
        timeline.removeVideoTrack(track.getIndex());
        return 0;
    }

    /**
     * Removes the mosaic from the composition and its first track fx whose effect attachment is
     * this same mosaic. It does not refresh the timeline.
     */
    public void removeMosaic(MosaicLayer mosaic) {
        composition.mosaics.remove(mosaic);
        for (NvsTrackVideoFx fx : mosaicFxs) {
            if (fx.getAttachment("effect") == mosaic) {
                videoTrack.removeTrackVideoFx(fx);
                mosaicFxs.remove(fx);
                // Returning right after the removal means mosaicFxs is never iterated again once
                // it has been changed.
                return;
            }
        }
    }

    /**
     * Walks the main assets in order, subtracting each one's composited time from the playhead
     * until the remainder fits. It returns the asset and the offset into it, or null when the
     * playhead lies past all assets or an exception occurs.
     */
    public AssetPosition findAssetAtPlayhead() {
        try {
            long timelineCurrentPosition = streamingContext.getTimelineCurrentPosition(timeline);
            for (MediaAsset media : composition.getAssets()) {
                // Composited times are scaled by 1e6 to match the playhead. With times of 2 and 3
                // and a playhead of 3,500,000, the first asset leaves 1,500,000, and the second is
                // returned with offset 1,500,000. Because the test is strictly greater than zero,
                // a playhead of exactly 2,000,000 returns the first asset at 2,000,000.
                if (timelineCurrentPosition - (media.getCompositedTime(this) * 1e6) > 0) {
                    timelineCurrentPosition -= (media.getCompositedTime(this) * 1e6);
                } else {
                    return new AssetPosition(media, timelineCurrentPosition);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
        return null;
    }

    /**
     * Removes the fx of every text in the music's text list and then the fx tied to the music
     * itself, without changing any list. It ignores null.
     */
    public void removeMusicTexts(MediaAssetsComposition.AttachedMusic am) {
        if (am == null) {
            return;
        }
        List<VideoTextEntity> textEntities = am.musicText.videoTextEntities;
        if (!textEntities.isEmpty()) {
            for (VideoTextEntity entity : textEntities) {
                removeTextFxs(entity);
            }
        }
        removeTextFxs(am);
        refreshTimeline();
    }

    /**
     * Returns a window of width baseTime centred on the playhead and clamped at 0. baseTime is
     * stored in the field and derived from the screen width.
     */
    public TimeRange getPreviewRange() {
        if (videoTrack == null) {
            // Without a main track the window defaults to 0 with a length of 1,000,000.
            return TimeRange.fromMicrosecond(0, 1000000);
        }
        long currentPosition = streamingContext.getTimelineCurrentPosition(timeline);
        if (currentPosition > videoTrack.getDuration()) {
            // A playhead beyond the track end is pulled back to 1000 before the end.
            currentPosition = videoTrack.getDuration() - 1000;
        }
        baseTime = (ScreenUtils.unscaleToLong(ScreenUtils.getScreenWidth((activity)), activity));
        // With the playhead at 5,000,000 and baseTime at 2,000,000, the window starts at
        // 4,000,000. With the playhead at 500,000 it starts at 0. The length stays baseTime either
        // way.
        return TimeRange.fromMicrosecond(currentPosition - baseTime / 2f <= 0 ? 0 : (long) (currentPosition - baseTime / 2f), baseTime);
    }

    /**
     * Removes all given texts' fx in one call, then drops each text from one list. The list is the
     * cover list when the composition is a cover, and the normal list otherwise, whichever list
     * the text sits in.
     */
    public void removeTextEntities(Object... textEntities) {
        removeTextFxs(textEntities);
        for (Object textEntity : textEntities) {
            if (composition.isCover) {
                composition.coverVideoTextEntities.remove(textEntity);
            } else {
                composition.videoTextEntities.remove(textEntity);
            }
        }
    }

    /**
     * 获取当前时间下素材的TimeRange
     */
    public TimeRange getAssetTimeRange(MediaAsset mediaAsset) {
        // A clip gives its in point and its length. Without a clip, a mosaic gives its showing
        // time and its asset's range duration. Otherwise an empty TimeRange is returned.
        NvsClip clip = getClipForAsset(mediaAsset);
        if (clip != null) {
            return TimeRange.fromMicrosecond(clip.getInPoint(), clip.getOutPoint() - clip.getInPoint());
        }
        MosaicLayer mosaic = findMosaicOfAsset(mediaAsset);
        return mosaic != null ? TimeRange.fromMicrosecond(mosaic.getShowingTimeL(), mosaic.asset.range.getDurationL()) :
                new TimeRange();
    }

    /**
     * The counterpart to createPreviewTimeline: it removes the given timeline from the streaming
     * context.
     */
    public void releaseTimeline(NvsTimeline pTimeline) {
        streamingContext.removeTimeline(pTimeline);
    }

    @Override
    public long getLayerStartTime(LayerAssetComposition layer) {
        // A negative showing time is clamped to 0, so layers never start before the timeline.
        long time = layer.getShowingTimeL();
        if (time < 0) {
            return 0;
        }
        return time;
    }

    /**
     * Works in microseconds. A negative start is moved to 0 and shortens the duration by the same
     * amount. The length is then cut at the main track's end and finally multiplied by the music's
     * speed. With a start of -2 seconds, a trim length of 10 seconds, a track of 6,000,000 and a
     * speed of 1.5, the result starts at 0 with a length of 9,000,000.
     */
    public TimeRange getMusicTimeRange(MediaAssetsComposition.AttachedMusic am) {
        TimeRange range = am.getMusicTrimRange();
        long start = (long) (am.getStartTime() * 1e6);
        long duration = (long) (range.getDuration() * 1e6);
        if (start < 0) {
            duration -= Math.abs(start);
            start = 0;
        }
        long trackDuration = videoTrack.getDuration();
        long length = start + duration > trackDuration ? trackDuration - start : duration;
        return TimeRange.fromMicrosecond(start, (long) (length * am.speed));
    }

    /**
     * Removes the watermark from the list and its fx, seeks to the current position, and refreshes
     * the timeline 60 ms later on the main thread instead of right away.
     */
    public void removeWatermark(WatermarkingEntity entity) {
        composition.getWatermarks().remove(entity);
        removeWatermarkFx(entity);
        seekTimelineTo(getCurrentPosition(), 0);
        MainHandler.getInstance().postOnMainDelayed(this::refreshTimeline, 60L);
    }

    public TimeRange getTextTimeRange(VideoTextEntity text) {
        // Returns the text fx's in point and length, or an empty TimeRange when the text has no
        // fx.
        NvsTimelineVideoFx fx = getTimelineFx(text);
        return fx != null ? TimeRange.fromMicrosecond(fx.getInPoint(), fx.getOutPoint() - fx.getInPoint()) :
                new TimeRange();
    }


    /**
     * For every layer whose freeze-frame is off, turns clip freezing off and restores the volume
     * as a gain of volume/100 on both channels, so 80 becomes 0.8. Layers with freeze-frame on and
     * layers without a clip are left alone.
     */
    public void updateFreezeFrames() {
        for (LayerAssetComposition layer : composition.getLayers()) {
            MediaAsset media = layer.getAsset();
            if (!media.getFreezeFrame().isFreezeFrameEnable()) {
                NvsVideoClip clip = getVideoClip(layer.asset);
                if (clip == null) {
                    continue;
                }
                clip.enableClipFreezeFrame(false);
                clip.setVolumeGain(media.getVolume() / 100f, media.getVolume() / 100f);
            }
        }
    }

    /**
     * Divides the main track's microsecond duration by 1e6, giving 0 when there is no main track.
     */
    public double getTimelineDurationSeconds() {
        if (videoTrack == null) {
            return 0;
        }
        return videoTrack.getDuration() / 1e6;
    }

    public void setSeekingCallback(NvsStreamingContext.SeekingCallback callback) {
        streamingContext.setSeekingCallback(callback);
    }

    /**
     * Reads the mediaAsset attachment set when the clip was registered. It returns null for a null
     * clip, a missing or foreign attachment, or an engine exception.
     */
    public MediaAsset getAssetOfClip(NvsVideoClip clip) {
        if (clip == null) {
            return null;
        }
        try {
            Object attachment = clip.getAttachment("mediaAsset");
            if (attachment instanceof MediaAsset) {
                return (MediaAsset) attachment;
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
        return null;
    }

    /**
     * Writes the volume field of every main asset as 0 or 100, and sets each clip's gain to 0 or
     * 1.0 to match.
     */
    public void setAllMuted(boolean mute) {
        for (MediaAsset m : composition.getAssets()) {
            m.volume = mute ? 0 : 100;
            NvsClip clip = getVideoClip(m);
            if (clip != null) {
                clip.setVolumeGain(m.volume / 100f, m.volume / 100f);
            }
        }
    }

    /**
     * Matches by reference, not by id, and returns the first mosaic holding this exact asset, or
     * null.
     */
    public MosaicLayer findMosaicOfAsset(MediaAsset mediaAsset) {
        for (MosaicLayer mosaic : composition.mosaics) {
            if (mosaic.asset == mediaAsset) {
                return mosaic;
            }
        }
        return null;
    }

    /**
     * The given layer asset plays normally, with freeze off and its volume restored. Other layers
     * without freeze-frame enabled are frozen at their in point and muted. Layers that already
     * have freeze-frame enabled are left untouched. Layers without a clip are skipped.
     */
    public void updateFreezeFrameState(MediaAsset asset) {
        for (LayerAssetComposition layer : composition.getLayers()) {
            if (asset == layer.getAsset()) {
                NvsVideoClip clip = getVideoClip(layer.asset);
                if (clip == null) {
                    continue;
                }
                clip.enableClipFreezeFrame(false);
                clip.setVolumeGain(asset.getVolume() / 100f, asset.getVolume() / 100f);
            } else {
                MediaAsset media = layer.getAsset();
                if (!media.getFreezeFrame().isFreezeFrameEnable()) {
                    NvsVideoClip clip = getVideoClip(layer.asset);
                    if (clip == null) {
                        continue;
                    }
                    clip.enableClipFreezeFrame(true);
                    clip.setClipFreezeFrameTrimPosition(clip.getInPoint());
                    clip.setVolumeGain(0, 0);
                }
            }
        }
    }

    /**
     * On a throwaway track, returns {clip length, start offset, end offset}. The offsets are the
     * timeline positions of the trim range's start and end under the speed curve, measured from
     * the clip's in point. It returns null when there is no valid curve, the append fails or the
     * curve is rejected. The temporary track is removed in both cases.
     */
    public long[] computeSpeedCurveOffsets(MediaAsset asset, TimeRange trimRange) {
        MediaAsset.BezierSpeed bezierSpeed = asset.getBezierSpeed();
        if (bezierSpeed != null && bezierSpeed.isValid()) {
            NvsVideoTrack track = timeline.appendVideoTrack();
            NvsClip clip = track.appendClip(composition.getUrl(asset));
            if (clip != null && clip.changeCurvesVariableSpeed(bezierSpeed.formatPoints(), !asset.isChangVoice)) {
                long originalLength = clip.getOutPoint() - clip.getInPoint();
                long startOffset = clip.GetTimelinePosByClipPosCurvesVariableSpeed(trimRange.getStartTimeL()) - clip.getInPoint();
                long endOffset = clip.GetTimelinePosByClipPosCurvesVariableSpeed(trimRange.getStartTimeL() + trimRange.getDurationL()) - clip.getInPoint();
                timeline.removeVideoTrack(track.getIndex());
                return new long[]{originalLength, startOffset, endOffset};
            }
            timeline.removeVideoTrack(track.getIndex());
        }
        return null;
    }

    public void stopPlaybackIfActive() {
        // Calls stopPlayback only when the engine reports state 3.
        if (getEngineState() == 3) {
            stopPlayback();
        }
    }

    /**
     * Playback is stopped and the composition recorded in history before any reconciliation. The
     * history record is what updateAttachedMusic and removeRemoteEffect later consult. Each step
     * has its own try so that one failure does not skip the rest. Stale clips are removed and the
     * main track synced first, its transitions reapplied, so later steps work on the current asset list.
     */
    public void releaseEditor() {
        NvsStreamingContext.getInstance().stop(4);
        CompositionHistory.Companion.getInstance().markChangedAgainstCurrent(composition);
        try {
            removeChangedClips();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        try {
            syncClipsToAssets(false);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        try {
            applyTransitions();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        // A cover whose image comes from the album only gets its cover texts. Background, layers,
        // mosaics, effects, texts, music, watermarks and the final refresh are all skipped.
        if (composition.isCover && composition.coverImageFromAlbum) {
            try {
                applyCoverTexts();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        } else {
            try {
                refreshBackground(false);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            try {
                applyLayers();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            try {
                applyMosaics();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            try {
                applyEffects();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            // Normal texts are reconciled first, so removing stale fx can consult both lists
            // before the cover texts are added or updated.
            try {
                applyVideoTextEntities();
                if (composition.isCover) {
                    applyCoverTextEntities();
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            try {
                refreshAll();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            try {
                applyAttachedMusic();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            try {
                applyWatermarks();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            // The commit steps held back by the earlier false arguments run here once: empty
            // tracks are removed, assets rebound and the timeline refreshed.
            try {
                removeEmptyVideoTracks();
                composition.refreshAllBindAsset();
                refreshTimeline();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Does for every main asset what applyFilter does for one main asset: removes its id-tagged
     * fx, adds the remote filter if one is set, and re-adds the zoom fx, all on the main track.
     */
    public void applyAllFilters() {
        try {
            for (MediaAsset mediaAsset : composition.getAssets()) {
                removeFxByTag(mediaAsset.getId());
                VideoFilter filter = mediaAsset.getFilter();
                if (filter != null && !TextUtils.isEmpty(filter.remoteFilterUrl)) {
                    applyAssetFilter(videoTrack, mediaAsset);
                }
                applyZoomMode(videoTrack, mediaAsset);
            }
            removeEmptyVideoTracks();
            refreshTimeline();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * For each main asset, removes the "trans" fx at its clip's out point and applies its
     * transition pair at its list index. The cleanup and refresh run once at the end.
     */
    public void resetAllTransitions() {
        List<MediaAsset> assets = composition.getAssets();
        for (int i = 0; i < assets.size(); i++) {
            MediaAsset media = assets.get(i);
            NvsClip clip = getVideoClip(media);
            // The playhead is read on every iteration, as the fallback position for an asset
            // without a clip.
            long pos = NvsStreamingContext.getInstance().getTimelineCurrentPosition(timeline);
            if (clip != null) {
                pos = clip.getOutPoint();
            }
            removeTrackFxByTag("trans", pos);
            applyTransition(media.videoTranslationPair, i);
        }
        removeEmptyVideoTracks();
        refreshTimeline();
    }

    /**
     * The committing form of applyAnimation.
     */
    public void applyAnimationAndRefresh(MediaAsset mediaAsset){
        applyAnimation(mediaAsset, true);
    }

    /**
     * Does nothing for an asset without a clip. Otherwise it rebuilds the clip's animations, with
     * track cleanup and refresh only when commit is true.
     */
    public void applyAnimation(MediaAsset mediaAsset, boolean commit) {
        try {
            NvsVideoClip videoClip = getVideoClip(mediaAsset);
            if (videoClip == null) {
                return;
            }
            // The "anim" fx are cleared both from the tag lookup and from the clip's raw fx, so
            // repeated calls do not stack animations.
            removeFxByTagFromAsset(mediaAsset, "anim");
            removeRawFxByTag(mediaAsset, "anim");
            applyAnimations(mediaAsset, videoClip);
            if (commit) {
                removeEmptyVideoTracks();
                refreshTimeline();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Returns early when the history reports the music unchanged. If the music has no clip, it is
     * simply added. Otherwise its clip and texts are removed before it is added again.
     */
    public void updateAttachedMusic(MediaAssetsComposition.AttachedMusic music) {
        if (!CompositionHistory.Companion.getInstance().checkMusicChanged(music)) {
            return;
        }
        NvsAudioClip clip = getAudioClip(music);
        if (clip == null) {
            addAttachedMusic(music);
            return;
        }
        // The track is searched by clip reference, and the clip is removed only when a holding
        // track is found.
        NvsTrack track = findAudioTrackOfClip(clip);
        if (track != null) {
            track.removeClip(clip.getIndex(), false);
        }
        removeMusicTexts(music);
        addAttachedMusic(music);
        composition.refreshAllBindAsset();
    }

    /**
     * Sets the clip's gain on both channels to volume/100, so a volume of 50 gives 0.5. Assets
     * without a clip are ignored.
     */
    public void applyVolume(MediaAsset ma) {
        NvsClip clip = getVideoClip(ma);
        if (clip == null) {
            return;
        }
        clip.setVolumeGain(ma.getVolume() / 100f, ma.getVolume() / 100f);
    }

    /**
     * An absent or invalid chroma key removes any chroma fx. A valid key is applied only when no
     * chroma fx exists yet, so an existing fx is kept as it is.
     */
    public void applyChromaFx(MediaAsset mediaAsset) {
        if (mediaAsset == null) {
            return;
        }
        if (mediaAsset.chroma == null || !mediaAsset.chroma.valid()) {
            removeFxByTagFromAsset(mediaAsset, "chroma");
        } else {
            List<NvsVideoFx> fxs = findFxByTag(mediaAsset, "chroma");
            if (fxs == null || fxs.size() <= 0) {
                applyChroma(mediaAsset);
            }
        }
    }

    /**
     * A layer asset's clip is removed and appended again through removeLayerClip. A main asset's
     * clip is only re-trimmed to its range.
     */
    public void refreshAssetPosition(MediaAsset asset) {
        LayerAssetComposition layer = findLayerComposition(asset);
        if (layer != null) {
            removeLayerClip(layer);
        } else {
            trimClipToRange(asset);
        }
    }


    /**
     * Acts only on remote effects the history reports as changed. Removing the effect from the
     * list and its fx, then applying it again, lists it anew and rebuilds its fx.
     */
    public void removeRemoteEffect(VideoEffects effects) {
        if (effects != null && effects.getRemoteEffect() != null) {
            if (!CompositionHistory.Companion.getInstance().checkEffectChanged(effects)) {
                return;
            }
            composition.getEffects().remove(effects);
            removeEffectFx(effects);
            applyEffect(effects, false);
            removeEmptyVideoTracks();
            refreshTimeline();
        }
    }

    /**
     * Removes the layer asset's clip from every track holding it, then adds the layer again
     * through addLayer on a new track. This re-applies whatever is set when a layer clip is
     * appended.
     */
    public void removeLayerClip(LayerAssetComposition layerAsset) {
        if (layerAsset == null) {
            return;
        }
        if (timeline == null) {
            return;
        }
        MediaAsset mediaAsset = layerAsset.asset;
        NvsVideoClip clip = assetClips.get(mediaAsset);
        // The layer passed to addLayer is looked up again from the asset, not taken from the
        // argument.
        LayerAssetComposition layer = findLayerComposition(mediaAsset);

        int count = timeline.videoTrackCount();
        for (int i = 0; i < count; i++) {
            NvsVideoTrack videoTrack = timeline.getVideoTrackByIndex(i);
            int n = videoTrack.getClipCount();
            for (int j = 0; j < n; j++) {
                NvsClip nvsClip = videoTrack.getClipByIndex(j);
                if (clip == nvsClip) {
                    videoTrack.removeClip(j, false);
                    break;
                }
            }
        }
        addLayer(layer);
        removeEmptyVideoTracks();
        refreshTimeline();
        composition.rebindLayerSmartTime();
    }

    /**
     * Applies mask keyframes only when the clip has no mask attachment yet. The timeline is
     * refreshed even when nothing was applied.
     */
    public void applyMaskIfMissing(MediaAsset asset) {
        NvsVideoClip clip = getVideoClip(asset);
        if (clip != null && clip.getAttachment("mask") == null) {
            applyMaskKeyframes(asset);
        }
        refreshTimeline();
    }

    /**
     * The order matters. Missing clips are appended, clips whose asset left the composition are
     * removed, the remaining clips are refreshed, and finally clips are moved into composition
     * order. trimTracksToDuration always runs. The other cleanup, rebinding and refresh run
     * only when commit is true.
     */
    public void syncClipsToAssets(boolean commit) {
        if (composition == null || composition.getAssets() == null || videoTrack == null) {
            return;
        }
        try {
            // Indices of clips whose asset has left the composition. A clip with no mediaAsset
            // attachment maps to null and is collected too, unless the list contains null.
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < composition.getAssets().size(); i++) {
                MediaAsset asset = composition.getAssets().get(i);
                NvsClip clip = getVideoClip(asset);
                if (clip == null) {
                    appendAssetClip(videoTrack, asset, i);
                }
            }
            // The appended clips stand between the old ones, so every clip is looked at, the
            // last first, and each removal leaves the indices still to remove in place.
            int count = videoTrack.getClipCount();
            for (int i = count - 1; i >= 0; i--) {
                NvsVideoClip clip = videoTrack.getClipByIndex(i);
                MediaAsset asset = getAssetOfClip(clip);
                if (!composition.getAssets().contains(asset)) {
                    indices.add(i);
                }
            }
            // The indices were gathered from the last clip down. With stale clips at 1 and 4,
            // index 4 is removed first, so index 1 still names the right clip.
            for (Integer index : indices) {
                videoTrack.removeClip(index, commit);
            }
            int n = videoTrack.getClipCount();
            for (int i = 0; i < n; i++) {
                NvsVideoClip clip = videoTrack.getClipByIndex(i);
                MediaAsset asset = getAssetOfClip(clip);
                if (composition.getAssets().contains(asset)) {
                    // Each clip still in use is refreshed without committing. The cleanup and
                    // refresh are left to the end of this method.
                    refreshMediaAsset(asset, false);
                }
            }
            for (int i = 0; i < composition.getAssets().size(); i++) {
                MediaAsset asset = composition.getAssets().get(i);
                // A clip is moved only when slot i holds a clip that is not the asset's own,
                // taking the asset's clip from wherever it currently sits.
                NvsVideoClip clip = videoTrack.getClipByIndex(i);
                if (clip != null && getAssetOfClip(clip) != asset) {
                    NvsClip assetClip = getVideoClip(asset);
                    if (assetClip != null) {
                        videoTrack.moveClip(assetClip.getIndex(), i);
                    }
                }
            }
            // Runs whatever the commit flag says.
            trimTracksToDuration();
            if (commit) {
                removeEmptyVideoTracks();
                composition.refreshAllBindAsset();
                refreshTimeline();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Drops the asset's chroma fx, so a changed key is applied again, then refreshes it with commit.
     */
    public void refreshAsset(MediaAsset mediaAsset) {
        removeChromaKey(mediaAsset);
        refreshMediaAsset(mediaAsset, true);
    }

    /**
     * Brings one asset's clip in line with the asset: file path, speed, volume, animation, chroma
     * and transform. What happens after that depends on whether the asset is a main asset, a layer
     * asset or neither.
     */
    public void refreshMediaAsset(MediaAsset asset, boolean commit) {
        try {
            NvsVideoClip clip = assetClips.get(asset);
            MosaicLayer mosaic = findMosaicOfAsset(asset);
            // Mosaic assets are drawn by mosaic fx, not clips, so they are skipped entirely.
            if (mosaic != null) {
                return;
            }
            if (clip == null) {
                Logger.log(TAG, "invalid refreshMediaAsset: " + asset);
                // A missing clip is appended over the asset's range on a newly appended video
                // track and registered in assetClips.
                clip = timeline.appendVideoTrack().appendClip(composition.getUrl(asset),
                        asset.range.getStartTimeL(),
                        asset.range.getDurationL());
                assetClips.put(asset, clip);
            }
            if (clip == null) {
                return;
            }
            // The path is always set again, so a replaced source file takes effect on an existing
            // clip.
            clip.changeFilePath(composition.getUrl(asset));
            MediaAsset.BezierSpeed bezierSpeed = asset.getBezierSpeed();
            if (bezierSpeed != null && bezierSpeed.isValid()) {
                clip.changeCurvesVariableSpeed(bezierSpeed.formatPoints(),
                        !asset.isChangVoice);
            } else {
                clip.changeSpeed(asset.speed.floatValue(), !asset.isChangVoice);
            }
            clip.setVolumeGain(asset.getVolume() / 100f,
                    asset.getVolume() / 100f);
            applyAnimation(asset, commit);
            applyChromaFx(asset);
            applyAssetTransformLayout(asset);
            // Main assets also get their position, keyframes and mask applied again.
            if (composition.getAssets().contains(asset)) {
                refreshAssetPosition(asset);
                applyAssetKeyframes(asset);
                applyMaskKeyframes(asset);
                if (commit) {
                    removeEmptyVideoTracks();
                    refreshTimeline();
                    composition.refreshAllBindAsset();
                }
            } else {
                // For an asset outside the main list, a layer asset's clip found on the timeline
                // is re-positioned. A clip with no layer behind it is removed from its track.
                LayerAssetComposition valid = findLayerComposition(asset);
                int count = timeline.videoTrackCount();
                if (valid != null) {
                    for (int i = 0; i < count; i++) {
                        NvsVideoTrack videoTrack = timeline.getVideoTrackByIndex(i);
                        int n = videoTrack.getClipCount();
                        for (int j = 0; j < n; j++) {
                            NvsClip nvsClip = videoTrack.getClipByIndex(j);
                            if (clip == nvsClip) {
                                refreshAssetPosition(asset);
                                return;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        NvsVideoTrack videoTrack = timeline.getVideoTrackByIndex(i);
                        int n = videoTrack.getClipCount();
                        for (int j = 0; j < n; j++) {
                            NvsClip nvsClip = videoTrack.getClipByIndex(j);
                            if (clip == nvsClip) {
                                videoTrack.removeClip(j, false);
                                if (commit) {
                                    removeEmptyVideoTracks();
                                    refreshTimeline();
                                    composition.refreshAllBindAsset();
                                }
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    // ---- Names the handlers use for the operations above ----

    public NvsTimeline getTimeline() {
        return timeline;
    }

    public void setTimeline(NvsTimeline timeline) {
        // Replaces the timeline reference only and does not rebuild any tracks.
        this.timeline = timeline;
    }

    /** Stops playback if it runs, else starts it; CoverTemplatePlayer overrides it. */
    public void togglePlayback() {
        playOrStop();
    }

    /** Puts the composition's progress layer on the timeline, or clears a removed one. */
    public void reset() {
        refreshAll();
        refreshTimeline();
    }

    /** Brings the timeline in line with the composition after the handlers changed it. */
    public void prepareRefresh() {
        // The first refresh (the presenters' handlers refresh as they are made) builds the timeline.
        if (timeline == null) {
            build();
            return;
        }
        releaseEditor();
    }

    // ---- assets and layers ----

    /** The track fx that draws an asset without a clip of its own (a shape layer), or null. */
    public NvsTrackVideoFx getAssetFx(MediaAsset asset) {
        return assetTrackFxs.get(asset);
    }

    /**
     * The index of the layer that holds the asset (a collage cell's layers share it), or -1 when
     * no layer holds it.
     */
    public int getClipIndex(MediaAsset asset) {
        // A null asset also gives -1.
        LayerAssetComposition layer = asset == null ? null : findLayerComposition(asset);
        return layer == null ? -1 : layer.index;
    }

    /** Finds the layer whose asset has the same id, for an asset that was copied from the layer's. */
    public LayerAssetComposition findLayerForAsset(MediaAsset asset) {
        if (asset == null || asset.getId() == null) {
            return null;
        }
        for (LayerAssetComposition layer : composition.getLayers()) {
            if (layer.asset != null && asset.getId().equals(layer.asset.getId())) {
                return layer;
            }
        }
        return null;
    }

    /** A layer's blend mode is set when its clip is appended, so the clip is appended again. */
    public void applyBlend(MediaAsset asset) {
        refreshAssetPosition(asset);
        refreshTimeline();
    }

    public void onLayerMaskChanged(MediaAsset asset) {
        // Applies the mask keyframes again and refreshes the timeline.
        applyMaskKeyframes(asset);
        refreshTimeline();
    }

    /** Re-appends every layer's clip, e.g. after the layers' cells moved. */
    public void refreshLayers() {
        // Each layer goes through removeLayerClip, which appends its clip again on a new track.
        for (LayerAssetComposition layer : new ArrayList<>(composition.getLayers())) {
            removeLayerClip(layer);
        }
    }

    /** Rebuilds the mosaic fx from composition.mosaics. */
    public void refreshMosaics() {
        applyMosaics();
        refreshTimeline();
    }

    /** Removes a mosaic's asset with its mosaic, any other asset with its clip. */
    public void deleteAsset(MediaAsset asset) {
        // A mosaic asset has no clip, so it is removed through its mosaic and the timeline is
        // refreshed here. Any other asset goes to removeAsset, which refreshes by itself.
        MosaicLayer mosaic = findMosaicOfAsset(asset);
        if (mosaic != null) {
            removeMosaic(mosaic);
            refreshTimeline();
        } else {
            removeAsset(asset);
        }
    }

    // ---- texts ----

    public void removeTextEntity(VideoTextEntity text) {
        // Removes the text from its list and its fx, then refreshes.
        removeTextEntities(text);
        refreshTimeline();
    }

    public void removeTexts(VideoTextEntity[] texts) {
        // The cast passes the array itself as the varargs array, so each text is handled
        // separately rather than the whole array being treated as one element.
        removeTextEntities((Object[]) texts);
        refreshTimeline();
    }

    public void removeAllTexts() {
        // Removes every normal text and its fx, then refreshes the timeline.
        removeAllTextEntities();
        refreshTimeline();
    }

    // ---- effects, transitions, watermarks ----

    /** Applies the effect again, e.g. over its new range. */
    public void updateEffect(VideoEffects effect) {
        if (effect == null) {
            return;
        }
        // The old fx are removed first, so applying the effect again does not leave two copies.
        removeEffectFx(effect);
        applyEffect(effect, false);
    }

    public void removeTransition(int index) {
        // Clears the transition at index on the main track, resets the pair on both neighbouring
        // clips, then refreshes.
        resetTransitionAt(index);
        refreshTimeline();
    }

    /** Adds the watermark again over its current range. */
    public void updateWatermarking(WatermarkingEntity entity) {
        removeWatermarkFx(entity);
        // The old watermark fx is removed first, so adding it again does not draw two copies.
        addCompositionWatermark(entity);
        refreshTimeline();
    }

    // ---- music ----

    /**
     * Called before the music's fields change: records the composition as it is now, the undo
     * point and the state that updateAttachedMusic compares the music against.
     */
    public void prepareMusicUpdate(MediaAssetsComposition.AttachedMusic music) {
        CompositionHistory.Companion.getInstance().recordEdit(composition, "音乐");
    }

    /**
     * Pairs a main asset with an offset into it, as returned by findAssetAtPlayhead.
     */
    public static class AssetPosition {
        private final MediaAsset asset;
        /**
         * The offset from the start of the asset's segment on the timeline, in the same units as
         * the playhead.
         */
        private final long positionUs;

        public AssetPosition(MediaAsset asset, long positionUs) {
            this.asset = asset;
            this.positionUs = positionUs;
        }

        public MediaAsset getAsset() {
            return asset;
        }

        public long getAssetPosition() {
            // Maps the timeline offset into the source by scaling it with the asset's speed and
            // adding the range start. A start of 1,000,000, an offset of 1,500,000 and a speed of
            // 2 give 4,000,000.
            return asset.getRange().getStartTimeL() + (long) (positionUs * asset.speed);
        }

        public long getPositionUs() {
            return positionUs;
        }
    }
}
