/*
 * Builds a preview and export timeline for a template composition on the streaming SDK and keeps
 * it in step with later edits. build() first recreates the timeline and its main video track, then
 * runs a fixed sequence of steps: per-asset transforms, filters, zoom, blur, masks, animations,
 * background, effects, layers, mosaics, texts, transitions, progress bar, music, watermarks and a
 * final trim. Each step runs in its own try block, so one failing step is logged and the rest
 * still run. The maps declared at the top link each model object to the SDK clip or fx made for
 * it, so single edits can later remove or replace just that object. Seeks are coalesced through
 * one SeekTask posted to the main handler.
 */
package app.editor;

import android.text.TextUtils;
import android.util.Size;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.luck.picture.lib.tools.MediaUtils;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AnimationBean;
import com.aldatro.video.model.EffectBlendBean;
import com.aldatro.video.model.ParamsSettingBean;
import com.aldatro.video.ui.template.model.AssetAnimation;
import com.aldatro.video.ui.template.model.ClipTransInfo;
import com.aldatro.video.ui.template.model.FreezeFrame;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAsset.BezierSpeed;
import com.aldatro.video.ui.template.model.MediaAsset.ClipTranslationPair;
import com.aldatro.video.ui.template.model.MediaAsset.ClipTranslationType;
import com.aldatro.video.ui.template.model.MediaAsset.MediaType;
import com.aldatro.video.ui.template.model.MediaAsset.Metadata;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MediaAssetsComposition.AttachedMusic;
import com.aldatro.video.ui.template.model.MediaAssetsComposition.BackgroundEnv;
import com.aldatro.video.ui.template.model.MediaAssetsComposition.SourceType;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.MosaicLayer.MosaicType;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.ProgressLayer;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.RemoteEffects;
import com.aldatro.video.ui.template.model.RemoteEffects.ImageFrameInfo;
import com.aldatro.video.ui.template.model.RemoteEffects.ShaderInfo;
import com.aldatro.video.ui.template.model.Sticker;
import com.aldatro.video.ui.template.model.Sticker.GifMetadata;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoAdjust;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoEffects.EffectsType;
import com.aldatro.video.ui.template.model.VideoFilter;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsAudioClip;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsAudioTrack;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsColor;
import com.meicam.sdk.NvsCustomVideoFx;
import com.meicam.sdk.NvsFx;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsMaskRegionInfo;
import com.meicam.sdk.NvsObject;
import com.meicam.sdk.NvsPosition2D;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsTrack;
import com.meicam.sdk.NvsTrackVideoFx;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoFx;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;
import com.meicam.sdk.NvsVideoTransition;

import app.effect.BackgroundBlurFilter;
import app.effect.BackgroundColorFilter;
import app.effect.BlendEffectFilter;
import app.effect.ChromaKeyFilter;
import app.effect.CrossfadeFilter;
import app.effect.GlResources;
import app.effect.ImageFrameEffect;
import app.effect.LutEffectFilter;
import app.effect.MusicTextFilter;
import app.effect.PagEffectFilter;
import app.effect.PagStickerFilter;
import app.effect.PagTransitionFilter;
import app.effect.ProgressFilter;
import app.effect.ProgressBarFilter;
import app.effect.ShaderEffect;
import app.effect.ShaderEffectBase;
import app.effect.TextOverlayFilter;
import app.effect.TextureFilter;
import app.effect.TransitionSizeFilter;
import app.effect.WatermarkFilter;
import app.effect.AnimatedWatermarkFilter;
import app.effect.YvTextureFilter;

import app.effects.AdjustBlurEffect;
import app.effects.ColorAdjustEffect;
import app.effects.FlipEffect;
import app.effects.MagnifierBlurEffect;
import app.effects.MagnifierEffect;
import app.effects.MosaicEffect;
import app.effects.ParticleEffect;
import app.effects.ShapeBackgroundEffect;
import app.effects.VignettingEffect;
import app.effects.ZoomOutEffect;
import app.effects.ZoomInEffect;

import app.editor2.KeyframeUtils;
import app.editor2.LensShaders;

import app.shaders.ShaderLibrary;

import app.effect.mask.FaceMaskFilter;

import filter.ColorPassFilter;
import filter.FactorFilter;
import filter.GlFilter;
import filter.MosaicFilter;

import mask.CircleMaskFilter;
import mask.LinerMaskFilter;
import mask.LoveMaskFilter;
import mask.MirrorMaskFilter;
import mask.RectMaskFilter;
import mask.ShapeMaskFilter;

import effectutil.EffectUtils;

import animation.AnimationManager;
import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.ShaderSource;
import util2.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends TemplatePlaybackController. The unqualified streamingContext, activity, composition,
 * liveWindow, layout and listener used below are not declared in this class, so they are
 * inherited. Most public methods assume build() has already created timeline and videoTrack.
 */
public class TemplateTimelineRenderer extends TemplatePlaybackController {
    public static final String TAG = "TemplateTimelineRenderer";
    /**
     * Maps each asset to its clip. appendAssetClip and appendLayerClip overwrite the entry;
     * applyAssetTransform adds one only for replaceable assets that have none yet. Almost every
     * per-asset step looks the clip up here, so an asset with no entry is silently skipped.
     * findAssetByClip does the reverse lookup by scanning this map.
     */
    public final LinkedHashMap<MediaAsset, NvsVideoClip> assetClips = new LinkedHashMap<>();
    /**
     * Holds the shape background track fx made for each SHAPE layer asset, so that appendLayerClip
     * can remove the old fx before it adds a new one.
     */
    public final LinkedHashMap<MediaAsset, NvsTrackVideoFx> assetTrackFxs = new LinkedHashMap<>();
    /**
     * Keyed by Object because it holds fx for VideoTextEntity, WatermarkingEntity and
     * AttachedMusic keys alike. removeTextFxs removes by key for any of them, and it is also how
     * addWatermark replaces an earlier watermark fx.
     */
    public final LinkedHashMap<Object, NvsTimelineVideoFx> timelineFxs = new LinkedHashMap<>();
    public final LinkedHashMap<AttachedMusic, NvsAudioClip> musicClips = new LinkedHashMap<>();
    /**
     * Groups LUT filter and zoom track fx under an asset id or an effect id through
     * registerEffectFx. removeFxByTag drops every fx in one group at once.
     */
    public final Map<String, List<NvsTrackVideoFx>> trackFxsByKey = new HashMap<>();
    /**
     * Mosaic track fx on the main track. applyMosaics removes all of them and rebuilds the list
     * from composition.mosaics.
     */
    protected final List<NvsTrackVideoFx> mosaicFxs = new ArrayList<>();
    /**
     * Crossfade timeline fx for picture-in-picture transitions, one per translation pair.
     * applyTransition replaces the entry for a pair, and applyTransitions removes all of them
     * before it reapplies.
     */
    private final Map<ClipTranslationPair, NvsTimelineVideoFx> transitionFxs = new HashMap<>();
    public NvsTimeline timeline;
    public NvsVideoTrack videoTrack;
    public NvsVideoResolution videoResolution;
    /**
     * Per effect, the fx made for it together with the clips they were appended to and any hidden
     * source clip. removeEffectFx needs this record to undo everything that was added for one
     * effect.
     */
    public final LinkedHashMap<VideoEffects, ClipEffectHolder> effectRenders = new LinkedHashMap<>();
    public long baseTime;
    /**
     * These four GL passes are shared by the blur renderer of every main-track clip. renderPass
     * copies a frame through, colorPass crops it, and blurPassA and blurPassB blur it in two
     * steps. applyBackground hands blurPassB to BackgroundBlurFilter, so the blurred texture it
     * samples is the one last written by a clip renderer.
     */
    private ColorPassFilter colorPass = new ColorPassFilter();
    private GlFilter renderPass;
    private FactorFilter blurPassA;
    private FactorFilter blurPassB;
    /**
     * A single reusable Runnable: seekTimelineTo removes any pending copy before it reposts, so a
     * burst of seeks ends in one seek to the last position.
     */
    private final SeekTask seekTask;

    /**
     * Sets up the GL passes and the preview size only; no timeline exists until build() calls
     * initTimeline.
     */
    public TemplateTimelineRenderer(JFTBaseActivity activity, TemplateMediaAssetsComposition composition, NvsLiveWindowExt liveWindow, RelativeLayout layout, Size previewSize) {
        super(activity, composition, liveWindow, layout);
        this.renderPass = new GlFilter(GlResources.Companion.getPrimaryResources());
        this.blurPassA = new FactorFilter(GlResources.Companion.getBlurPassResources());
        this.blurPassB = new FactorFilter(GlResources.Companion.getSecondaryResources());
        seekTask = new SeekTask();
        this.setPreviewSize(previewSize);
    }

    /**
     * Recreates the timeline from scratch. Video uses the preview size with square pixels at 30
     * fps, and audio is 44.1 kHz stereo. It registers this object for engine, playback and
     * hardware-error callbacks, removes any previous timeline, creates the new one, connects it to
     * the live window when there is one, and appends the main video track.
     */
    protected void initTimeline() {
        clearTimeline();
        // Screen width in pixels, converted through ScreenUtils.unscaleToLong.
        baseTime = ScreenUtils.unscaleToLong(ScreenUtils.getScreenWidth(activity), activity);
        videoResolution = new NvsVideoResolution();
        videoResolution.imageWidth = getPreviewSize().getWidth();
        videoResolution.imageHeight = getPreviewSize().getHeight();
        videoResolution.imagePAR = new NvsRational(1, 1);
        // 视频帧率
        NvsRational videoFps = new NvsRational(30, 1);
        // 音频采样率
        NvsAudioResolution audioRes = new NvsAudioResolution();
        audioRes.sampleRate = 44100;
        audioRes.channelCount = 2;

        // Callbacks are registered again on every rebuild. destroy() sets them back to null.
        streamingContext.setStreamingEngineCallback(this);
        streamingContext.setPlaybackCallback2(this);
        streamingContext.setPlaybackCallback(this);
        streamingContext.setHardwareErrorCallback((code, msg) -> onHardwareError(code, msg));
        // The old timeline is removed from the context before the new one is created, so the
        // context does not keep both.
        if (timeline != null) {
            streamingContext.removeTimeline(timeline);
        }
        // These maps point at clips and fx of the removed timeline, so they must be emptied before
        // new entries are made.
        assetClips.clear();
        musicClips.clear();
        timelineFxs.clear();
        timeline = streamingContext.createTimeline(videoResolution, videoFps, audioRes);
        // Without a live window the timeline is still built and can be exported, but it is not
        // shown.
        if (liveWindow != null) {
            streamingContext.connectTimelineWithLiveWindowExt(timeline, liveWindow);
        }
        // 添加视频轨道
        videoTrack = timeline.appendVideoTrack();
    }

    /**
     * Runs the whole build pipeline and returns this for chaining. Several steps read state that
     * earlier steps leave behind: assetClips entries are used by filters, blur, masks and
     * backgrounds, and trimTracksToDuration runs late so that music and layer tracks added before
     * it are cut to the main track's length. Reordering these steps can change both what is
     * rendered and what gets cleaned up.
     */
    public TemplateTimelineRenderer build() {
        if (composition != null) {
            try {
                initTimeline();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        // videoTrack stays null if initTimeline failed or never ran, and then every step is
        // skipped.
        if (videoTrack != null) {
            try {
                clearStreamingCache();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                prepareEditor();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            // For a cover whose image came from the album, only the cover texts are added and the
            // build stops there. If applyCoverTexts throws, the code falls through and runs the
            // full pipeline instead.
            if (composition.isCover && composition.coverImageFromAlbum) {
                // 相册封面只添加文字
                try {
                    applyCoverTexts();
                    return this;
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
            }
            // Applies chroma, adjustments, crop and keyframe transform, volume and flip to each
            // main asset, and registers replaceable clips in assetClips that later steps look up.
            try {
                applyAssetTransforms();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyAssetFilters();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyZoomModes();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                // Must run before applyBackground, which reads the blur factor this step sets on
                // the shared passes.
                applyBackgroundBlur();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyLayerMasks();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyAssetFlips();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyBackground();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyTimelineEffects();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                // Layers go on newly appended tracks, so they are stacked above the main track and
                // its background fx.
                applyLayers();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyMosaics();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyRemoteEffects();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyVideoTexts();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            // Cover texts are added after the ordinary video texts, so their fx sit later on the
            // timeline.
            if (composition.isCover) {
                try {
                    applyCoverTexts();
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
            }
            try {
                applyTransitions();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyProgressLayer();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                // Music is trimmed to the main track inside appendMusicClip, and
                // trimTracksToDuration below cuts any track that is still longer.
                appendMusicTracks();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyWatermarks();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                trimTracksToDuration();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            try {
                applyPostProcess();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return this;
    }

    /**
     * Applies the transition stored on the pair at source clip index, meaning the cut after that
     * clip. Picture-in-picture pairs become a timeline crossfade. A none tail removes any built-in
     * transition. A remote PAG file, dissolve, page curl, zoom or film map to SDK transitions.
     * Anything else is drawn from shader files, where the first shader is the transition itself
     * and any further shaders become track fx around the cut.
     */
    protected void applyTransition(ClipTranslationPair clipTranslationPair, int index) {
        try {
            // 画中画转场，区别于正常切片的渲染
            if (clipTranslationPair.transWithPInP) {
                // The previous crossfade for this pair is removed first, so that rebuilding one
                // pair does not stack two fx.
                NvsTimelineVideoFx existFx = transitionFxs.get(clipTranslationPair);
                if (existFx != null) {
                    timeline.removeTimelineVideoFx(existFx);
                }
                if (clipTranslationPair.transInfo != null) {
                    // Both file paths are needed. Without them the old fx is still removed and no
                    // new one is added.
                    if (clipTranslationPair.transInfo.toFilePath != null && clipTranslationPair.transInfo.fromFilePath != null) {
                        CrossfadeFilter crossfadeFilter = new CrossfadeFilter(clipTranslationPair.transInfo);
                        crossfadeFilter.setEffectStartTime(clipTranslationPair.transInfo.startTime);
                        crossfadeFilter.setEffectDuration(clipTranslationPair.transInfo.duration);
                        NvsTimelineVideoFx transitionFx = timeline.addCustomTimelineVideoFx(crossfadeFilter.getEffectStartTime(), crossfadeFilter.getEffectDuration(), crossfadeFilter);
                        transitionFxs.put(clipTranslationPair, transitionFx);
                    }
                }
                // Picture-in-picture pairs leave the track's built-in transitions untouched.
                return;
            }
            // 去掉转场
            if (clipTranslationPair.getTail() == ClipTranslationType.none) {
                // An empty built-in name clears the transition at this index. The index is only
                // touched if a transition is actually there.
                if (videoTrack.getTransitionBySourceClipIndex(index) != null) {
                    videoTrack.setBuiltinTransition(index, "");
                }
                return;
            }
            ClipTransInfo clipTransInfo;
            clipTransInfo = EffectUtils.buildTransInfo(composition.editorDirectory, composition.customRatio, activity, clipTranslationPair);
            // The transition spans twice the tail duration. A 0.5 s tail gives 500,000 × 2 =
            // 1,000,000 µs.
            long transDuration = secondsToMicros(clipTranslationPair.getTailDuration()) * 2;
            {
                if (clipTransInfo.translationType == ClipTranslationType.remoteUrl && !TextUtils.isEmpty(clipTransInfo.pagFilePath)) {
                    NvsVideoTransition transition = videoTrack.setCustomVideoTransition(index, new PagTransitionFilter(clipTransInfo.pagFilePath));
                    // If the duration is not positive, the transition keeps the SDK's default
                    // length.
                    if (transition != null && transDuration > 0) {
                        transition.setVideoTransitionDuration(transDuration, 0);
                    }
                    return;
                }
                // 注意：溶解用的是 Fade 的命名
                if (clipTransInfo.translationType == ClipTranslationType.dissolve) {
                    NvsVideoTransition transition = videoTrack.setBuiltinTransition(index, "Fade");
                    if (transition != null && clipTranslationPair.tailDuration > 0) {
                        transition.setVideoTransitionDuration(transDuration, 0);
                    }
                    return;
                }
                if (clipTransInfo.translationType == ClipTranslationType.pageCurl) {
                    NvsVideoTransition transition = videoTrack.setBuiltinTransition(index, "Page Curl");
                    if (transition != null && clipTranslationPair.tailDuration > 0) {
                        transition.setVideoTransitionDuration(transDuration, 0);
                    }
                    return;
                }
                // zoom and film both map to the same built-in transition.
                if (clipTransInfo.translationType == ClipTranslationType.zoom || clipTransInfo.translationType == ClipTranslationType.film) {
                    NvsVideoTransition transition = videoTrack.setBuiltinTransition(index, "Lens Flare");
                    if (transition != null && clipTranslationPair.tailDuration > 0) {
                        transition.setVideoTransitionDuration(transDuration, 0);
                    }
                    return;
                }
            }

            // sdk 不支持的转场自行渲染
            {
                // With no shader files there is nothing to render. The cache key is set to false
                // and the transition stays as it was.
                if (clipTransInfo.transFilePath == null || clipTransInfo.transFilePath.size() == 0) {
                    activity.getCacheManager().put("hasShaderTrans21", false);
                    Logger.logError(TAG, "clipTransInfo transFilePath empty");
                    return;
                }
                // When there is a texture image, only the first shader file is used, and it is
                // paired with that image in one custom transition.
                if (!TextUtils.isEmpty(clipTransInfo.transImgFilePath)) {
                    String shaderSource0 = ShaderSource.readSource(clipTransInfo.transFilePath.get(0));
                    if (TextUtils.isEmpty(shaderSource0)) {
                        Logger.logError(TAG, "cannot load shader " + clipTranslationPair.getTail().name());
                        return;
                    }
                    NvsVideoTransition transition = videoTrack.setCustomVideoTransition(index,
                            new YvTextureFilter(shaderSource0, clipTransInfo.transImgFilePath));
                    if (transition != null && transDuration > 0) {
                        transition.setAttachment("attachmentTag", "trans");
                        transition.setVideoTransitionDuration(transDuration, 0);
                    }
                    return;
                }
                // Shader sources that fail to load are skipped. If only the first one fails, the
                // later shaders are still added as track fx but no transition is set.
                for (int i = 0; i < clipTransInfo.transFilePath.size(); i++) {
                    String shaderSource = ShaderSource.readSource(clipTransInfo.transFilePath.get(i));
                    if (TextUtils.isEmpty(shaderSource)) {
                        Logger.logError(TAG, "cannot load shader " + clipTranslationPair.getTail().name());
                        continue;
                    }
                    // 第一个 shader 作为转场
                    if (i == 0) {
                        NvsVideoTransition transition = videoTrack.setCustomVideoTransition(index, new TransitionSizeFilter(shaderSource));
                        if (transition != null && transDuration > 0) {
                            transition.setVideoTransitionDuration(transDuration, 0);
                        }
                    } else {
                        // 其余层作为特效
                        long startTime = videoTrack.getClipByIndex(index).getOutPoint() - secondsToMicros(clipTranslationPair.getTailDuration());
                        NvsObject customTrackVideoFx = videoTrack.addCustomTrackVideoFx(startTime, transDuration, new ProgressFilter(shaderSource, startTime, transDuration));
                        if (customTrackVideoFx != null) {
                            customTrackVideoFx.setAttachment("attachmentTag", "trans");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * 切片的抠像、调色、变形、翻转
     *
     * @param asset
     * @param nvsVideoClip
     */
    protected void applyAssetEffects(MediaAsset asset, NvsVideoClip nvsVideoClip, Point baseCenter) {
        // Applies per-clip processing to a main-track asset in this order: chroma key, colour
        // adjustments, crop and keyframe transform, then volume for videos, then flip. baseCenter
        // is passed through to MediaAsset.getScale. Volume is a percentage, so 80 gives a gain of
        // 0.8 on both channels.
        if (nvsVideoClip == null || asset == null) {
            return;
        }
        applyChroma(asset);
        applyAdjustments(asset, nvsVideoClip);
        applyAssetTransform(nvsVideoClip, asset, baseCenter, 0);
        if (asset.getMediaType() == MediaType.VIDEO) {
            nvsVideoClip.setVolumeGain(asset.getVolume() / 100f, asset.getVolume() / 100f);
        }
        // 翻转
        Metadata metadata = asset.getMetadata();
        if (metadata == null) {
            return;
        }
        // The flip fx is a raw fx built from the asset's metadata and tagged "flip". Each call
        // appends another one.
        NvsObject object = nvsVideoClip.appendRawCustomFx(new FlipEffect(metadata));
        if (object == null) {
            return;
        }
        object.setAttachment("attachmentTag", "flip");
    }

    /**
     * 切片的裁剪与关键帧变形
     *
     * @param nvsVideoClip
     * @param asset
     */
    protected void applyAssetTransform(final NvsVideoClip nvsVideoClip, final MediaAsset asset, final Point baseCenter, float rotation) {
        // Crops the clip to the asset's crop rectangle with a Mask Generator raw fx, then uses a
        // Transform 2D fx to write scale, translation, anchor, rotation and opacity at each
        // keyframe inside the asset's range. Both fx are stored as clip attachments under their
        // own names and reused on later calls, so repeated calls update them instead of appending
        // new ones.
        if (nvsVideoClip == null || asset == null) {
            return;
        }
        Metadata metadata = asset.getMetadata();
        if (metadata == null) {
            return;
        }
        Size realMeta = this.resolveAssetSize(asset);
        Rect rect = this.getCropRect(asset);
        NvsVideoFx maskFx = nvsVideoClip.getAttachment("Mask Generator") != null ? ((NvsVideoFx) nvsVideoClip.getAttachment("Mask Generator")) : nvsVideoClip.appendRawBuiltinFx("Mask Generator");
        nvsVideoClip.setAttachment("Mask Generator", maskFx);
        if (maskFx != null) {
            maskFx.setAttachment("Mask_TYPE", "CROP");
            NvsMaskRegionInfo regionInfo = new NvsMaskRegionInfo();
            NvsMaskRegionInfo.RegionInfo subRegionInfo = new NvsMaskRegionInfo.RegionInfo(0);
            List<NvsPosition2D> points = new ArrayList<>();
            // The rect is in 0–1 source space with y pointing down, and mask points use −1…1 with
            // y pointing up. A rect of x 0.25, y 0.1, w 0.5, h 0.8 becomes the corners (−0.5,
            // 0.8), (0.5, 0.8), (0.5, −0.8), (−0.5, −0.8).
            points.add(new NvsPosition2D(-1 + 2 * rect.x, 1 - 2 * rect.y));
            points.add(new NvsPosition2D(-1 + 2 * (rect.x + rect.width), 1 - 2 * rect.y));
            points.add(new NvsPosition2D(-1 + 2 * (rect.x + rect.width), 1 - 2 * (rect.y + rect.height)));
            points.add(new NvsPosition2D(-1 + 2 * rect.x, 1 - 2 * (rect.y + rect.height)));
            subRegionInfo.setPoints(points);
            regionInfo.addRegionInfo(subRegionInfo);
            // Keeps the colour inside the region without feathering, and does not invert the
            // region, so everything outside the crop is masked away.
            maskFx.setBooleanVal("Keep RGB", true);
            maskFx.setBooleanVal("Feather Compensation", false);
            maskFx.setBooleanVal("Inverse Region", false);
            maskFx.setArbDataVal("Region Info", regionInfo);
        }

        NvsVideoFx simpleTransform = nvsVideoClip.getAttachment("Transform 2D") != null ?
                (NvsVideoFx) nvsVideoClip.getAttachment("Transform 2D") : nvsVideoClip.appendBuiltinFx("Transform 2D");
        nvsVideoClip.setAttachment("Transform 2D", simpleTransform);
        if (simpleTransform != null) {
            // keyFrameSize records how many keyframes the previous call wrote. All keyframed
            // properties are wiped when either that count or the new count is above one, so stale
            // keyframes at old times cannot survive. With at most one keyframe on both sides, the
            // values at the same time are simply overwritten.
            Object start = simpleTransform.getAttachment("keyFrameSize");
            // 存在多个关键帧时先清空原有关键帧
            if (asset.keyframes.size() > 1 || (start instanceof Integer && ((Integer) start).intValue() > 1)) {
                simpleTransform.removeAllKeyframe("Scale X");
                simpleTransform.removeAllKeyframe("Scale Y");
                simpleTransform.removeAllKeyframe("Trans X");
                simpleTransform.removeAllKeyframe("Trans Y");
                simpleTransform.removeAllKeyframe("Anchor X");
                simpleTransform.removeAllKeyframe("Anchor Y");
                simpleTransform.removeAllKeyframe("Rotation");
                simpleTransform.removeAllKeyframe("Opacity");
            }
            simpleTransform.setBooleanVal("Is Normalized Coord", true);
            // Fits the source into the output frame. A 1920×1080 source in a 1080×1920 frame gives
            // min(0.5625, 1.78) = 0.5625, so unmask is 1080×607. mSize is the cropped part of
            // that; with w 0.5 and h 0.8 it is 540×485.
            float ratio = Math.min((float) this.videoResolution.imageWidth / realMeta.getWidth(),
                    (float) this.videoResolution.imageHeight / realMeta.getHeight());
            Size unmask = new Size((int) (realMeta.getWidth() * ratio), (int) (realMeta.getHeight() * ratio));
            Size mSize = new Size((int) (unmask.getWidth() * rect.width), (int) (unmask.getHeight() * rect.height));
            // The list is copied so that inserting the fallback keyframe does not change the
            // asset's own list. With no keyframes, the asset's metadata becomes one keyframe.
            final List<Keyframe> safeKeyframes = new ArrayList<>(asset.getKeyframes());
            if (safeKeyframes.isEmpty()) {
                safeKeyframes.add(0, asset.metadataToKeyframe());
            }
            // fx 需要最终移动的值
            float endX = -(rect.x * 2 - 1 + rect.width) * unmask.getWidth() / getVideoSize().getWidth();
            float endY = -((1 - rect.y * 2 - rect.height) * unmask.getHeight() / getVideoSize().getHeight());
            for (Keyframe keyframe : safeKeyframes) {
                long relativeTime = keyframe.getTimeL();
                // Keyframe times are in source time. Those outside the asset's range are skipped,
                // and the rest are rebased to the range start, so a keyframe at 3 s in a range
                // starting at 2 s lands 1 s into the clip.
                if (!asset.range.contains(relativeTime)) {
                    continue;
                }

                long timeRelative = relativeTime - asset.range.getStartTimeL();
                double scale = asset.getScale(new Size(videoResolution.imageWidth, videoResolution.imageHeight), mSize, baseCenter, keyframe.scale);
                simpleTransform.setFloatValAtTime("Scale X", scale, timeRelative);
                simpleTransform.setFloatValAtTime("Scale Y", scale, timeRelative);
                // Centre 0.5 maps to 0 and 0 to −1 on x, while y is flipped. The crop offset is
                // added, and the anchor is set to the negated offset so that scaling and rotation
                // pivot about the crop's centre.
                float transX = -(1f - keyframe.center.x * 2) + endX;
                float transY = 1f - keyframe.center.y * 2 + endY;
                simpleTransform.setFloatValAtTime("Trans X", transX, timeRelative);
                simpleTransform.setFloatValAtTime("Trans Y", transY, timeRelative);
                simpleTransform.setFloatValAtTime("Anchor X", -endX, timeRelative);
                simpleTransform.setFloatValAtTime("Anchor Y", -endY, timeRelative);

                // Keyframe rotation is in radians and is negated for the fx, so π/2 becomes −90
                // degrees.
                double angel = -keyframe.rotation * 180.0 / Math.PI;
                simpleTransform.setFloatValAtTime("Rotation", angel, timeRelative);
                simpleTransform.setFloatValAtTime("Opacity", keyframe.opacity, timeRelative);

                simpleTransform.setAttachment("keyFrameSize", safeKeyframes.size());
            }
        }

        // The first clip registered for a replaceable asset wins. The mediaAsset attachment is
        // what getAssetAtPosition reads back.
        if (!assetClips.containsKey(asset) && asset.isReplaceable()) {
            nvsVideoClip.setAttachment("mediaAsset", asset);
            assetClips.put(asset, nvsVideoClip);
        }
    }

    public Size getVideoSize() {
        return new Size(videoResolution.imageWidth, videoResolution.imageHeight);
    }

    protected boolean hasAttachment(NvsVideoClip clip, String tag) {
        return clip.getAttachment(tag) != null;
    }

    /**
     * Stops playback, removes the timeline and detaches the engine callbacks and the live-window
     * click listener. The bookkeeping maps are left as they are; release() clears them.
     */
    public void destroy() {
        stopPlayback();
        if (timeline != null) {
            streamingContext.removeTimeline(timeline);
        }
        if (streamingContext != null) {
            streamingContext.setStreamingEngineCallback(null);
            streamingContext.setPlaybackCallback2(null);
            streamingContext.setPlaybackCallback(null);
            streamingContext.clearCachedResources(false);
        }
        if (liveWindow != null) {
            liveWindow.setOnClickListener(null);
        }
    }

    /**
     * Clears the bookkeeping maps and drops the references to the shared GL passes. The passes' GL
     * objects are released by the blur renderer's onCleanup, not here.
     */
    public void release() {
        stopPlayback();
        clearStreamingCache();
        assetClips.clear();
        musicClips.clear();
        mosaicFxs.clear();
        assetTrackFxs.clear();
        effectRenders.clear();
        if (colorPass != null) {
            colorPass = null;
        }
        if (renderPass != null) {
            renderPass = null;
        }
        if (blurPassA != null) {
            blurPassA = null;
        }
        if (blurPassB != null) {
            blurPassB = null;
        }
    }

    /**
     * 本地特效：放大镜
     *
     * @param videoEffects 特效
     */
    public void applyLocalEffect(VideoEffects videoEffects) {
        // Builds a renderer for the local magnifier effect types only: magnifier uses the lens
        // shader, and dashMagnifier uses the current size from the layout's LayoutParams. Any
        // other type, or a missing magnifier config, adds nothing.
        TimeRange range = videoEffects.getRange();
        if (videoTrack == null || range == null) {
            return;
        }
        TextureFilter render = null;
        switch (videoEffects.getType()) {
            case magnifier:
                if (videoEffects.magnifier != null) {
                    render = new MagnifierEffect(LensShaders.INSTANCE.getLensShader(), videoEffects.magnifier);
                }
                break;
            case dashMagnifier:
                if (videoEffects.magnifier != null) {
                    int width = layout.getLayoutParams().width;
                    int height = layout.getLayoutParams().height;
                    Size size = new Size(width, height);
                    render = new MagnifierBlurEffect(videoEffects.magnifier, size);
                }
                break;
            default:
                break;
        }
        if (render == null) {
            return;
        }
        addEffectToTimeline(videoEffects, render);
    }

    /**
     * 导出
     *
     * @param config
     */
    public void startExport(final String config) {
        // Each export creates a new ExportManager bound to this renderer. config is passed through
        // unchanged to exportTimeline.
        ExportManager exportManager = new ExportManager(activity, this);
        exportManager.exportTimeline(config, timeline, streamingContext);
    }

    /**
     * 导出
     *
     * @param config
     */
    public void startExportWithOptions(final String config, final boolean isShare, final boolean isSaveInAlbum, final ExportManager.ExportCallback exportCallback) {
        // Same as startExport, but first sets the callback, the save-to-album flag and the
        // share-after-export flag on the manager.
        ExportManager exportManager = new ExportManager(activity, this);
        exportManager.setExportCallback(exportCallback);
        exportManager.setSaveToAlbum(isSaveInAlbum);
        exportManager.setShareAfterExport(isShare);
        exportManager.exportTimeline(config, timeline, streamingContext);
    }

    /**
     * 导出
     *
     * @param config
     */
    public void startExportWithParams(final String config, final ParamsSettingBean paramsSettingBean) {
        // Same as startExport, with the parameter settings placed on the manager before export.
        ExportManager exportManager = new ExportManager(activity, this);
        exportManager.paramsSetting = paramsSettingBean;
        exportManager.exportTimeline(config, timeline, streamingContext);
    }

    /**
     * Cuts all tracks to the main track's length, then posts a re-seek of the current position to
     * the main thread, so the visible frame is redrawn after the current edit has finished.
     */
    public void refreshTimeline() {
        if (videoTrack == null) {
            return;
        }
        if (timeline == null) {
            return;
        }
        trimTracksToDuration();
        MainHandler.getInstance().postOnMain(this::refreshPlayhead);
    }

    /**
     * 刷新当前帧
     */
    private void refreshPlayhead() {
        // Seeking to the current position makes the engine render the frame again with the updated
        // fx.
        seekTimelineTo(getCurrentPosition(), 0);
    }

    public void seekTo(long position) {
        seekTimelineTo(position, 0);
    }

    /**
     * Coalesces seeks: a pending SeekTask is removed, its position is replaced, and it is posted
     * again. Ten calls in a row lead to a single seek, to the last position.
     */
    public void seekTimelineTo(long position, int flag) {
        MainHandler.getInstance().removeCallbacks(seekTask);
        seekTask.setPosition(position);
        MainHandler.getInstance().postOnMain(seekTask);
    }

    /**
     * Empties the clip and fx maps and removes the main track's clips, then deletes the first
     * video track and the first audio track. timelineFxs is not cleared here.
     */
    public void clearTimeline() {
        if (timeline == null) {
            return;
        }
        assetClips.clear();
        musicClips.clear();
        assetTrackFxs.clear();
        effectRenders.clear();
        if (videoTrack != null) {
            videoTrack.removeAllClips();
        }
        clearVideoTracks();
        clearAudioTracks();
    }

    /**
     * Every video and audio track is cut back to the main track's duration. With a 10 s main
     * track, a 12 s music track loses its last 2 s. The main track itself is never longer than
     * itself, so it is left alone.
     */
    public void trimTracksToDuration() {
        if (this.timeline == null) {
            return;
        }

        int videoTrackCount = this.timeline.videoTrackCount();
        for (int i = 0; i < videoTrackCount; i++) {
            NvsTrack track = this.timeline.getVideoTrackByIndex(i);
            if (track.getDuration() > videoTrack.getDuration()) {
                track.removeRange(videoTrack.getDuration(), track.getDuration(), false);
            }
        }

        int audioTrackCount = this.timeline.audioTrackCount();
        for (int i = 0; i < audioTrackCount; i++) {
            NvsTrack track = this.timeline.getAudioTrackByIndex(i);
            if (track.getDuration() > videoTrack.getDuration()) {
                track.removeRange(videoTrack.getDuration(), track.getDuration(), false);
            }
        }
    }

    // 清理无内容视频轨
    public void removeEmptyVideoTracks() {
        if (timeline == null) {
            return;
        }
        int videoCount = timeline.videoTrackCount();
        for (int i = 0; i < videoCount; i++) {
            NvsTrack track = timeline.getVideoTrackByIndex(i);
            if (track.getClipCount() <= 0) {
                timeline.removeVideoTrack(track.getIndex());
                removeEmptyVideoTracks();
                break;
            }
        }
    }

    /**
     * Layer tracks are those whose "attachmentTag" is one of the composition's layers, as
     * applyLayers sets it. Each is emptied and removed, and the method calls itself to rescan
     * because the indexes have changed.
     */
    public void removeLayerTracks() {
        if (timeline == null) {
            return;
        }
        int videoCount = timeline.videoTrackCount();
        for (int i = 0; i < videoCount; i++) {
            NvsVideoTrack track = timeline.getVideoTrackByIndex(i);
            Object object = track.getAttachment("attachmentTag");
            if (composition.getLayers().contains(object)) {
                track.removeAllClips();
                timeline.removeVideoTrack(track.getIndex());
                removeLayerTracks();
                break;
            }
        }
    }

    /**
     * 实时模糊背景
     */
    protected void applyBackgroundBlur() {
        // First removes any earlier "afterEffect" renderer from every main-track clip. Then, if
        // realtime blur is on, gives each registered clip a renderer that passes its frame through
        // unchanged while drawing a cropped, two-pass blurred copy into the shared textures. The
        // factor is 4 × min(2f, 1): a background factor of 0.25 gives 2.0, and 0.7 or more gives
        // 4.0.
        if (composition.getAssets() == null) {
            return;
        }
        BackgroundEnv background = composition.getBackgroundEnv();
        if (background.getRealtimeBlur()) {
            blurPassA.factor = 4f * Math.min(background.getFactor() * 2, 1);
            blurPassB.factor = blurPassA.factor;
        }
        int videoTrackCount = videoTrack.getClipCount();
        for (int i = 0; i < videoTrackCount; i++) {
            NvsVideoClip nvsVideoClip = videoTrack.getClipByIndex(i);
            if (nvsVideoClip != null) {
                clearAttachmentFx(nvsVideoClip, "afterEffect");
            }
        }
        if (!background.getRealtimeBlur()) {
            return;
        }
        blurPassA.factor = 4f * Math.min(background.getFactor() * 2, 1);
        blurPassB.factor = blurPassA.factor;

        for (int i = 0; i < videoTrackCount; i++) {
            NvsVideoClip nvsVideoClip = videoTrack.getClipByIndex(i);
            if (nvsVideoClip != null) {
                // Clips not found in assetClips get no blur renderer.
                MediaAsset asset = findAssetByClip(nvsVideoClip);
                if (asset == null) {
                    continue;
                }

                nvsVideoClip.enablePropertyVideoFx(true);
                NvsObject customFx = nvsVideoClip.appendRawCustomFx(new NvsCustomVideoFx.Renderer() {
                    @Override
                    public void onPreloadResources() {
                        renderPass.initProgram();
                        colorPass.initProgram();
                        blurPassA.initProgram();
                        blurPassB.initProgram();
                    }

                    @Override
                    public void onInit() {
                        renderPass.initVertexBuffer();
                        colorPass.initVertexBuffer();
                        blurPassA.initVertexBuffer();
                        blurPassB.initVertexBuffer();
                    }

                    @Override
                    public void onRender(NvsCustomVideoFx.RenderContext renderContext) {
                        // Copies input to output unchanged, so the clip itself looks the same. The
                        // blur is a side product kept in the pass textures.
                        renderPass.draw(renderContext.inputVideoFrame.texId, renderContext.outputVideoFrame.texId,
                                new Size(renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height),
                                new Size(renderContext.outputVideoFrame.width, renderContext.outputVideoFrame.height));
                        Size inputSize = new Size(renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height);
                        // The crop rect is taken at the input frame size. A 1920×1080 input with a
                        // rect of width 0.5 and height 1 gives a realSize of 960×1080, and all
                        // three offscreen textures are prepared at that size.
                        Rect rect = asset.getSourceCroppedRect(inputSize);
                        Size realSize = new Size((int) (inputSize.getWidth() * rect.width), (int) (inputSize.getHeight() * rect.height));
                        colorPass.prepareTexture(realSize.getWidth(), realSize.getHeight());
                        // 剪裁变形到指定大小
                        colorPass.sourceRect = rect;
                        // Crops into colorPass's texture, then blurs it into blurPassA, then blurs
                        // that result into blurPassB.
                        colorPass.draw(renderContext.inputVideoFrame.texId, colorPass.getTextureId(), inputSize, realSize);
                        blurPassA.prepareTexture(realSize.getWidth(), realSize.getHeight());
                        blurPassA.draw(colorPass.outputTexture, blurPassA.getTextureId(), realSize, realSize);
                        blurPassB.prepareTexture(realSize.getWidth(), realSize.getHeight());
                        blurPassB.draw(blurPassA.outputTexture, blurPassB.getTextureId(), realSize, realSize);
                    }

                    @Override
                    public void onCleanup() {
                        renderPass.release();
                        colorPass.release();
                        blurPassA.release();
                        blurPassB.release();
                    }
                });
                nvsVideoClip.setAttachment("afterEffect", customFx);
            }
        }
    }

    /**
     * Linear scan by identity of the clip object. Returns null when the clip was never registered.
     */
    private MediaAsset findAssetByClip(NvsVideoClip clip) {
        for (Map.Entry<MediaAsset, NvsVideoClip> entry : assetClips.entrySet()) {
            if (entry.getValue() == clip) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void playTimeline(long start, long end) {
        streamingContext.playbackTimeline(timeline, start, end, 1, true, 512);
    }

    public void stopPlayback() {
        if (streamingContext != null) {
            streamingContext.stop();
        }
    }

    public void clearStreamingCache() {
        if (streamingContext != null) {
            streamingContext.clearCachedResources(false);
        }
    }

    /**
     * 更新 水印实体
     *
     * @param watermarkingEntity
     */
    protected void addWatermark(WatermarkingEntity watermarkingEntity) {
        // Cuts the watermark off at the end of the timeline. A start of 8 s with 5 s length on a
        // 10 s timeline gives 2 s, and a start at or past the end adds nothing. Any earlier fx for
        // the same entity is removed first. Animated watermarks use a different filter from static
        // ones.
        TimeRange range = watermarkingEntity.getRange();
        long duration = range.getDurationL();
        if (range.getStartTimeL() + range.getDurationL() > timeline.getDuration()) {
            duration = timeline.getDuration() - range.getStartTimeL();
        }
        if (duration <= 0) {
            return;
        }
        removeTextFxs(watermarkingEntity);
        NvsTimelineVideoFx watermarkFx;
        if (watermarkingEntity.isAnimation()) {
            watermarkFx = timeline.addCustomTimelineVideoFx(range.getStartTimeL(), duration, new AnimatedWatermarkFilter(composition, watermarkingEntity));
        } else {
            watermarkFx = timeline.addCustomTimelineVideoFx(range.getStartTimeL(), duration, new WatermarkFilter(composition, watermarkingEntity, watermarkingEntity.getFragmentString()));
        }
        if (watermarkFx != null) {
            timelineFxs.put(watermarkingEntity, watermarkFx);
        }
    }

    protected void removeWatermarkFx(WatermarkingEntity watermarkingEntity) {
        try {
            NvsTimelineVideoFx timelineVideoFx = timelineFxs.get(watermarkingEntity);
            if (timelineVideoFx != null) {
                timelineFxs.remove(watermarkingEntity);
                timeline.removeTimelineVideoFx(timelineVideoFx);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Engine state 3 is what isPlaying treats as playing. Otherwise playback restarts from 0 when
     * the current position and the duration fall in the same whole second: 9.6 s of a 9.9 s
     * timeline both give 9, so playback starts over. Otherwise it resumes from the current
     * position.
     */
    public void playOrStop() {
        if (getEngineState() == 3) {
            stopPlayback();
        } else {
            if (timeline == null) {
                return;
            }
            long currentTime = streamingContext.getTimelineCurrentPosition(timeline);
            long duration = timeline.getDuration();
            if (currentTime / 1000000 >= duration / 1000000) {
                playTimeline(0, duration);
            } else {
                playTimeline(currentTime, duration);
            }
        }
    }

    public int getEngineState() {
        return streamingContext.getStreamingEngineState();
    }

    public boolean isPlaying() {
        return getEngineState() == 3;
    }

    protected void applyVideoTexts() {
        List<VideoTextEntity> videoTextEntities = composition.videoTextEntities;
        if (videoTextEntities == null || !(videoTextEntities.size() > 0)) {
            return;
        }
        for (VideoTextEntity entity : videoTextEntities) {
            addTextEntity(entity);
        }
    }

    /**
     * Replaces any fx already made for this entity, refreshes the timeline, and adds a text
     * overlay over the entity's range with its start clamped to 0. A start of −1 s with 3 s length
     * becomes 0–3 s, because the duration is not reduced. The range is also stored on the fx under
     * "range".
     */
    protected void addTextEntity(VideoTextEntity videoTextEntity) {
        if (timeline == null) {
            return;
        }
        removeTextFxs(videoTextEntity);
        refreshTimeline();
        TextOverlayFilter textOverlayFilter = new TextOverlayFilter(composition, videoTextEntity);
        // 起始时间不小于 0
        TimeRange timeRange = videoTextEntity.getTimeRange();
        timeRange.setStartTime(Math.max(0, timeRange.getStartTime()));
        NvsTimelineVideoFx timelineVideoFx = timeline.addCustomTimelineVideoFx(timeRange.getStartTimeL(), timeRange.getDurationL(), textOverlayFilter);
        if (timelineVideoFx != null) {
            timelineFxs.put(videoTextEntity, timelineVideoFx);
            timelineVideoFx.setAttachment("range", timeRange);
        }
    }

    // 移除对应的 timeline Fx
    protected void removeTextFxs(Object... vteList) {
        try {
            for (Object videoTextEntity : vteList) {
                NvsTimelineVideoFx timelineVideoFx = timelineFxs.get(videoTextEntity);
                if (timelineVideoFx != null) {
                    timelineFxs.remove(videoTextEntity);
                    timeline.removeTimelineVideoFx(timelineVideoFx);
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Removes any old progress bar, then covers the whole current timeline duration with a new
     * one. The fx is stored as its own attachment under the progress key, which is how
     * removeProgressFx recognises it.
     */
    public void applyProgressLayer() {
        removeProgressFx();
        ProgressLayer progressLayer = composition.getProgressLayer();
        if (progressLayer == null) {
            return;
        }
        NvsObject nvsObject = timeline.addCustomTimelineVideoFx(0, timeline.getDuration(), new ProgressBarFilter(progressLayer));
        nvsObject.setAttachment("progressATTACHMENTTAG", nvsObject);
    }

    /**
     * Only looks at timeline fx active at 1,000,000 µs (1 s). A progress bar starts at 0 and spans
     * the timeline, so it is found there when the timeline is at least 1 s long. The list is
     * copied before any removal.
     */
    public void removeProgressFx() {
        List<NvsTimelineVideoFx> list = timeline.getTimelineVideoFxByTimelinePosition(1000000L);
        List<NvsTimelineVideoFx> listCopy = new ArrayList<>(list);
        for (NvsTimelineVideoFx fx : listCopy) {
            if (fx.getAttachment("progressATTACHMENTTAG") != null) {
                timeline.removeTimelineVideoFx(fx);
            }
        }
    }

    /**
     * Removes the fx stored on the clip under uuid, together with any fx whose "name" attachment
     * equals uuid, from both the fx and the raw fx lists. This only happens when the stored
     * attachment is a video fx. The attachment is cleared in every case, so that hasAttachment
     * reports false afterwards.
     */
    protected void clearAttachmentFx(NvsVideoClip clip, String uuid) {
        Object attachment = clip.getAttachment(uuid);
        if (attachment instanceof NvsVideoFx) {
            int fxCount = clip.getFxCount();
            for (int i = 0; i < fxCount; i++) {
                NvsObject fx = clip.getFxByIndex(i);
                if (fx != null) {
                    if (fx == attachment) {
                        clip.removeFx(i);
                    } else if (uuid.equals(fx.getAttachment("name"))) {
                        clip.removeFx(i);
                    }
                }
            }
            int rawFxCount = clip.getRawFxCount();
            for (int i = 0; i < rawFxCount; i++) {
                NvsObject fx = clip.getRawFxByIndex(i);
                if (fx != null) {
                    if (fx == attachment) {
                        clip.removeRawFx(i);
                    } else if (uuid.equals(fx.getAttachment("name"))) {
                        clip.removeFx(i);
                    }

                }
            }
        }
        clip.setAttachment(uuid, null);
    }

    /**
     * 获取素材的实际尺寸，获取失败时使用视频分辨率
     *
     * @param asset
     */
    public Size resolveAssetSize(MediaAsset asset) {
        Size realMeta = asset.getDimension();
        if (realMeta == null || realMeta.getWidth() == 0) {
            try {
                if (FileUtil.isImageFile(asset.getCompositionUri())) {
                    realMeta = KeyboardUtils.getImageSize(composition.getUrl(asset));
                    int rotateDegree = KeyboardUtils.getRotationFromPath(composition.getUrl(asset));
                    if (rotateDegree == 90 || rotateDegree == 270) {
                        realMeta = new Size(realMeta.getHeight(), realMeta.getWidth());
                    }
                } else {
                    int[] media = MediaUtils.getVideoSizeForUrl(composition.getUrl(asset));
                    int rotateDegree = KeyboardUtils.getRotationFromUrl(composition.getUrl(asset));
                    if (rotateDegree == 90 || rotateDegree == 270) {
                        realMeta = new Size(media[1], media[0]);
                    } else {
                        realMeta = new Size(media[0], media[1]);
                    }
                }
            } catch (Exception e) {
                Logger.logError(TAG, e.getMessage());
            } finally {
                if (realMeta == null || realMeta.getWidth() <= 0 || realMeta.getHeight() <= 0) {
                    realMeta = new Size(videoResolution.imageWidth, videoResolution.imageHeight);
                }
            }
        }
        return realMeta;
    }

    protected void applyZoomModes() {
        if (composition == null) {
            return;
        }
        List<MediaAsset> assets = composition.getAssets();
        if (assets == null) {
            return;
        }

        for (int index = 0; index < assets.size(); index++) {
            MediaAsset asset = assets.get(index);
            applyZoomMode(videoTrack, asset);
        }
    }

    /**
     * Adds a zoom-in fx for push and a zoom-out fx for pull over the clip's span on the given
     * track. Other modes add nothing. The span is read from the clip in microseconds and converted
     * back with secondsToMicros for the duration.
     */
    public void applyZoomMode(NvsVideoTrack track, MediaAsset asset) {
        NvsVideoClip nvsVideoClip = assetClips.get(asset);
        if (nvsVideoClip == null) {
            return;
        }
        TimeRange range = TimeRange.fromMicrosecond(nvsVideoClip.getInPoint(), nvsVideoClip.getOutPoint() - nvsVideoClip.getInPoint());
        long timelineStart = range.getStartTimeL();
        long duration = secondsToMicros(range.getDuration());
        NvsObject customVideoFx = null;
        switch (asset.zoomMode) {
            case push:
                customVideoFx = track.addCustomTrackVideoFx(timelineStart, duration, new ZoomInEffect());
                break;
            case pull:
                customVideoFx = track.addCustomTrackVideoFx(timelineStart, duration, new ZoomOutEffect());
                break;
        }
        if (customVideoFx == null) {
            return;
        }
        // Tagged the same way as LUT fx and registered under the asset id, so removeFxByTag(asset
        // id) also removes it; its callers re-add both the filter and the zoom.
        customVideoFx.setAttachment("lutFx", "lutFx");
        registerEffectFx(asset.getId(), (NvsTrackVideoFx) customVideoFx);
    }

    protected void applyAssetFilters() {
        if (composition == null) {
            return;
        }
        List<MediaAsset> assets = composition.getAssets();
        if (assets == null) {
            return;
        }

        for (int index = 0; index < assets.size(); index++) {
            MediaAsset asset = assets.get(index);
            applyAssetFilter(videoTrack, asset);
        }
    }

    /**
     * Adds the asset's LUT filter over its clip's span on the given track and files it under the
     * asset id. An invalid filter or a missing clip adds nothing. Layer clips pass their own track
     * here.
     */
    public void applyAssetFilter(NvsVideoTrack track, MediaAsset asset) {
        VideoFilter filter = asset.getFilter();
        if (filter == null || !filter.isValid()) {
            return;
        }
        NvsClip nvsClip = assetClips.get(asset);
        if (nvsClip == null) {
            return;
        }
        NvsTrackVideoFx nvsObject = addLutFilterFx(filter, TimeRange.fromMicrosecond(nvsClip.getInPoint(), nvsClip.getOutPoint() - nvsClip.getInPoint()), track);
        if (nvsObject != null) {
            registerEffectFx(asset.getId(), nvsObject);
        }
    }

    /**
     * Finds the shader and LUT image either under the editor directory, when the filter has a
     * local uri, or at the download path of its remote URL. It gives up when there is no source or
     * the LUT image file is missing. An unreadable shader falls back to the GlResources default.
     * The fx is cut at the timeline end: a start of 9 s with 3 s length on a 10 s timeline gives 1
     * s. It is tagged "lutFx".
     */
    public NvsTrackVideoFx addLutFilterFx(VideoFilter videoFilter, TimeRange range, NvsVideoTrack track) {

        if (videoFilter == null || range == null) {
            return null;
        }
        String templateShaderPath;
        String lutImgPath;
        if (!TextUtils.isEmpty(videoFilter.getUri())) {
            templateShaderPath = videoFilter.getLutShader(composition.editorDirectory + File.separator + videoFilter.getUri());
            lutImgPath = videoFilter.getLutImgUrl(composition.editorDirectory + File.separator + videoFilter.getUri());
        } else {
            String videoFilterUrl = videoFilter.getRemoteFilterUrl();
            if (TextUtils.isEmpty(videoFilterUrl)) {
                return null;
            }
            videoFilterUrl = MediaFileUtils.getDownloadPath(videoFilterUrl);
            templateShaderPath = videoFilter.getLutShader(videoFilterUrl);
            lutImgPath = videoFilter.getLutImgUrl(videoFilterUrl);
        }
        if (TextUtils.isEmpty(lutImgPath)) {
            return null;
        }
        if (!new File(lutImgPath).exists()) {
            return null;
        }
        String lutShader = FileUtil.readTextFile(templateShaderPath);
        if (TextUtils.isEmpty(lutShader)) {
            lutShader = GlResources.Companion.getDefaultLutPath();
        }
        long lutStart = range.getStartTimeL();
        long lutDuration = secondsToMicros(range.getDuration());
        NvsTrackVideoFx nvsObject = track.addCustomTrackVideoFx(lutStart, lutStart + lutDuration > timeline.getDuration() ? timeline.getDuration() - lutStart : lutDuration, new LutEffectFilter(lutShader, lutImgPath, videoFilter, composition));
        if (nvsObject != null) {
            nvsObject.setAttachment("lutFx", "lutFx");
        }
        return nvsObject;
    }

    /**
     * Volume is a percentage, so 50 gives a gain of 0.5 on both channels. Music with no clip is
     * ignored.
     */
    public void setMusicVolume(AttachedMusic msc) {
        final NvsAudioClip nvsAudioClip = musicClips.get(msc);
        if (nvsAudioClip == null) {
            return;
        }
        float volume = msc.getVolume() / 100f;
        nvsAudioClip.setVolumeGain(volume, volume);
    }

    public NvsAudioClip getAudioClip(AttachedMusic msc) {
        return musicClips.get(msc);
    }

    /**
     * Undoes everything recorded for one effect. A hidden source clip is stripped of its fx and
     * removed from whichever track holds it. Each fx is then removed from the main track or from
     * the timeline, and from every clip it was appended to. Inside the loop a local videoTrack
     * shadows the field; at the later removeTrackVideoFx call the name refers to the field again.
     */
    public void removeEffectFx(VideoEffects videoEffects) {
        ClipEffectHolder clipEffectHolder = effectRenders.remove(videoEffects);
        if (clipEffectHolder == null) {
            return;
        }
        if (timeline == null) {
            return;
        }
        if (clipEffectHolder.clip != null) {
            clipEffectHolder.clip.removeAllFx();
            int videoTrackCount = timeline.videoTrackCount();
            for (int trackStart = 0; trackStart < videoTrackCount; trackStart++) {
                NvsVideoTrack videoTrack = timeline.getVideoTrackByIndex(trackStart);
                int clipCount = videoTrack.getClipCount();
                for (int clipStart = 0; clipStart < clipCount; clipStart++) {
                    NvsClip clip = videoTrack.getClipByIndex(clipStart);
                    if (clip == clipEffectHolder.clip) {
                        videoTrack.removeClip(clip.getIndex(), false);
                    }
                }
            }
        }
        for (NvsFx fx : clipEffectHolder.effects) {
            if (fx instanceof NvsTrackVideoFx) {
                videoTrack.removeTrackVideoFx((NvsTrackVideoFx) fx);
            } else if (fx instanceof NvsTimelineVideoFx) {
                timeline.removeTimelineVideoFx((NvsTimelineVideoFx) fx);
            }
            for (NvsVideoClip clip : clipEffectHolder.clips) {
                int fxCount = clip.getFxCount();
                for (int fxIndex = 0; fxIndex < fxCount; fxIndex++) {
                    if (clip.getRawFxByIndex(fxIndex) == fx) {
                        clip.removeRawFx(fxIndex);
                    }
                    if (clip.getFxByIndex(fxIndex) == fx) {
                        clip.removeFx(fxIndex);
                    }
                }
            }
        }
    }

    /**
     * 特效优先挂在与其时间相交的切片上，没有相交切片或 pag 特效时挂在 timeline 上
     *
     * @param videoEffect
     * @param render
     */
    public void addEffectToTimeline(final VideoEffects videoEffect, final TextureFilter render) {
        // One holder per effect is created on the first call and reused afterwards, so repeated
        // calls for the same effect add to the same record. A clip's fx uses times relative to its
        // in point: a clip spanning 4–10 s and an effect at 2–6 s intersect at 4–6 s, so the fx is
        // appended at offset 0 for 2 s. The same render object is shared by every clip it covers.
        TimeRange effectRange = TimeRange.formatNvTimeRange(videoEffect.getRange());
        ClipEffectHolder clipEffectHolder = effectRenders.get(videoEffect);
        if (clipEffectHolder == null) {
            clipEffectHolder = new ClipEffectHolder();
            effectRenders.put(videoEffect, clipEffectHolder);
        }

        if (videoEffect.applyToTimeline() || render instanceof PagEffectFilter) {
            NvsFx movEffect = timeline.addCustomTimelineVideoFx(effectRange.getStartTimeL(), effectRange.getDurationL(), render);
            if (movEffect != null) {
                movEffect.setAttachment("effectRender", render);
                movEffect.setAttachment("effect", videoEffect);
                clipEffectHolder.effects.add(movEffect);
            }
            return;
        }

        boolean handled = false;
        int videoClipCount = videoTrack.getClipCount();
        for (int i = 0; i < videoClipCount; i++) {
            NvsVideoClip scope = videoTrack.getClipByIndex(i);
            if (scope != null) {
                TimeRange clipTimelineRange = TimeRange.fromMicrosecond(scope.getInPoint(), scope.getOutPoint() - scope.getInPoint());
                TimeRange intersect = clipTimelineRange.intersect(effectRange);
                if (intersect.getDuration() > 0 && intersect.getStartTimeL() >= scope.getInPoint()) {
                    NvsFx movEffect = scope.appendCustomFx(render, intersect.getStartTimeL() - scope.getInPoint(), intersect.getDurationL());
                    if (movEffect != null) {
                        movEffect.setAttachment("effectRender", render);
                        movEffect.setAttachment("effect", videoEffect);
                        clipEffectHolder.clips.add(scope);
                        clipEffectHolder.effects.add(movEffect);
                        handled = true;
                    }
                }
            }
        }
        if (!handled) {
            NvsFx movEffect = timeline.addCustomTimelineVideoFx(effectRange.getStartTimeL(), effectRange.getDurationL(), render);
            if (movEffect != null) {
                movEffect.setAttachment("effectRender", render);
                movEffect.setAttachment("effect", videoEffect);
                clipEffectHolder.effects.add(movEffect);
            }
        }
    }

    protected void applyTimelineEffects() {
        if (composition == null || composition.getEffects() == null) {
            return;
        }
        applyTrackEffects(videoTrack, composition.getEffects());
    }

    /**
     * Reapplies the layer mask of one asset only if it has both a mask and mask keyframes.
     */
    public void applyMaskKeyframes(MediaAsset asset) {
        NvsVideoClip nvsVideoClip = assetClips.get(asset);
        if (nvsVideoClip == null) {
            return;
        }
        if (asset.getLayerMask() == null || asset.metadata.maskKeyframe == null) {
            return;
        }
        applyLayerMask(asset, nvsVideoClip);
    }

    /**
     * Rebuilds all mosaics: the old track fx are removed from the main track and each mosaic in
     * the composition is added again.
     */
    public void applyMosaics() {
        for (NvsTrackVideoFx customVideoFx : mosaicFxs) {
            videoTrack.removeTrackVideoFx(customVideoFx);
        }
        mosaicFxs.clear();
        for (MosaicLayer mosaic : composition.mosaics) {
            addMosaic(mosaic);
        }
    }

    /**
     * Registers the mosaic in the composition if it is new, then picks the renderer by its type
     * string. Pixellate and crystallize share one filter. Types matching neither are kept in the
     * list but get no fx.
     */
    public void addMosaic(MosaicLayer mosaic) {
        if (!composition.mosaics.contains(mosaic)) {
            composition.mosaics.add(mosaic);
        }
        if (StringUtils.isEqual(mosaic.mosaicType, MosaicType.pixellate.getValue()) || StringUtils.isEqual(mosaic.mosaicType, MosaicType.crystallize.getValue())) {
            addPixelMosaic(mosaic);
        } else if (StringUtils.isEqual(mosaic.mosaicType, MosaicType.blur.getValue())) {
            addBlurMosaic(mosaic);
        }
    }

    /**
     * 模糊马赛克
     */
    private void addBlurMosaic(MosaicLayer mosaicLayer) {

        // Starts at the mosaic's showing time clamped to 0 and lasts its asset's range duration,
        // both converted with secondsToMicros. The fx keeps the mosaic under "effect".
        NvsTrackVideoFx resultFx = videoTrack.addCustomTrackVideoFx(Math.max(0, secondsToMicros(mosaicLayer.showingTime)), secondsToMicros(mosaicLayer.asset.range.duration), new MosaicEffect(mosaicLayer, getVideoSize()));
        if (resultFx == null) {
            return;
        }
        resultFx.setAttachment("effect", mosaicLayer);
        mosaicFxs.add(resultFx);
    }

    /**
     * 像素化 / 晶格化马赛克
     */
    private void addPixelMosaic(MosaicLayer mosaicLayer) {

        NvsTrackVideoFx resultFx = videoTrack.addCustomTrackVideoFx(Math.max(0, secondsToMicros(mosaicLayer.showingTime)), secondsToMicros(mosaicLayer.asset.range.duration), new MosaicFilter(mosaicLayer, getVideoSize()));
        if (resultFx == null) {
            return;
        }
        resultFx.setAttachment("effect", mosaicLayer);
        mosaicFxs.add(resultFx);
    }

    /**
     * Plays the effect's alpha video on a new track, shrunk to 1/1000 scale so it is not seen,
     * while a TextureFilter captures its frames. A shader fx then blends those frames on the main
     * track. A negative start shortens the clip, so start −1 s with 4 s gives 3 s placed at 0,
     * before the length is cut to the main track.
     */
    public void addAlphaVideoEffect(VideoEffects videoEffect, String rootDir) {
        final RemoteEffects remoteEffects = videoEffect.getRemoteEffect();
        if (remoteEffects == null) {
            return;
        }
        String videoFile = remoteEffects.getAlphaVideo(rootDir, composition.customRatio);
        if (!new File(videoFile).exists()) {
            return;
        }
        TimeRange effectRange = videoEffect.getRange();
        NvsVideoTrack track = timeline.appendVideoTrack();
        track.setAttachment("effect", videoEffect);
        NvsVideoClip nvsVideoClip;
        long duration;
        if (effectRange != null) {
            duration = clampClipDuration(track, secondsToMicros(effectRange.getDuration() + (effectRange.getStartTime() > 0 ? 0 : effectRange.getStartTime())));
            nvsVideoClip = track.addClip(videoFile, Math.max(0, secondsToMicros(effectRange.getStartTime())), 0, duration);
        } else {
            nvsVideoClip = track.appendClip(videoFile);
            duration = nvsVideoClip.getOutPoint() - nvsVideoClip.getInPoint();
        }

        if (nvsVideoClip != null) {
            long start = nvsVideoClip.getInPoint();
            nvsVideoClip.enablePropertyVideoFx(true);
            nvsVideoClip.setClipWrapMode(2);
            NvsFx object = nvsVideoClip.getPropertyVideoFx();
            object.setFloatVal("Scale X", 1f / 1000f);
            object.setFloatVal("Scale Y", 1f / 1000f);
            TextureFilter textureFilter = new TextureFilter();
            NvsObject buildInTransform = nvsVideoClip.appendRawCustomFx(textureFilter);
            buildInTransform.setAttachment("effect", videoEffect);
            // The blend mode comes from the effect's blend type mapped through AnimationManager.
            // The blend shader text is read from the effect's config when one is found, otherwise
            // the default blend is used.
            NvsTrackVideoFx nvsObject = addShaderTrackFx(textureFilter, track, resolveBlendShaderPath(rootDir, GlResources.Companion.getDefaultBlendPath()), AnimationManager.getInstance().mapCategory(remoteEffects.getVideoBlendType(rootDir).value), start, duration, videoEffect);
            // When shaders for the same effect already created a holder, this clip and fx join it,
            // so that removeEffectFx removes them together.
            ClipEffectHolder clipEffectHolder = effectRenders.get(videoEffect);
            if (clipEffectHolder != null) {
                clipEffectHolder.effects.add(nvsObject);
                clipEffectHolder.clip = nvsVideoClip;
                return;
            }
            effectRenders.put(videoEffect, new ClipEffectHolder(nvsVideoClip, nvsObject));
        }
    }

    /**
     * The blend fx is added to the main track. Its provider reads the texture id and size from
     * textureFilter on every frame, so the blend uses the latest frame captured from the hidden
     * clip.
     */
    private NvsTrackVideoFx addShaderTrackFx(final TextureFilter textureFilter, NvsVideoTrack track, String blendFile, int blendMode, long start, long duration, VideoEffects videoEffect) {
        if (textureFilter == null || track == null) {
            return null;
        }
        NvsTrackVideoFx nvsObject = videoTrack.addCustomTrackVideoFx(start, duration, new ShaderEffectBase(blendFile, new ShaderEffectBase.ParamProvider() {
            @Override
            public int getHeight() {
                return textureFilter.getInputHeight();
            }

            @Override
            public int getTextureId() {
                return textureFilter.getTextureId();
            }

            @Override
            public int getWidth() {
                return textureFilter.getInputWidth();
            }

            @Override
            public int getBlendMode() {
                return blendMode;
            }

            @Override
            public Rect getCropRect() {
                return null;
            }
        }));
        nvsObject.setAttachment("effect", videoEffect);
        return nvsObject;
    }

    /**
     * 特效素材放在单独的视频轨上，缩到不可见，只作为混合用的纹理来源
     */
    private void addEffectClip(NvsVideoTrack track, VideoEffects videoEffects, String effectPath) {
        if (track == null || TextUtils.isEmpty(effectPath)) {
            return;
        }
        TimeRange effectRange = videoEffects.getRange();
        long duration;
        NvsVideoClip nvsVideoClip;
        if (effectRange != null) {
            // The clip length is cut so the effect track does not run past the main track.
            duration = clampClipDuration(track, secondsToMicros(effectRange.getDuration()));
            nvsVideoClip = track.addClip(effectPath, Math.max(0, secondsToMicros(effectRange.getStartTime())), 0, duration);
        } else {
            nvsVideoClip = track.appendClip(effectPath);
            duration = nvsVideoClip.getOutPoint() - nvsVideoClip.getInPoint();
        }
        if (nvsVideoClip == null) {
            return;
        }
        nvsVideoClip.setClipWrapMode(2);
        nvsVideoClip.enablePropertyVideoFx(true);
        // The clip is muted, because only its picture is used as a texture.
        nvsVideoClip.setVolumeGain(0f, 0f);
        NvsFx propertyFx = nvsVideoClip.getPropertyVideoFx();
        propertyFx.setFloatVal("Scale X", 1f / 1000f);
        propertyFx.setFloatVal("Scale Y", 1f / 1000f);
        final TextureFilter textureFilter = new TextureFilter();
        nvsVideoClip.appendRawCustomFx(textureFilter);
        ClipEffectHolder clipEffectHolder = effectRenders.get(videoEffects);
        if (clipEffectHolder == null) {
            clipEffectHolder = new ClipEffectHolder();
            effectRenders.put(videoEffects, clipEffectHolder);
        }
        BlendEffectFilter blendFilter = new BlendEffectFilter(resolveBlendShaderPath(effectPath, GlResources.Companion.getEffectBlendShader()), new BlendEffectFilter.SourceProvider() {
            @Override
            public int getHeight() {
                return textureFilter.getInputHeight();
            }

            @Override
            public int getWidth() {
                return textureFilter.getInputWidth();
            }

            @Override
            public int getTextureId() {
                return textureFilter.getTextureId();
            }

            @Override
            public float getBlendValue() {
                return 10086f;
            }
        });
        // The timeline fx starts at the effect's start clamped to 0 and lasts the clip's length,
        // capped by the timeline duration. If it cannot be added, the hidden clip is removed again
        // so no orphan clip remains.
        NvsTimelineVideoFx timelineFx = timeline.addCustomTimelineVideoFx(secondsToMicros(effectRange != null
                ? Math.max(0.0, effectRange.getStartTime()) : 0.0), Math.min(duration, timeline.getDuration()), blendFilter);
        if (timelineFx != null) {
            clipEffectHolder.effects.add(timelineFx);
            clipEffectHolder.clip = nvsVideoClip;
        } else {
            track.removeClip(nvsVideoClip.getIndex(), false);
        }
    }

    /**
     * Compares by identity, so only the same asset object finds its layer.
     */
    public LayerAssetComposition findLayerComposition(MediaAsset asset) {
        for (LayerAssetComposition layerAssetComposition : composition.layers) {
            if (layerAssetComposition.asset == asset) {
                return layerAssetComposition;
            }
        }
        return null;
    }

    /**
     * appendLayerClip stores the layer under "layerAsset" on its track. A track matches only when
     * that layer is in the composition and wraps this exact asset.
     */
    public NvsVideoTrack findLayerTrack(MediaAsset asset) {
        if (timeline == null) {
            return null;
        }
        int videoTrackCount = timeline.videoTrackCount();
        for (int i = 0; i < videoTrackCount; i++) {
            NvsVideoTrack track = timeline.getVideoTrackByIndex(i);
            Object attachment = track.getAttachment("layerAsset");
            for (LayerAssetComposition layer : composition.getLayers()) {
                if (layer == attachment && layer.asset == asset) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * The group's fx may live on the main track or on a layer track, so each fx is removed from
     * every video track. The group is dropped only if no exception occurred; on failure it stays,
     * so a later call can try again.
     */
    public void removeFxByTag(String tag) {
        if (timeline == null) {
            return;
        }
        List<NvsTrackVideoFx> trackVideoFxList = trackFxsByKey.get(tag);
        if (trackVideoFxList != null) {
            try {
                int videoTrackCount = timeline.videoTrackCount();
                for (int i = 0; i < videoTrackCount; i++) {
                    NvsVideoTrack videoTrack = timeline.getVideoTrackByIndex(i);
                    for (NvsTrackVideoFx trackVideoFx : trackVideoFxList) {
                        videoTrack.removeTrackVideoFx(trackVideoFx);
                    }
                }
                trackFxsByKey.remove(tag);
            } catch (Exception e) {
                Logger.logError(TAG, e.getMessage());
            }
        }
    }

    /**
     * Removes the clip's non-raw fx that carry the tag, using each fx's current index at the
     * moment it is removed.
     */
    protected void removeFxByTagFromAsset(MediaAsset asset, String tag) {
        NvsVideoClip nvsVideoClip = getVideoClip(asset);
        if (nvsVideoClip == null) {
            return;
        }
        List<NvsVideoFx> fxList = findFxByTag(asset, tag);
        if (fxList.isEmpty()) {
            return;
        }
        for (NvsVideoFx nvsVideoFx : fxList) {
            nvsVideoClip.removeFx(nvsVideoFx.getIndex());
        }
    }

    /**
     * Returns an empty list, never null, when the asset has no clip or nothing matches. Only the
     * non-raw fx list is searched.
     */
    protected List<NvsVideoFx> findFxByTag(MediaAsset asset, String tag) {
        NvsVideoClip nvsVideoClip = assetClips.get(asset);
        List<NvsVideoFx> fxList = new ArrayList<>();
        if (nvsVideoClip == null) {
            return fxList;
        }
        try {
            int fxCount = nvsVideoClip.getFxCount();
            for (int i = 0; i < fxCount; i++) {
                NvsVideoFx fx = nvsVideoClip.getFxByIndex(i);
                if (tag.equals(fx.getAttachment("attachmentTag"))) {
                    fxList.add(fx);
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return fxList;
    }

    /**
     * Runs the full build again, then seeks the rebuilt timeline to the position the context
     * reports for it.
     */
    public void restartTimeline() {
        // 重新构建并定位到当前位置
        build();
        seekTimelineTo(streamingContext.getTimelineCurrentPosition(timeline), 0);
    }

    /**
     * Removes only the first audio track, then sweeps away any empty video tracks.
     */
    private void clearAudioTracks() {
        if (timeline == null) {
            return;
        }
        if (timeline.audioTrackCount() > 0) {
            timeline.removeAudioTrack(timeline.getAudioTrackByIndex(0).getIndex());
            removeEmptyVideoTracks();
        }
    }

    /**
     * Removes only video track 0, which build() made the main track, then sweeps away any empty
     * video tracks.
     */
    private void clearVideoTracks() {
        if (timeline == null) {
            return;
        }
        if (timeline.videoTrackCount() > 0) {
            timeline.removeVideoTrack(timeline.getVideoTrackByIndex(0).getIndex());
            removeEmptyVideoTracks();
        }
    }

    /**
     * Gives the directory where the effect's download is unzipped. The same effect URL always
     * hashes to the same directory.
     */
    public String buildEffectKey(VideoEffects videoEffect) {
        String effectUrl = composition.getUrl(JFTBaseApplication.instance, videoEffect);
        return FileUtil.getMovieUnzipDownloadDir() + HashUtils.hash(FileUtil.getFileKey(effectUrl));
    }

    /**
     * Effects with a remote uri get a hidden source clip on a new track each, blended over the
     * timeline. Video-type remote effects without a uri get their shaders plus an alpha-video
     * blend. applyTrackEffects skips uri effects, so this step is where they are handled.
     */
    protected void applyRemoteEffects() {
        if (composition == null || composition.getEffects() == null) {
            return;
        }
        List<VideoEffects> effectsList = composition.getEffects();
        for (VideoEffects videoEffects : effectsList) {
            final RemoteEffects remoteEffects = videoEffects.getRemoteEffect();
            if (remoteEffects != null && !TextUtils.isEmpty(remoteEffects.getUri())) {
                NvsVideoTrack track = timeline.appendVideoTrack();
                addEffectClip(track, videoEffects, composition.getUrl(videoEffects));
            } else if (remoteEffects != null && remoteEffects.getType() == RemoteEffects.Type.video) {
                String fileKey = buildEffectKey(videoEffects);
                applyRemoteShaders(videoEffects, fileKey);
                addAlphaVideoEffect(videoEffects, fileKey);
            }
        }
    }

    protected void prepareEditor() {
        throw null;
    }

    /**
     * For every main asset, applies its entrance animation through applyAnimations. An asset with
     * no clip is skipped inside that method.
     */
    protected void applyAssetFlips() {
        if (composition == null) {
            return;
        }
        List<MediaAsset> assets = composition.getAssets();
        if (assets == null) {
            return;
        }
        for (int index = 0; index < assets.size(); index++) {
            MediaAsset asset = assets.get(index);
            NvsVideoClip clip = assetClips.get(asset);
            applyAnimations(asset, clip);
        }
    }

    /**
     * Removes the old layer tracks, then appends one new track per layer in list order, so later
     * layers are stacked higher. Each track is tagged with its layer and given the layer's clip.
     * Mask keyframes are applied once all clips exist.
     */
    protected void applyLayers() {
        if (composition == null || composition.getLayers() == null) {
            return;
        }
        List<LayerAssetComposition> layers = composition.getLayers();
        if (layers == null || !(layers.size() > 0)) {
            return;
        }
        removeLayerTracks();
        for (LayerAssetComposition layer : layers) {
            NvsVideoTrack videoTrack = timeline.appendVideoTrack();
            videoTrack.setAttachment("attachmentTag", layer);
            appendLayerClip(layer, videoTrack);
        }
        for (int i = 0; i < composition.getLayers().size(); i++) {
            applyMaskKeyframes(composition.getLayers().get(i).getAsset());
        }
    }

    /**
     * Where a layer starts on the timeline, in microseconds: at its showing time, and at 0 when
     * that is negative (appendLayerClip then cuts the hidden part from the length).
     */
    public long getLayerStartTime(LayerAssetComposition layer) {
        return Math.max(0L, layer.getShowingTimeL());
    }

    /**
     * 超出主视频轨的部分截掉
     */
    private long clampClipDuration(NvsVideoTrack track, long duration) {
        // Measured from the end of what the track already holds. With a 10 s main track, a track
        // ending at 7 s and 5 s requested, it returns 3 s. A track already at or past 10 s gets 0.
        if (track != null && videoTrack != null) {
            long mainDuration = videoTrack.getDuration();
            long trackDuration = track.getDuration();
            long endTime = trackDuration + duration;
            if (trackDuration >= mainDuration) {
                return 0;
            }
            if (endTime > mainDuration) {
                return mainDuration - trackDuration;
            }
        }
        return duration;
    }

    /**
     * Places a layer's clip at max(0, showing time). A negative showing time cuts that hidden part
     * from the start: showing −2 s, range start 1 s and 6 s length give a 4 s clip at 0 with trim
     * 3–7 s. The length is also cut to the main track and to the timeline end. The clip then
     * receives speed, volume, blending, chroma, effects, segmentation, transform, flip, filter,
     * adjustments, animation and sticker frames.
     */
    public void appendLayerClip(LayerAssetComposition layer, NvsVideoTrack track) {
        MediaAsset asset = layer.getAsset();
        if (asset == null) {
            return;
        }
        TimeRange range = asset.getRange();
        long layerStart = getLayerStartTime(layer);
        double showingTime = layer.showingTime;
        long duration = clampClipDuration(track, secondsToMicros(range.getDuration() + (showingTime > 0 ? 0 : showingTime)));
        long clipDuration = layerStart + duration > timeline.getDuration() ? timeline.getDuration() - layerStart : duration;
        if (clipDuration <= 0) {
            return;
        }
        track.setAttachment("layerAsset", layer);
        String url = composition.getUrl(asset);
        boolean isGifSticker = false;
        // For stickers, a GIF path replaces the asset URL. With no GIF and a missing asset file,
        // the first GIF frame image is used, or nothing is added when there are no frames.
        if (layer.isSticker) {
            Sticker sticker = layer.sticker;
            if (sticker != null) {
                String gifPath = sticker.gifAbsPath(composition.editorDirectory);
                if (StringUtils.isNotEmpty(gifPath)) {
                    url = gifPath;
                    isGifSticker = true;
                } else if (!new File(url).exists()) {
                    // 素材不存在时用第一帧图片
                    GifMetadata gifMetadata = layer.sticker.parseToGifMetadata(composition.editorDirectory);
                    if (gifMetadata == null || gifMetadata.frames.isEmpty()) {
                        return;
                    }
                    url = gifMetadata.frames.get(0);
                }
            }
        }
        if (!new File(url).exists()) {
            return;
        }
        long trimIn = secondsToMicros(range.getStartTime() + (layer.showingTime < 0 ? -layer.getShowingTime() : 0));
        NvsVideoClip nvsVideoClip = track.addClip(url, layerStart, trimIn, trimIn + clipDuration);
        if (nvsVideoClip == null) {
            return;
        }
        BezierSpeed bezierSpeed = asset.getBezierSpeed();
        if (bezierSpeed != null && bezierSpeed.isValid()) {
            // A valid Bezier curve sets variable speed; otherwise a constant speed is used. In
            // both calls the second argument is the negation of isChangVoice.
            nvsVideoClip.changeCurvesVariableSpeed(bezierSpeed.formatPoints(), !asset.isChangVoice);
        } else {
            nvsVideoClip.changeSpeed(asset.speed.floatValue(), !asset.isChangVoice);
        }
        assetClips.put(asset, nvsVideoClip);
        nvsVideoClip.enablePropertyVideoFx(true);
        nvsVideoClip.setImageMotionAnimationEnabled(false);
        if (asset.getMediaType() == MediaType.VIDEO) {
            float volume = asset.getVolume() / 100f;
            nvsVideoClip.setVolumeGain(volume, volume);
        }
        VideoAdjust videoAdjust = asset.getVideoAdjust();
        if (videoAdjust != null) {
            nvsVideoClip.setBlendingMode(EffectUtils.getBlendMode(videoAdjust.getBlend()));
        }
        Metadata metadata = asset.getMetadata();
        if (metadata == null) {
            return;
        }
        applyChroma(asset);
        applyClipEffects(nvsVideoClip, asset.effects);
        applyBodySegment(asset);
        // The layer's size is passed as baseCenter to the transform's scale calculation.
        applyAssetTransform(nvsVideoClip, asset, layer.getSize(), layer.rotation);
        NvsObject flipFx = nvsVideoClip.appendRawCustomFx(new FlipEffect(metadata));
        if (flipFx != null) {
            flipFx.setAttachment("attachmentTag", "flip");
        }
        applyAssetFilter(track, asset);
        applyAdjustments(asset, nvsVideoClip);
        applyAnimations(asset, nvsVideoClip);
        if (layer.isSticker) {
            Sticker sticker = layer.sticker;
            if (sticker != null) {
                GifMetadata gifMetadata = sticker.parseToGifMetadata(composition.editorDirectory);
                // A sticker with a PAG file gets a PAG raw fx. Non-GIF stickers without PAG get
                // frame-by-frame images. GIF stickers get neither.
                if (gifMetadata != null && gifMetadata.isHasPag()) {
                    nvsVideoClip.appendRawCustomFx(new PagStickerFilter(clipDuration, gifMetadata.getPagUri()));
                } else if (!isGifSticker) {
                    applyStickerFrames(layer, track, nvsVideoClip);
                }
            }
        }
        if (asset.getMediaType() == MediaType.IMAGE) {
            nvsVideoClip.setClipWrapMode(2);
        }
        if (asset.getMediaType() == MediaType.SHAPE) {
            // The old shape fx is removed first, so re-appending the layer does not stack
            // backgrounds.
            if (assetTrackFxs.get(asset) != null) {
                track.removeTrackVideoFx(assetTrackFxs.get(asset));
            }
            NvsTrackVideoFx shapeFx = track.addCustomTrackVideoFx(layerStart, clipDuration, new ShapeBackgroundEffect(asset));
            shapeFx.setAttachment("shape", asset);
            assetTrackFxs.put(asset, shapeFx);
        }
        FreezeFrame freezeFrame = asset.getFreezeFrame();
        if (freezeFrame != null && freezeFrame.isFreezeFrameEnable()) {
            // Freeze frame sets wrap mode 1, which overrides the wrap mode set for images above.
            nvsVideoClip.setClipWrapMode(1);
        }
    }

    /**
     * Inserts an asset's clip at the given position on a track. Videos use the range in
     * microseconds, and other media use the range in seconds converted; a null range inserts the
     * whole file. Trim out is start plus duration, so 2 s start and 3 s length trims 2–5 s. The
     * clip is tagged with the asset and recorded in assetClips.
     */
    protected NvsVideoClip appendAssetClip(NvsVideoTrack videoTrack, MediaAsset asset, int position) {
        if (asset == null || videoTrack == null) {
            return null;
        }
        NvsVideoClip nvsVideoClip;
        if (asset.getMediaType() == MediaType.VIDEO) {
            nvsVideoClip = videoTrack.insertClip(composition.getUrl(asset), asset.range.getStartTimeL(), asset.range.getDurationL() + asset.range.getStartTimeL(), position);
        } else {
            TimeRange timeRange = asset.getRange();
            if (timeRange != null) {
                nvsVideoClip = videoTrack.insertClip(composition.getUrl(asset), secondsToMicros(timeRange.getStartTime()), secondsToMicros(timeRange.getDuration()) + secondsToMicros(timeRange.getStartTime()), position);
            } else {
                nvsVideoClip = videoTrack.insertClip(composition.getUrl(asset), position);
            }
        }
        if (nvsVideoClip != null) {
            nvsVideoClip.setImageMotionAnimationEnabled(false);
            if (asset.getMediaType() == MediaType.IMAGE) {
                nvsVideoClip.setClipWrapMode(2);
            }
        }
        if (nvsVideoClip != null) {
            //根据贝塞尔曲线完成变速
            BezierSpeed bezierSpeed = asset.getBezierSpeed();
            if (bezierSpeed != null && bezierSpeed.isValid()) {
                nvsVideoClip.changeCurvesVariableSpeed(bezierSpeed.formatPoints(), !asset.isChangVoice);
            } else {
                nvsVideoClip.changeSpeed(asset.speed.floatValue(), !asset.isChangVoice);
            }
            // Volume gain is only set when the volume is above 1. Otherwise the clip keeps its
            // default gain.
            if (asset.volume > 1) {
                nvsVideoClip.setVolumeGain(asset.volume / 100f, asset.volume / 100f);
            }
            nvsVideoClip.setAttachment("mediaAsset", asset);
            assetClips.put(asset, nvsVideoClip);
        } else {
            Logger.debug(TAG, "appendClip null");
        }
        return nvsVideoClip;
    }

    /**
     * Builds a separate timeline in the same format: 100,000 µs (0.1 s) of the asset followed by
     * the whole main timeline as one nested clip, with the transition between them cleared.
     */
    public NvsTimeline createTimelineForAsset(MediaAsset asset) {
        NvsTimeline assetTimeline = streamingContext.createTimeline(videoResolution, timeline.getVideoFps(), timeline.getAudioRes());
        NvsVideoTrack track = assetTimeline.appendVideoTrack();
        NvsVideoClip nvsVideoClip = track.appendClip(composition.getUrl(asset), 0L, 100000L);
        if (nvsVideoClip != null) {
            nvsVideoClip.setImageMotionAnimationEnabled(false);
        }
        track.appendTimelineClip(timeline);
        track.setBuiltinTransition(0, "");
        return assetTimeline;
    }

    /**
     * Positions at or past the end map to the last clip. Returns null when no clip is found or the
     * clip has no asset attachment.
     */
    public MediaAsset getAssetAtPosition(long position) {
        if (videoTrack == null) {
            return null;
        }
        NvsVideoClip nvsVideoClip;
        if (position >= videoTrack.getDuration()) {
            nvsVideoClip = videoTrack.getClipByIndex(videoTrack.getClipCount() - 1);
        } else {
            nvsVideoClip = videoTrack.getClipByTimelinePosition(position);
        }
        if (nvsVideoClip != null) {
            return (MediaAsset) nvsVideoClip.getAttachment("mediaAsset");
        }
        return null;
    }

    /**
     * Sends each effect to a handler by its kind: LUT filters go on the track, face masks on the
     * timeline, effects with no remote source use local or built-in shaders, and those with a uri
     * are left to applyRemoteEffects. Remote URL effects use shaders only when their type is
     * shader; otherwise they try PAG, image frames and shaders, and each does nothing when its
     * files are missing.
     */
    protected void applyTrackEffects(NvsVideoTrack videoTrack, List<VideoEffects> effects) {
        if (videoTrack == null || effects == null || !(effects.size() > 0)) {
            return;
        }
        for (VideoEffects videoEffects : effects) {
            final RemoteEffects remoteEffects = videoEffects.getRemoteEffect();
            if (videoEffects.type == EffectsType.filter) {
                if (videoEffects.filter != null && videoEffects.filter.isValid()) {

                    NvsTrackVideoFx nvsObject = addLutFilterFx(videoEffects.filter, videoEffects.getRange(), videoTrack);
                    if (nvsObject != null) {
                        registerEffectFx(videoEffects.getId(), nvsObject);
                    }
                }
            } else if (videoEffects.type == EffectsType.faceMask && videoEffects.faceMask != null) {
                addFaceMaskFx(videoEffects);
            } else {
                if (remoteEffects == null || (TextUtils.isEmpty(remoteEffects.getUri()) && TextUtils.isEmpty(remoteEffects.getUrl()))) {
                    if (videoEffects.isLocalEffect()) {
                        applyLocalEffect(videoEffects);
                    } else {
                        List<ShaderInfo> shaderInfos = AnimationManager.getInstance().getEffectShaders(activity, videoEffects.getType().intValue());
                        if (shaderInfos != null && shaderInfos.size() > 0) {
                            applyShaderEffects(videoEffects, shaderInfos);
                        }
                    }
                    continue;
                }
                if (!TextUtils.isEmpty(remoteEffects.getUri())) {
                    continue;
                }
                final String fileKey = buildEffectKey(videoEffects);
                switch (remoteEffects.getType()) {
                    case shader:
                        applyRemoteShaders(videoEffects, fileKey);
                        break;
                    default:
                        addPagEffect(videoEffects, fileKey);
                        applyImageFrameEffect(videoEffects, fileKey);
                        applyRemoteShaders(videoEffects, fileKey);
                        break;
                }
            }
        }

    }

    /**
     * 切片自带的特效
     */
    private void applyClipEffects(NvsVideoClip clip, List<VideoEffects> effects) {
        if (clip == null) {
            return;
        }
        if (effects == null || !(effects.size() > 0)) {
            return;
        }
        for (VideoEffects videoEffects : effects) {
            if (videoEffects.type == EffectsType.filter) {
                VideoFilter filter = videoEffects.filter;
                if (filter != null && filter.isValid()) {
                    NvsTrackVideoFx nvsObject = addLutFilterFx(videoEffects.filter, videoEffects.getRange(), videoTrack);
                    if (nvsObject != null) {
                        registerEffectFx(videoEffects.getId(), nvsObject);
                    }
                }
                continue;
            }
            RemoteEffects remoteEffects = videoEffects.getRemoteEffect();
            if (remoteEffects != null && (!TextUtils.isEmpty(remoteEffects.getUri()) || !TextUtils.isEmpty(remoteEffects.getUrl()))) {
                RemoteEffects.Type type = remoteEffects.getType();
                String fileKey = buildEffectKey(videoEffects);
                if (type == RemoteEffects.Type.shader) {
                    applyClipRemoteShaders(videoEffects, fileKey, clip);
                    continue;
                }
                appendPagEffectToClip(videoEffects, fileKey, clip);
                applyClipImageFrames(videoEffects, fileKey, clip);
                applyClipRemoteShaders(videoEffects, fileKey, clip);
                continue;
            }
            List<ShaderInfo> shaderInfos = AnimationManager.getInstance().getEffectShaders(activity, videoEffects.getType().intValue());
            if (shaderInfos != null && shaderInfos.size() != 0) {
                applyClipShaderEffects(videoEffects, shaderInfos, clip);
            }
        }
    }

    /**
     * Joins rootDir and the folder from getFolder to find effect.pag, and adds nothing when it is
     * missing. addEffectToTimeline places every PagEffectFilter on the timeline, not on clips.
     */
    public void addPagEffect(VideoEffects videoEffects, String rootDir) {
        String pagFilePath = RemoteEffects.getFolder(rootDir, composition.customRatio) + File.separator + "effect.pag";
        File file = new File(rootDir + File.separator + pagFilePath);
        if (!file.exists()) {
            return;
        }
        PagEffectFilter pagEffectFilter = new PagEffectFilter(videoEffects, file.getAbsolutePath(), videoEffects.loadConfig(rootDir));
        addEffectToTimeline(videoEffects, pagEffectFilter);
    }

    /**
     * Like addPagEffect, but appends to the given clip using the effect's own start and duration
     * as the clip offsets.
     */
    public void appendPagEffectToClip(VideoEffects videoEffects, String rootDir, NvsVideoClip clip) {
        String pagFilePath = RemoteEffects.getFolder(rootDir, composition.customRatio) + File.separator + "effect.pag";
        File file = new File(rootDir + File.separator + pagFilePath);
        if (!file.exists()) {
            return;
        }
        PagEffectFilter pagEffectFilter = new PagEffectFilter(videoEffects, file.getAbsolutePath(), videoEffects.loadConfig(rootDir));
        clip.appendCustomFx(pagEffectFilter, videoEffects.range.getStartTimeL(), videoEffects.range.getDurationL());
    }

    /**
     * Plays an image sequence over the effect's range through addEffectToTimeline. The fps
     * defaults to 15 when it is not positive, which gives a frame time of secondsToMicros(1/15),
     * about 66,667 µs. Frames are picked by time since the effect start, so the sequence begins
     * with the effect.
     */
    public void applyImageFrameEffect(VideoEffects videoEffects, String rootDir) {
        if (videoEffects == null || videoEffects.getRemoteEffect() == null) {
            return;
        }
        RemoteEffects remoteEffects = videoEffects.getRemoteEffect();
        final ImageFrameInfo imageFrameInfo = remoteEffects.getImageFrameInfo(rootDir);
        if (imageFrameInfo == null || imageFrameInfo.getImages() == null || !(imageFrameInfo.getImages().size() > 0)) {
            return;
        }
        int fps = imageFrameInfo.getFps() <= 0 ? 15 : imageFrameInfo.getFps();
        TimeRange range = TimeRange.formatNvTimeRange(videoEffects.getRange());
        if (range.getDuration() <= 0) {
            return;
        }
        final long startRelative = range.getStartTimeL();
        final long frameDuration = secondsToMicros(1f / fps);
        addEffectToTimeline(videoEffects, new ImageFrameEffect(GlResources.Companion.getDefaultFrameShader(), null, new ImageFrameEffect.ImageProvider() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public int getTexture(long time) {
                return imageFrameInfo.getImageTexture(time - startRelative, frameDuration);
            }

            @Override
            public void cleanup() {
                imageFrameInfo.cleanup();
            }

            @Override
            public int getBlendMode() {
                return imageFrameInfo.getBlend();
            }

            @Override
            public int getImageHeight() {
                return imageFrameInfo.getImageSize().getHeight();
            }

            @Override
            public int getImageWidth() {
                return imageFrameInfo.getImageSize().getWidth();
            }

        }));
    }

    /**
     * Clip version of applyImageFrameEffect. The range is used as it is, without
     * formatNvTimeRange, both for the frame timing and for the clip offsets.
     */
    public void applyClipImageFrames(VideoEffects videoEffects, String rootDir, NvsVideoClip clip) {
        if (clip == null) {
            return;
        }
        if (videoEffects == null || videoEffects.getRemoteEffect() == null) {
            return;
        }
        RemoteEffects remoteEffects = videoEffects.getRemoteEffect();
        final ImageFrameInfo imageFrameInfo = remoteEffects.getImageFrameInfo(rootDir);
        if (imageFrameInfo == null || imageFrameInfo.getImages() == null || !(imageFrameInfo.getImages().size() > 0)) {
            return;
        }
        int fps = imageFrameInfo.getFps() <= 0 ? 15 : imageFrameInfo.getFps();
        final TimeRange range = videoEffects.getRange();
        if (range.getDuration() <= 0) {
            return;
        }
        final long rangeStart = range.getStartTimeL();
        final long frameDuration = secondsToMicros(1f / fps);
        clip.appendCustomFx(new ImageFrameEffect(GlResources.Companion.getDefaultFrameShader(), null, new ImageFrameEffect.ImageProvider() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public int getTexture(long time) {
                return imageFrameInfo.getImageTexture(time - rangeStart, frameDuration);
            }

            @Override
            public void cleanup() {
                imageFrameInfo.cleanup();
            }

            @Override
            public int getBlendMode() {
                return imageFrameInfo.getBlend();
            }

            @Override
            public int getImageHeight() {
                return imageFrameInfo.getImageSize().getHeight();
            }

            @Override
            public int getImageWidth() {
                return imageFrameInfo.getImageSize().getWidth();
            }

        }), range.getStartTimeL(), range.getDurationL());
    }

    /**
     * Reads the effect's shader list from the download directory and stacks them through
     * applyShaderEffects. Nothing happens if the list is empty.
     */
    public void applyRemoteShaders(VideoEffects videoEffects, String rootDir) {
        if (videoEffects == null || videoEffects.getRemoteEffect() == null) {
            return;
        }
        List<ShaderInfo> shaderInfos = videoEffects.getRemoteEffect().getShaders(rootDir);
        if (shaderInfos == null || shaderInfos.isEmpty()) {
            return;
        }
        applyShaderEffects(videoEffects, shaderInfos);
    }

    public void applyClipRemoteShaders(VideoEffects videoEffects, String rootDir, NvsVideoClip clip) {
        if (clip == null) {
            return;
        }
        if (videoEffects == null || videoEffects.getRemoteEffect() == null) {
            return;
        }
        List<ShaderInfo> shaderInfos = videoEffects.getRemoteEffect().getShaders(rootDir);
        if (shaderInfos == null || shaderInfos.isEmpty()) {
            return;
        }
        applyClipShaderEffects(videoEffects, shaderInfos, clip);
    }

    /**
     * A remote animation reads every .glsl or .shader file in its unzipped folder. Each runs from
     * the clip's in point for the animation's duration, in the order File.listFiles returns, which
     * Java does not define. An optional default.pag follows. A local animation uses its bean: none
     * adds nothing, multi-step adds each shader path, and anything else adds one shader. Every fx
     * is tagged "anim".
     */
    protected void applyAnimations(MediaAsset asset, NvsVideoClip nvsVideoClip) {
        if (nvsVideoClip == null || asset == null) {
            return;
        }

        AssetAnimation maybeAnimation = asset.getAssetAnimation();
        if (maybeAnimation == null) {
            return;
        }
        String url = maybeAnimation.getRemoteAnimationUrl();
        String fileKeyPrefix = MediaFileUtils.getExternalFilesPath(activity) + "/jy_animation/";
        if (!TextUtils.isEmpty(url)) {
            // The folder name is the URL's file key without ".zip", under jy_animation in the
            // external files path.
            String jsonFileName = fileKeyPrefix + FileUtil.getFileKey(url).replaceAll("\\.zip", "");
            ArrayList<String> fileUris = new ArrayList<>();
            File rootDir = new File(jsonFileName);
            if (!rootDir.exists()) {
                return;
            }
            File[] files = rootDir.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (file.getName().endsWith(".glsl") || file.getName().endsWith(".shader")) {
                    fileUris.add(file.getPath());
                }
            }

            for (String uri : fileUris) {
                String shaderSource = ShaderSource.readSource(uri);
                NvsObject jftTrackCustomTrackAnimationFilter = nvsVideoClip.appendCustomFx(new ProgressFilter(shaderSource, nvsVideoClip.getInPoint(), secondsToMicros(maybeAnimation.getDuration())));
                if (jftTrackCustomTrackAnimationFilter != null) {
                    jftTrackCustomTrackAnimationFilter.setAttachment("attachmentTag", "anim");
                }
            }

            String pagFilePath = RemoteEffects.getFolder(jsonFileName, composition.customRatio) + File.separator + "default.pag";
            File file = new File(jsonFileName + File.separator + pagFilePath);
            if (!file.exists()) {
                return;
            }
            NvsObject pagFx = nvsVideoClip.appendCustomFx(new PagStickerFilter(secondsToMicros(maybeAnimation.getDuration()), file.getAbsolutePath()));
            if (pagFx != null) {
                pagFx.setAttachment("attachmentTag", "anim");
            }
            return;
        }

        int animationResource = maybeAnimation.getAnimationValue();
        AnimationBean animationBean = AnimationManager.getInstance().getAnimationBean(activity, animationResource);
        if (animationBean.filterType == AnimationManager.AnimationType.none) {
            return;
        }
        if (animationBean.filterType.multiStep) {
            if (animationBean.filterType.shaderPaths == null) {
                return;
            }
            for (String multiStepPath : animationBean.filterType.shaderPaths) {
                String shaderSource = ShaderSource.readSource(multiStepPath);
                NvsObject jftTrackCustomTrackAnimationFilter = nvsVideoClip.appendCustomFx(new ProgressFilter(shaderSource, nvsVideoClip.getInPoint(), secondsToMicros(maybeAnimation.getDuration())));
                if (jftTrackCustomTrackAnimationFilter != null) {
                    jftTrackCustomTrackAnimationFilter.setAttachment("attachmentTag", "anim");
                }
            }
            return;
        }

        String shaderSource = ShaderSource.readSource(animationBean.path);
        NvsObject jftTrackCustomTrackAnimationFilter = nvsVideoClip.appendCustomFx(new ProgressFilter(shaderSource, nvsVideoClip.getInPoint(), secondsToMicros(maybeAnimation.getDuration())));
        if (jftTrackCustomTrackAnimationFilter != null) {
            jftTrackCustomTrackAnimationFilter.setAttachment("attachmentTag", "anim");
        }
    }

    protected void applyCoverTexts() {
        List<VideoTextEntity> videoTextEntities = composition.coverVideoTextEntities;
        if (videoTextEntities == null || !(videoTextEntities.size() > 0)) {
            return;
        }
        for (VideoTextEntity entity : videoTextEntities) {
            addTextEntity(entity);
        }
    }

    /**
     * 背景
     */
    public void applyBackground() {
        // Removes the previous background fx, then picks one source in this order: realtime blur,
        // then a background image or colour, then a local image file, then none. When a track fx
        // is used, the clips' own backgrounds are made transparent so that it shows through.
        // Otherwise the clips fill with the set colour, or black.
        BackgroundEnv backgroundEnv = composition.getBackgroundEnv();
        Object bg = videoTrack.getAttachment("background");
        if (bg instanceof NvsTrackVideoFx) {
            videoTrack.removeTrackVideoFx((NvsTrackVideoFx) bg);
        }
        videoTrack.setAttachment("background", null);
        if (backgroundEnv.getRealtimeBlur()) {
            BackgroundBlurFilter blurFilter = new BackgroundBlurFilter(blurPassB);
            NvsTrackVideoFx jftTrackCustomTimeLineVideoFx = videoTrack.addCustomTrackVideoFx(0, videoTrack.getDuration(), blurFilter);
            videoTrack.setAttachment("background", jftTrackCustomTimeLineVideoFx);
            jftTrackCustomTimeLineVideoFx.setAttachment("isRealtimeBlurKey", "isRealtimeBlurKey");
            applyBackgroundEffects(true);
            return;
        }

        if (!TextUtils.isEmpty(backgroundEnv.getBackgroundImagePath()) || !TextUtils.isEmpty(backgroundEnv.getColor())) {
            String url = composition.getBackgroundImageUrl();
            BackgroundColorFilter colorFilter;
            if (!TextUtils.isEmpty(backgroundEnv.getBackgroundImagePath())) {
                colorFilter = new BackgroundColorFilter(url, backgroundEnv.isPattenImage());
            } else {
                NvsColor nvsColor = toNvsColor(backgroundEnv.getColor());
                colorFilter = new BackgroundColorFilter(nvsColor.r, nvsColor.g, nvsColor.b, nvsColor.a);
            }
            NvsTrackVideoFx backgroundCustomVideoFx = videoTrack.addCustomTrackVideoFx(0, videoTrack.getDuration(), colorFilter);
            videoTrack.setAttachment("background", backgroundCustomVideoFx);
            applyBackgroundEffects(true);
            return;
        }

        if (!TextUtils.isEmpty(backgroundEnv.getImageLocalFilePath())) {
            String url = backgroundEnv.getImageLocalFilePath();
            BackgroundColorFilter colorFilter = new BackgroundColorFilter(url, backgroundEnv.isPattenImage());
            NvsTrackVideoFx backgroundCustomVideoFx = videoTrack.addCustomTrackVideoFx(0, videoTrack.getDuration(), colorFilter);
            videoTrack.setAttachment("background", backgroundCustomVideoFx);
            applyBackgroundEffects(true);
            return;
        }

        applyBackgroundEffects(false);
    }

    /**
     * 切片的背景色，有背景特效时透明
     */
    private void applyBackgroundEffects(boolean occupyPlace) {
        BackgroundEnv backgroundEnv = composition.getBackgroundEnv();
        for (Map.Entry<MediaAsset, NvsVideoClip> entry : assetClips.entrySet()) {
            NvsVideoClip nvsVideoClip = entry.getValue();
            MediaAsset key = entry.getKey();
            if (composition.getAssets().contains(key) && nvsVideoClip != null) {
                nvsVideoClip.enablePropertyVideoFx(true);
                NvsFx propertyFx = nvsVideoClip.getPropertyVideoFx();
                propertyFx.setMenuVal("Background Mode", "Color Solid");
                if (occupyPlace) {
                    propertyFx.setColorVal("Background Color", new NvsColor(0, 0, 0, 0));
                    continue;
                }
                if (!TextUtils.isEmpty(backgroundEnv.getColor())) {
                    propertyFx.setColorVal("Background Color", toNvsColor(backgroundEnv.getColor()));
                } else {
                    propertyFx.setColorVal("Background Color", toNvsColor("#000000"));
                }
            }
        }
    }

    /**
     * 切片蒙版
     */
    protected void applyLayerMasks() {
        List<MediaAsset> assets = composition.getAssets();
        if (assets == null) {
            return;
        }
        for (int index = 0; index < assets.size(); index++) {
            MediaAsset asset = assets.get(index);
            NvsVideoClip clip = assetClips.get(asset);
            if (clip != null && asset.getLayerMask() != null && asset.metadata.maskKeyframe != null) {
                applyLayerMask(asset, clip);
            }
        }
    }

    /**
     * Replaces the clip's mask: the old mask fx is removed, then the new one is built by mask type
     * using the asset's crop rect. SHAPE masks load their image from the storage mask path for the
     * shape name. NONE only clears. The new fx is stored under "mask" for the next call.
     */
    private void applyLayerMask(MediaAsset asset, NvsVideoClip nvsVideoClip) {
        if (asset.getLayerMask() == null) {
            return;
        }
        clearAttachmentFx(nvsVideoClip, "mask");
        NvsVideoFx mask = null;
        switch (asset.getLayerMask().type) {
            case LINER:
                mask = nvsVideoClip.appendRawCustomFx(new LinerMaskFilter(asset.getLayerMask(), asset, getCropRect(asset)));
                break;
            case MIRROR:
                mask = nvsVideoClip.appendRawCustomFx(new MirrorMaskFilter(asset.getLayerMask(), asset, getCropRect(asset)));
                break;
            case RECT:
                mask = nvsVideoClip.appendRawCustomFx(new RectMaskFilter(asset.getLayerMask(), asset, getCropRect(asset)));
                break;
            case CIRCLE:
                mask = nvsVideoClip.appendRawCustomFx(new CircleMaskFilter(asset.getLayerMask(), asset, getCropRect(asset)));
                break;
            case LOVE:
                mask = nvsVideoClip.appendRawCustomFx(new LoveMaskFilter(asset.getLayerMask(), asset, getCropRect(asset)));
                break;
            case SHAPE:
                if (asset.getLayerMask() == null) {
                    return;
                }
                String path = JFTBaseApplication.instance.getStorage().getMaskPath(activity, asset.getLayerMask().shapeName);
                mask = nvsVideoClip.appendRawCustomFx(new ShapeMaskFilter(asset.getLayerMask(), path, asset, getCropRect(asset)));
                break;
            case NONE:
                clearAttachmentFx(nvsVideoClip, "mask");
                break;
            default:
                break;
        }
        if (mask != null) {
            nvsVideoClip.setAttachment("mask", mask);
        }
    }

    /**
     * Each main asset gets body segmentation, then its effects with a base centre of (1, 1).
     */
    protected void applyAssetTransforms() {
        if (composition == null) {
            return;
        }
        List<MediaAsset> assets = composition.getAssets();
        if (assets == null) {
            return;
        }

        for (int index = 0; index < assets.size(); index++) {
            MediaAsset asset = assets.get(index);
            NvsVideoClip clip = assetClips.get(asset);
            applyBodySegment(asset);
            applyAssetEffects(asset, clip, new Point(1.0, 1.0));
        }
    }

    public void applyChroma(MediaAsset asset) {
        if (asset == null) {
            return;
        }
        NvsVideoClip nvsVideoClip = getVideoClip(asset);
        if (nvsVideoClip == null) {
            return;
        }
        MediaAsset.Chroma chroma = asset.chroma;
        if (chroma != null && chroma.valid()) {
            // Adds a chroma key fx tagged "chroma" only for a valid chroma setting. Each call
            // appends another one.
            nvsVideoClip.appendCustomFx(new ChromaKeyFilter(asset.chroma)).setAttachment("attachmentTag", "chroma");
        }
    }

    /**
     * 人像分割：用 alpha 文件抠出主体
     */
    public void applyBodySegment(MediaAsset asset) {
        NvsVideoClip nvsVideoClip = getVideoClip(asset);
        if (nvsVideoClip == null) {
            return;
        }
        removeFxByTagFromAsset(asset, "effectSegment");
        if (asset.hasVideoBodySegment()) {
            String alphaFile = asset.magicEffect.createFileUri(composition.editorDirectory, asset.getCompositionUri());
            if (!new File(alphaFile).exists()) {
                return;
            }
            NvsVideoFx alphaFx = nvsVideoClip.appendBuiltinFx("Set Alpha");
            alphaFx.setStringVal("Alpha File", alphaFile);
            alphaFx.setAttachment("attachmentTag", "effectSegment");
        }
    }

    /**
     * 调节
     */
    protected void applyAdjustments(MediaAsset asset, NvsVideoClip clip) {
        try {
            VideoAdjust videoAdjust = asset.getVideoAdjust();
            if (videoAdjust == null) {
                return;
            }

            if (videoAdjust.getBrightness() == 0 && !KeyframeUtils.hasProperty(asset.keyframes, "brightness")) {
                clearAttachmentFx(clip, "brightness");
            } else if (!hasAttachment(clip, "brightness")) {
                NvsObject fx = clip.insertCustomFx(new ColorAdjustEffect(composition, videoAdjust, "brightness"), 0);
                fx.setAttachment("name", "brightness");
                clip.setAttachment("brightness", fx);
            }

            if (videoAdjust.getContrast() == 0 && !KeyframeUtils.hasProperty(asset.keyframes, "contrast")) {
                clearAttachmentFx(clip, "contrast");
            } else if (!hasAttachment(clip, "contrast")) {
                NvsObject fx = clip.insertCustomFx(new ColorAdjustEffect(composition, videoAdjust, "contrast"), 0);
                fx.setAttachment("name", "contrast");
                clip.setAttachment("contrast", fx);
            }

            if (videoAdjust.getExposure() == 0 && !KeyframeUtils.hasProperty(asset.keyframes, "exposure")) {
                clearAttachmentFx(clip, "exposure");
            } else if (!hasAttachment(clip, "exposure")) {
                NvsObject fx = clip.insertCustomFx(new ColorAdjustEffect(composition, videoAdjust, "exposure"), 0);
                fx.setAttachment("name", "exposure");
                clip.setAttachment("exposure", fx);
            }

            if (videoAdjust.getSaturation() == 0 && !KeyframeUtils.hasProperty(asset.keyframes, "saturation")) {
                clearAttachmentFx(clip, "saturation");
            } else if (!hasAttachment(clip, "saturation")) {
                NvsObject fx = clip.insertCustomFx(new ColorAdjustEffect(composition, videoAdjust, "saturation"), 0);
                fx.setAttachment("name", "saturation");
                clip.setAttachment("saturation", fx);
            }

            if (videoAdjust.getGamma() == 0 && !KeyframeUtils.hasProperty(asset.keyframes, "gamma")) {
                clearAttachmentFx(clip, "gamma");
            } else if (!hasAttachment(clip, "gamma")) {
                NvsObject fx = clip.insertCustomFx(new ColorAdjustEffect(composition, videoAdjust, "gamma"), 0);
                fx.setAttachment("name", "gamma");
                clip.setAttachment("gamma", fx);
            }

            if (videoAdjust.getLuminance() == 0 && !KeyframeUtils.hasProperty(asset.keyframes, "luminance")) {
                clearAttachmentFx(clip, "luminance");
            } else if (!hasAttachment(clip, "luminance")) {
                NvsObject fx = clip.insertCustomFx(new ColorAdjustEffect(composition, videoAdjust, "luminance"), 0);
                fx.setAttachment("name", "luminance");
                clip.setAttachment("luminance", fx);
            }

            if (videoAdjust.getVibrance() == 0 && !KeyframeUtils.hasProperty(asset.keyframes, "vibrance")) {
                clearAttachmentFx(clip, "vibrance");
            } else if (!hasAttachment(clip, "vibrance")) {
                NvsObject fx = clip.insertCustomFx(new ColorAdjustEffect(composition, videoAdjust, "vibrance"), 0);
                fx.setAttachment("name", "vibrance");
                clip.setAttachment("vibrance", fx);
            }

            if (videoAdjust.getParticle() == 0 && !KeyframeUtils.hasProperty(asset.keyframes, "particle")) {
                clearAttachmentFx(clip, "particle");
            } else if (!hasAttachment(clip, "particle")) {
                NvsObject fx = clip.insertCustomFx(new ParticleEffect(composition, videoAdjust), 0);
                fx.setAttachment("name", "particle");
                clip.setAttachment("particle", fx);
            }

            if (videoAdjust.getVignetting() == 0 && !KeyframeUtils.hasProperty(asset.keyframes, "vignetting")) {
                clearAttachmentFx(clip, "vignetting");
            } else if (!hasAttachment(clip, "vignetting")) {
                NvsObject fx = clip.insertCustomFx(new VignettingEffect(composition, videoAdjust), 0);
                fx.setAttachment("name", "vignetting");
                clip.setAttachment("vignetting", fx);
            }

            if (!(videoAdjust.getFade() > 0) && !KeyframeUtils.hasProperty(asset.keyframes, "fade")) {
                clearAttachmentFx(clip, "fade");
            } else if (!hasAttachment(clip, "fade")) {
                NvsObject fx = clip.insertCustomFx(new ColorAdjustEffect(composition, videoAdjust, "fade"), 0);
                fx.setAttachment("name", "fade");
                clip.setAttachment("fade", fx);
            }

            if (!(videoAdjust.getShappen() > 0) && !KeyframeUtils.hasProperty(asset.keyframes, "shappen")) {
                clearAttachmentFx(clip, "shappen");
            } else if (!hasAttachment(clip, "shappen")) {
                NvsObject fx = clip.insertCustomFx(new ColorAdjustEffect(composition, videoAdjust, "shappen"), 0);
                fx.setAttachment("name", "shappen");
                clip.setAttachment("shappen", fx);
            }

            if (!(videoAdjust.getBlur() > 0) && !KeyframeUtils.hasProperty(asset.keyframes, "blur")) {
                clearAttachmentFx(clip, "blur");
            } else if (!hasAttachment(clip, "blur")) {
                NvsObject fx = clip.insertCustomFx(new AdjustBlurEffect(composition, videoAdjust), 0);
                fx.setAttachment("name", "blur");
                clip.setAttachment("blur", fx);
            }

        } catch (Exception exception) {
            Logger.logException(TAG, exception);
        }
    }

    /**
     * The crop rect is computed against the asset's resolved pixel size, so it falls back to the
     * video resolution when the size cannot be read.
     */
    public Rect getCropRect(MediaAsset asset) {
        Size realMeta = this.resolveAssetSize(asset);
        return asset.getSourceCroppedRect(new Size(realMeta.getWidth(), realMeta.getHeight()));
    }

    /**
     * Only swaps the model. Nothing is rebuilt until build() runs again.
     */
    public void setComposition(TemplateMediaAssetsComposition composition) {
        this.composition = composition;
    }

    public NvsVideoClip getClipForAsset(MediaAsset asset) {
        return assetClips.get(asset);
    }

    //获取指定asset对应的素材时长
    public long getAssetDuration(MediaAsset asset) {
        // Without a clip, the length is the range length divided by speed: 6 s at 2× gives 3 s.
        // With a clip, it is the clip's timeline span.
        NvsClip nvsClip = getVideoClip(asset);
        if (nvsClip == null) {
            return (long) (asset.range.getDurationL() / asset.speed);
        }
        return nvsClip.getOutPoint() - nvsClip.getInPoint();
    }

    public NvsVideoClip getVideoClip(MediaAsset asset) {
        return assetClips.get(asset);
    }

    /**
     * Seeks to the in point of the asset's clip and reports progress. The seek itself is posted to
     * run later.
     */
    public void seekToAsset(MediaAsset asset) {
        if (asset == null) {
            return;
        }
        NvsVideoClip nvsVideoClip = assetClips.get(asset);
        if (nvsVideoClip != null) {
            seekTimelineTo(nvsVideoClip.getInPoint(), 0);
            notifyProgress();
        }
    }

    public void notifyProgress() {
        if (listener != null) {
            listener.onPlaybackProgress(streamingContext.getTimelineCurrentPosition(timeline), timeline.getDuration());
        }
    }

    /**
     * Clears all picture-in-picture crossfades, then applies each asset's transition at its list
     * index, which is the source clip index on the main track.
     */
    public void applyTransitions() {
        List<MediaAsset> assets = composition.getAssets();
        if (assets == null) {
            return;
        }
        for (Map.Entry<ClipTranslationPair, NvsTimelineVideoFx> entry : transitionFxs.entrySet()) {
            timeline.removeTimelineVideoFx(entry.getValue());
        }
        transitionFxs.clear();
        for (int index = 0; index < assets.size(); index++) {
            MediaAsset asset = assets.get(index);
            applyTransition(asset.getVideoTranslationPair(), index);
        }
    }

    public void applyWatermarks() {
        if (composition == null || composition.getWatermarks() == null) {
            return;
        }
        List<WatermarkingEntity> watermarking = composition.getWatermarks();
        if (watermarking == null || !(watermarking.size() > 0)) {
            return;
        }
        for (WatermarkingEntity watermarkingEntity : watermarking) {
            addWatermark(watermarkingEntity);
        }
    }

    public long getCurrentPosition() {
        return streamingContext.getTimelineCurrentPosition(timeline);
    }

    public NvsTimelineVideoFx getTimelineFx(VideoTextEntity entity) {
        return timelineFxs.get(entity);
    }

    /**
     * Adds the face mask over the effect's range on the timeline and records the fx in the
     * effect's holder, creating the holder when this is the first fx.
     */
    public void addFaceMaskFx(VideoEffects faceMaskEffect) {
        FaceMaskFilter faceMask = new FaceMaskFilter(faceMaskEffect.faceMask, composition.editorDirectory);
        TimeRange faceRange = TimeRange.formatNvTimeRange(TimeRange.formatNvTimeRange(faceMaskEffect.range));
        NvsTimelineVideoFx nvsObject = timeline.addCustomTimelineVideoFx(faceRange.getStartTimeL(), faceRange.getDurationL(), faceMask);
        if (nvsObject != null) {
            nvsObject.setAttachment("effect", faceMaskEffect);
            ClipEffectHolder effectHolder = effectRenders.get(faceMaskEffect);
            if (effectHolder != null) {
                effectHolder.effects.add(nvsObject);
            } else {
                ClipEffectHolder clipEffectHolder = new ClipEffectHolder(nvsObject);
                effectRenders.put(faceMaskEffect, clipEffectHolder);
            }
        }
    }

    /**
     * Adds the LUT fx for a filter effect on the main track and merges it into any holder the
     * effect already has.
     */
    public void addFilterEffect(VideoEffects videoEffects) {
        ClipEffectHolder clipEffectHolder = new ClipEffectHolder();
        NvsTrackVideoFx nvsObject = addLutFilterFx(videoEffects.filter, videoEffects.getRange(), this.videoTrack);
        clipEffectHolder.effects.add(nvsObject);
        ClipEffectHolder existHolder = effectRenders.get(videoEffects);
        if (existHolder != null) {
            existHolder.effects.addAll(clipEffectHolder.effects);
        } else {
            effectRenders.put(videoEffects, clipEffectHolder);
        }
    }

    /**
     * Creates the list for a key on first use. Repeated calls for the same key keep adding fx,
     * which removeFxByTag later removes together.
     */
    private void registerEffectFx(String assetId, NvsTrackVideoFx nvsObject) {
        List<NvsTrackVideoFx> trackVideoFxList = trackFxsByKey.get(assetId);
        if (trackVideoFxList == null) {
            trackVideoFxList = new ArrayList<>();
            trackFxsByKey.put(assetId, trackVideoFxList);
        }
        trackVideoFxList.add(nvsObject);
    }

    protected void applyPostProcess() {
        throw null;
    }

    /**
     * All AI-sourced music shares one audio track, created up front and removed again if nothing
     * was added to it. Every other piece of music gets its own track. Any exception stops the loop
     * and is logged.
     */
    protected void appendMusicTracks() {
        try {
            List<AttachedMusic> musics = composition.getAttachedMusic();
            // AI 音频共用一条音轨
            NvsAudioTrack aiTrack = timeline.appendAudioTrack();
            for (AttachedMusic msc : musics) {
                if (msc.sourceType == SourceType.AI) {
                    appendMusicClip(msc, aiTrack);
                } else {
                    NvsAudioTrack audioTrack = timeline.appendAudioTrack();
                    appendMusicClip(msc, audioTrack);
                }
            }
            if (aiTrack.getClipCount() == 0) {
                timeline.removeAudioTrack(aiTrack.getIndex());
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * A negative start cuts the hidden head from the trim: start −2 s with a 1 s trim-in and 10 s
     * length becomes trim-in 3 s, length 8 s, placed at 0. The length is then cut to the main
     * track. Fades, volume as a percentage, speed and the asset attachment are set on the clip,
     * and the music text is added even when the clip could not be made.
     */
    public void appendMusicClip(AttachedMusic msc, NvsAudioTrack nvsAudioTrack) {
        TimeRange musicRange = msc.getMusicTrimRange();
        long musicClipStartTime = (long) (msc.getStartTime() * 1E6);
        long startTime = (long) (musicRange.getStartTime() * 1E6);
        long duration = (long) (musicRange.getDuration() * 1E6);
        if (musicClipStartTime < 0) {
            startTime = startTime + Math.abs(musicClipStartTime);
            duration = duration - Math.abs(musicClipStartTime);
            musicClipStartTime = 0;
        }
        //检查是否超出视频时长
        long videoDuration = videoTrack.getDuration();
        if (duration + musicClipStartTime > videoDuration) {
            duration = videoDuration - musicClipStartTime;
        }
        if (nvsAudioTrack == null) {
            return;
        }
        // Trim out is trim in + duration × speed. Trim in 3 s, 8 s length and 2x give 19 s.
        NvsAudioClip nvsAudioClip = nvsAudioTrack.addClip(composition.getUrl(msc), musicClipStartTime, startTime, startTime + (long) (duration * msc.speed));
        if (nvsAudioClip != null) {
            nvsAudioClip.setFadeInDuration(secondsToMicros(msc.fadeInDuration));
            nvsAudioClip.setFadeOutDuration(secondsToMicros(msc.fadeOutDuration));
            nvsAudioClip.setVolumeGain(msc.getVolume() / 100f, msc.getVolume() / 100f);
            nvsAudioClip.changeSpeed(msc.speed, !msc.isChangVoice);
            nvsAudioClip.setAttachment("attachedMusic", msc);
            musicClips.put(msc, nvsAudioClip);
        }
        addMusicText(msc);
    }

    /**
     * Replaces any text overlay for this music, then adds one that starts where the music starts
     * (clamped to 0) and lasts the trimmed length. Music with no text entities adds nothing.
     */
    private void addMusicText(AttachedMusic msc) {
        if (msc.musicText.videoTextEntities.isEmpty()) {
            return;
        }
        if (timeline == null) {
            return;
        }
        removeTextFxs(msc);
        refreshTimeline();
        MusicTextFilter musicTextFilter = new MusicTextFilter(composition, msc);
        // 起始时间不小于 0
        TimeRange timeRange = TimeRange.fromMicrosecond((long) (msc.getStartTime() * 1E6), msc.musicTrimRange.getDurationL());
        timeRange.setStartTime(Math.max(0, timeRange.getStartTime()));
        NvsTimelineVideoFx timelineVideoFx = timeline.addCustomTimelineVideoFx(timeRange.getStartTimeL(), timeRange.getDurationL(), musicTextFilter);
        if (timelineVideoFx != null) {
            timelineFxs.put(msc, timelineVideoFx);
            timelineVideoFx.setAttachment("range", timeRange);
        }
    }

    /**
     * 多个 shader 依次叠加，前一个 shader 的输出被引用时标记为 INCOMING
     */
    private void applyShaderEffects(VideoEffects videoEffect, List<ShaderInfo> shaderInfoList) {
        if (shaderInfoList == null || shaderInfoList.isEmpty()) {
            return;
        }
        int shaderIndex = 0;
        for (ShaderInfo shaderInfo : shaderInfoList) {
            String shaderSource = ShaderSource.readSource(shaderInfo.getShaderPath());
            if (shaderSource.isEmpty()) {
                continue;
            }
            ShaderEffect.DependencyType dependencyType = ShaderEffect.DependencyType.NONE;
            String sourceId = shaderIndex > 0 ? shaderInfoList.get(shaderIndex - 1).id : "0";
            for (ShaderInfo shaderInfoInner : shaderInfoList) {
                if (shaderInfoInner.getSources().contains(sourceId)) {
                    dependencyType = ShaderEffect.DependencyType.INCOMING;
                    break;
                }
            }
            ShaderEffect shaderEffect = new ShaderEffect(shaderSource, shaderInfo, dependencyType);
            shaderEffect.setImagesProvider(() -> shaderInfo.getShaderImages());
            addEffectToTimeline(videoEffect, shaderEffect);
            ClipEffectHolder holder = effectRenders.get(videoEffect);
            if (holder != null) {
                bindDependentSource(holder, shaderInfo, shaderEffect);
            }
            shaderIndex += 1;
        }
    }

    /**
     * Clip version of applyShaderEffects. The fx are appended to the clip over the effect's range,
     * and the clip is added to the holder once. Unlike the timeline version, there is no
     * empty-source check here.
     */
    private void applyClipShaderEffects(VideoEffects videoEffect, List<ShaderInfo> shaderInfoList, NvsVideoClip clip) {
        ClipEffectHolder holder = effectRenders.get(videoEffect);
        if (holder == null) {
            holder = new ClipEffectHolder();
            effectRenders.put(videoEffect, holder);
        }
        TimeRange effectRange = TimeRange.formatNvTimeRange(videoEffect.getRange());
        int shaderIndex = 0;
        for (ShaderInfo shaderInfo : shaderInfoList) {
            String shaderSource = ShaderSource.readSource(shaderInfo.getShaderPath());
            ShaderEffect.DependencyType dependencyType = ShaderEffect.DependencyType.NONE;
            String sourceId = shaderIndex > 0 ? shaderInfoList.get(shaderIndex - 1).id : "0";
            for (ShaderInfo shaderInfoInner : shaderInfoList) {
                if (shaderInfoInner.getSources().contains(sourceId)) {
                    dependencyType = ShaderEffect.DependencyType.INCOMING;
                    break;
                }
            }
            ShaderEffect shaderEffect = new ShaderEffect(shaderSource, shaderInfo, dependencyType);
            shaderEffect.setImagesProvider(() -> shaderInfo.getShaderImages());
            NvsVideoFx clipFx = clip.appendCustomFx(shaderEffect, effectRange.getStartTimeL(), effectRange.getDurationL());
            if (clipFx != null) {
                clipFx.setAttachment("effect", videoEffect);
                clipFx.setAttachment("effectRender", shaderEffect);
                holder.effects.add(clipFx);
                if (!holder.clips.contains(clip)) {
                    holder.clips.add(clip);
                }
            }
            bindDependentSource(holder, shaderInfo, shaderEffect);
            shaderIndex += 1;
        }
    }

    /**
     * The resolver looks the holder up when a frame is rendered, not when it is bound, so it also
     * finds shaders added to the holder later in the same loop.
     */
    private static void bindDependentSource(ClipEffectHolder holder, ShaderInfo shaderInfoInner, ShaderEffect shaderEffect) {
        if (shaderInfoInner.dependOtherSource()) {
            shaderEffect.sourceResolver = sourceId -> {
                return findRenderIndex(holder, sourceId);
            };
        }
    }

    /**
     * 按 id 找到对应 shader 的输出纹理，"0" 表示第一个
     */
    private static int findRenderIndex(ClipEffectHolder holder, String sourceId) {
        // An empty id, or no matching shader fx in the holder, gives texture 0.
        if (StringUtils.isEmpty(sourceId)) {
            return 0;
        }
        // "0" means the first shader fx in the holder. Fx whose render is not a ShaderEffect are
        // skipped.
        if (!holder.effects.isEmpty()
                && StringUtils.isEqual(sourceId, "0")) {
            for (NvsFx fx : holder.effects) {
                Object render = fx.getAttachment("effectRender");
                if (render instanceof ShaderEffect) {
                    return ((ShaderEffect) render).getOutputTextureId();
                }
            }
            return 0;
        }
        for (NvsFx fx : holder.effects) {
            Object render = fx.getAttachment("effectRender");
            if (!(render instanceof ShaderEffect)) {
                continue;
            }
            ShaderEffect nvsCustomVideoFx = (ShaderEffect) render;
            if (StringUtils.isEqual(nvsCustomVideoFx.getShaderInfo().id, sourceId)) {
                return nvsCustomVideoFx.getOutputTextureId();
            }
        }
        return 0;
    }

    /**
     * Removes the first raw fx tagged "frame", if any, then appends a new frame-sequence fx.
     * Frames are timed from the layer's showing time, so frame 0 appears when the layer does.
     * Stickers with no frames or a non-positive range get nothing.
     */
    private void applyStickerFrames(LayerAssetComposition layerAssetComposition, NvsVideoTrack videoTrack, NvsVideoClip nvsVideoClip) {
        final GifMetadata gifMetadata = layerAssetComposition.sticker.parseToGifMetadata(composition.editorDirectory);
        if (gifMetadata == null || gifMetadata.frames == null || !(gifMetadata.frames.size() > 0)) {
            return;
        }
        if (layerAssetComposition.asset.getRange().getDuration() <= 0) {
            return;
        }
        final long frameDuration = secondsToMicros(gifMetadata.getFrameDuration());
        // 移除已有的帧动画
        int stickerClipFxSize = nvsVideoClip.getRawFxCount();
        for (int fxIndex = 0; fxIndex < stickerClipFxSize; fxIndex++) {
            NvsVideoFx nvsVideoFx = nvsVideoClip.getRawFxByIndex(fxIndex);
            Object object = nvsVideoFx.getAttachment("attachmentTag");
            if (object == null) {
                continue;
            }
            String compare = "frame";
            if (compare.equals(object.toString())) {
                nvsVideoClip.removeRawFx(fxIndex);
                break;
            }
        }
        nvsVideoClip.enablePropertyVideoFx(true);
        NvsObject stickerGifFx = nvsVideoClip.appendRawCustomFx(new ImageFrameEffect(ShaderLibrary.Companion.getDefault(), layerAssetComposition.asset.metadata, new ImageFrameEffect.ImageProvider() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public int getTexture(long time) {
                return gifMetadata.getImageTexture(time - layerAssetComposition.getShowingTimeL(), frameDuration);
            }

            @Override
            public void cleanup() {
                gifMetadata.cleanup();
            }

            @Override
            public int getBlendMode() {
                return 0;
            }

            @Override
            public int getImageHeight() {
                return gifMetadata.getImageSize().getHeight();
            }

            @Override
            public int getImageWidth() {
                return gifMetadata.getImageSize().getWidth();
            }
        }));
        stickerGifFx.setAttachment("attachmentTag", "frame");
    }

    /**
     * Hardware errors are only logged; the timeline is not changed.
     */
    private static void onHardwareError(int errorCode, String message) {
        Logger.logError(TAG, "setHardwareErrorCallback => code:" + errorCode + ",msg: " + message);
    }

    /**
     * Reads config.json from the directory itself, or from the parent when given a file. It
     * resolves the shaderPath named there and returns the shader's source text, not its path. A
     * missing config, missing shader, empty text or any exception returns fallback, which callers
     * pass as shader text from GlResources.
     */
    private String resolveBlendShaderPath(String rootDirAssetsDir, String fallback) {
        try {
            EffectBlendBean bean;
            File file = new File(rootDirAssetsDir);
            if (file.isDirectory()) {
                bean = new Gson().fromJson(FileUtil.readTextFile(file + "/config.json"), EffectBlendBean.class);
            } else {
                bean = new Gson().fromJson(FileUtil.readTextFile(file.getParent() + "/config.json"), EffectBlendBean.class);
            }
            if (bean == null) {
                return fallback;
            }
            String blendShader = file.getParent() + File.separator + bean.shaderPath;
            if (file.isDirectory()) {
                blendShader = rootDirAssetsDir + File.separator + bean.shaderPath;
            }
            if (new File(blendShader).exists()) {
                String blendShaderSlide = ShaderSource.readSource(blendShader);
                return TextUtils.isEmpty(blendShaderSlide) ? fallback : blendShaderSlide;
            }
        } catch (Exception exception) {
            Logger.logError(TAG, exception.getMessage());
        }
        return fallback;
    }

    /**
     * Runs on the main thread through MainHandler. If the context or timeline is gone by then, it
     * does nothing.
     */
    private class SeekTask implements Runnable {
        private long position;

        public void setPosition(long position) {
            this.position = position;
        }

        @Override
        public void run() {
            if (streamingContext != null && timeline != null) {
                streamingContext.seekTimeline(timeline, position, 1, 0);
            }
        }
    }
}
