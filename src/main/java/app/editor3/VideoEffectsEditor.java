/*
 * Builds and edits the preview timeline for a template composition. On top of the base editor it
 * manages one puzzle overlay fx, a set of per-adjustment colour and filter fx, and the
 * composition's list of effects. State is shared through the inherited composition, timeline and
 * videoTrack. Adjustment fx are found again through named attachments on the video track, and the
 * puzzle fx through a field. build() creates the timeline and then runs its other steps only if a
 * video track exists, and the edit methods work on that same track. Each edit refreshes the
 * timeline, and a puzzle change also commits.
 */
package app.editor3;

import app.editor.TemplateEditor;
import app.editor.TemplateTimelineRenderer;
import app.effects.AdjustBlurEffect;
import app.effects.ColorAdjustEffect;
import app.effects.ParticleEffect;
import app.effects.VignettingEffect;

import android.text.TextUtils;
import android.util.Size;
import android.widget.RelativeLayout;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoAdjust;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsTrackVideoFx;

import config.ConfigManager;
import log.Logger;
import puzzle.PuzzleVideoFxRenderer;

import java.util.Iterator;
import java.util.List;

public class VideoEffectsEditor extends TemplateEditor {

    /**
     * Handle of the single puzzle overlay fx. Null means none is on the track, and applyPuzzle
     * only adds an fx while this is null.
     */
    private NvsTrackVideoFx puzzleFx;

    /**
     * Passes a null model with the preview size to the shared puzzle config before any puzzle is
     * applied.
     */
    public VideoEffectsEditor(JFTBaseActivity activity, TemplateMediaAssetsComposition composition,
                              NvsLiveWindowExt liveWindowExt, RelativeLayout recyclerView, Size previewSize) {
        super(activity, composition, liveWindowExt, recyclerView, previewSize);
        ConfigManager.getInstance().setPuzzleConfig(null, previewSize);
    }

    /**
     * Matches by id only and ignores all other fields.
     */
    private static boolean isSameEffect(VideoEffects effects, VideoEffects other) {
        return other.getId().equals(effects.getId());
    }

    @Override
    protected void applyTimelineEffects() {
        if (composition != null && composition.getEffects() != null) {
            for (int i = 0, trackCount = timeline.videoTrackCount(); i < trackCount; ++i) {
                applyTrackEffects(timeline.getVideoTrackByIndex(i), composition.getEffects());
            }
        }
    }

    /**
     * Replaces by id. Every entry whose id equals the new one's is removed (TextUtils.equals, so
     * two null ids also match), then the new effect is appended. For example, [a, b, a'] where a'
     * has a's id, given a new a'', becomes [b, a'']. The list must be mutable, since entries are
     * removed through the iterator and the new one is added.
     */
    public void setEffect(VideoEffects videoEffects) {
        List<VideoEffects> list = this.composition.getEffects();
        for (Iterator<VideoEffects> iter = list.iterator(); iter.hasNext(); ) {
            VideoEffects videoEffect = iter.next();
            if (TextUtils.equals(videoEffect.getId(), videoEffects.getId())) {
                iter.remove();
            }
        }
        list.add(videoEffects);
        applyTimelineEffects();
        refreshTimeline();
    }

    /**
     * The base release runs first, and post-processing runs after it.
     */
    @Override
    public void releaseEditor() {
        super.releaseEditor();
        applyPostProcess();
    }

    /**
     * A null model is ignored. Each call stores the model and preview size in the shared config,
     * but the custom fx, spanning the track from 0 to its duration, is created only the first
     * time. Later calls keep that fx and its renderer and only refresh and commit.
     */
    public void applyPuzzle(PuzzleImgModel puzzleImgModel) {
        if (puzzleImgModel == null) {
            return;
        }
        ConfigManager.getInstance().setPuzzleConfig(puzzleImgModel, this.composition.getVideoPreviewSize());
        if (this.puzzleFx == null) {
            this.puzzleFx = this.videoTrack.addCustomTrackVideoFx(0, this.videoTrack.getDuration(), new PuzzleVideoFxRenderer(puzzleImgModel, this.composition.getVideoPreviewSize()));
        }
        refreshAndCommit();
        refreshTimeline();
    }

    /**
     * Keeps one fx per adjustment in step with the asset's VideoAdjust values. Nothing happens
     * without a shared config or a VideoAdjust, and any exception is logged.
     */
    public void applyVideoAdjust(MediaAsset mediaAsset) {
        try {
            ConfigManager configManager = ConfigManager.getInstance();
            if (configManager.getConfig() == null) {
                return;
            }

            VideoAdjust videoAdjust = mediaAsset.getVideoAdjust();
            if (videoAdjust == null) {
                return;
            }

            {
                // Every block follows one rule. A nonzero value adds an fx over the whole track
                // once, names it and stores it as a track attachment under the same key, and a
                // zero value removes it. Example: brightness 0.4 with no "brightness" attachment
                // adds one ColorAdjustEffect. A second call with 0.4 or 0.7 adds nothing, because
                // the attachment exists. Brightness 0 removes the fx and clears the attachment.
                if (videoAdjust.getBrightness() != 0) {
                    if (isAttachmentMissing("brightness")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ColorAdjustEffect(composition, videoAdjust, "brightness"));
                        feaModuleFX.setAttachment("name", "brightness");
                        videoTrack.setAttachment("brightness", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("brightness");
                }
                if (videoAdjust.getContrast() != 0) {
                    if (isAttachmentMissing("contrast")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ColorAdjustEffect(composition, videoAdjust, "contrast"));
                        feaModuleFX.setAttachment("name", "contrast");
                        videoTrack.setAttachment("contrast", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("contrast");
                }
                if (videoAdjust.getExposure() != 0) {
                    if (isAttachmentMissing("exposure")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ColorAdjustEffect(composition, videoAdjust, "exposure"));
                        feaModuleFX.setAttachment("name", "exposure");
                        videoTrack.setAttachment("exposure", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("exposure");
                }
                if (videoAdjust.getSaturation() != 0) {
                    if (isAttachmentMissing("saturation")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ColorAdjustEffect(composition, videoAdjust, "saturation"));
                        feaModuleFX.setAttachment("name", "saturation");
                        videoTrack.setAttachment("saturation", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("saturation");
                }
                if (videoAdjust.getGamma() != 0) {
                    if (isAttachmentMissing("gamma")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ColorAdjustEffect(composition, videoAdjust, "gamma"));
                        feaModuleFX.setAttachment("name", "gamma");
                        videoTrack.setAttachment("gamma", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("gamma");
                }
                if (videoAdjust.getLuminance() != 0) {
                    if (isAttachmentMissing("luminance")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ColorAdjustEffect(composition, videoAdjust, "luminance"));
                        feaModuleFX.setAttachment("name", "luminance");
                        videoTrack.setAttachment("luminance", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("luminance");
                }
                if (videoAdjust.getVibrance() != 0) {
                    if (isAttachmentMissing("vibrance")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ColorAdjustEffect(composition, videoAdjust, "vibrance"));
                        feaModuleFX.setAttachment("name", "vibrance");
                        videoTrack.setAttachment("vibrance", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("vibrance");
                }
                // Particle and vignetting use their own effect classes instead of
                // ColorAdjustEffect.
                if (videoAdjust.getParticle() != 0) {
                    if (isAttachmentMissing("particle")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ParticleEffect(composition, videoAdjust));
                        feaModuleFX.setAttachment("name", "particle");
                        videoTrack.setAttachment("particle", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("particle");
                }
                if (videoAdjust.getVignetting() != 0) {
                    if (isAttachmentMissing("vignetting")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new VignettingEffect(composition, videoAdjust));
                        feaModuleFX.setAttachment("name", "vignetting");
                        videoTrack.setAttachment("vignetting", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("vignetting");
                }
                // Fade, shappen and blur test for greater than zero instead of nonzero, so a
                // negative value removes their fx.
                if (videoAdjust.getFade() > 0) {
                    if (isAttachmentMissing("fade")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ColorAdjustEffect(composition, videoAdjust, "fade"));
                        feaModuleFX.setAttachment("name", "fade");
                        videoTrack.setAttachment("fade", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("fade");
                }
                if (videoAdjust.getShappen() > 0) {
                    if (isAttachmentMissing("shappen")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new ColorAdjustEffect(composition, videoAdjust, "shappen"));
                        feaModuleFX.setAttachment("name", "shappen");
                        videoTrack.setAttachment("shappen", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("shappen");
                }
                // Blur uses AdjustBlurEffect.
                if (videoAdjust.getBlur() > 0) {
                    if (isAttachmentMissing("blur")) {
                        NvsTrackVideoFx feaModuleFX = videoTrack.addCustomTrackVideoFx(0,
                                videoTrack.getDuration(),
                                new AdjustBlurEffect(composition, videoAdjust));
                        feaModuleFX.setAttachment("name", "blur");
                        videoTrack.setAttachment("blur", feaModuleFX);
                    }
                } else {
                    removeAttachedFx("blur");
                }
            }
        } catch (Exception e) {
            Logger.error(TemplateTimelineRenderer.TAG, e);
        }
    }

    /**
     * Removes the overlay if there is one and clears the handle, so the next applyPuzzle adds a
     * new fx. The timeline is refreshed in either case.
     */
    public void removePuzzle() {
        if (this.puzzleFx != null) {
            this.videoTrack.removeTrackVideoFx(puzzleFx);
            this.puzzleFx = null;
        }
        refreshTimeline();
    }

    /**
     * Whether an attachment is present, not the VideoAdjust value, decides whether an fx already
     * exists.
     */
    private boolean isAttachmentMissing(String name) {
        return videoTrack.getAttachment(name) == null;
    }

    /**
     * Only an NvsTrackVideoFx attachment is removed and cleared, and any other value, or none, is
     * left as it is.
     */
    private void removeAttachedFx(String name) {
        final Object object = videoTrack.getAttachment(name);
        if (object instanceof NvsTrackVideoFx) {
            NvsTrackVideoFx nvsTrackVideoFx = (NvsTrackVideoFx) object;
            videoTrack.removeTrackVideoFx(nvsTrackVideoFx);
            videoTrack.setAttachment(name, null);
        }
    }

    /**
     * Playback is stopped first. Tagged fx are removed only when the effect has a filter. The
     * composition then drops every entry with the same id, empty video tracks are pruned and the
     * timeline is refreshed. Errors are logged, and the steps after a failing one are skipped.
     */
    public void removeEffect(VideoEffects effects) {
        try {
            stopPlaybackIfActive();
            if (effects.filter != null) {
                removeFxByTag(effects.getId());
            }
            this.composition.getEffects().removeIf(next -> isSameEffect(effects, next));
            removeEmptyVideoTracks();
            refreshTimeline();
        } catch (Exception e) {
            Logger.error(TemplateTimelineRenderer.TAG, e);
        }
    }

    /**
     * The build steps run in a fixed order, each in its own try, so a failing step is logged and
     * the rest still run. Without a composition the timeline is not initialised, and without a
     * video track none of the later steps run. The editor is returned in every case.
     */
    @Override
    public TemplateTimelineRenderer build() {
        if (this.composition != null) {
            try {
                initTimeline();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
        }
        if (this.videoTrack != null) {
            try {
                // Clearing the cache and dropping the puzzle fx first means a rebuild starts with
                // no overlay and a null puzzle handle.
                clearStreamingCache();
                removePuzzle();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
            try {
                prepareEditor();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
            try {
                applyAssetTransforms();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
            try {
                applyBackgroundBlur();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
            try {
                applyBackground();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
            try {
                applyLayers();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
            try {
                // Local composition effects are applied before remote effects and texts, and
                // trimming runs last.
                applyTimelineEffects();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
            try {
                applyRemoteEffects();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
            try {
                applyVideoTexts();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
            try {
                trimTracksToDuration();
            } catch (Exception e) {
                Logger.error(TemplateTimelineRenderer.TAG, e);
            }
        }
        return this;
    }
}
