/*
 * Holds one editing project's full model: the main clip list, overlay layers, texts, music, global
 * effects, mosaics, watermarks, background, cover and canvas ratio. parse rebuilds it from JSON
 * and toJson writes it back. Timed items (texts, music, effects, layers, mosaics) are tied to the
 * main-track clip under their start time by clip id plus an offset inside that clip.
 * bindAssetByTime records that link and getNewStartTime turns it back into a timeline start, so
 * items follow their clip when clips are retimed or reordered. setThemeComposition first removes a
 * previous theme's contributions, then merges the new theme's clips, effects, texts, layers, music
 * and canvas settings. The nested types model alignment metadata, music files, output size
 * rounding, attached music, groups of replaceable clips, the background and the music source kind.
 */
package com.aldatro.video.ui.template.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Size;

import app.model.BaseCopyableModel;
import model.JsonModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.musicalbum.MusicAlbumComposition;
import com.meicam.sdk.NvsAVFileInfo;

import display.DensityUtils;

import app.editor2.ViewUtils;

import app.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import log.Logger;

import files.FileNameUtils;

import util2.StringUtils;

import util.HashUtils;
import util.KeyboardUtils;

/**
 * 多媒体编辑工程的资产数据合成data
 */
public class MediaAssetsComposition extends JsonModel<MediaAssetsComposition> {
    public static final int VERSION = 2;
    private static final String TAG = "MediaAssetsComposition";
    public static final String FONT_FOLDER = "fonts";
    /**
     * parse reads this key without a presence check, so JSON without "uuid" makes parse throw
     * before anything else is loaded.
     */
    protected String uuid;
    /**
     * Set from "version" in parse (0 when absent) and written back unchanged by toJson; apart from
     * parse, only setVersion changes it.
     */
    protected int version = 0;
    /**
     * 封面模板 默认 false
     */
    public boolean isCover;
    /**
     * 媒体的根目录
     */
    public String editorDirectory;
    /**
     * 是否是直接从相册中选取的封面
     */
    public boolean coverImageFromAlbum;
    /**
     * Main track in play order; each clip occupies range.duration / speed seconds of timeline, and
     * summing these in list order gives every clip's display start, which all time binding below
     * relies on.
     */
    private List<MediaAsset> assets = new ArrayList<>();
    //视频上叠加的AssetLayer
    public List<LayerAssetComposition> layers = new ArrayList<>();
    /**
     * 将资源分组，主要用于切换素材等操作
     */
    private List<MediaAssetGroup> groups = new ArrayList<>();
    /**
     * 背景
     */
    private BackgroundEnv backgroundEnv = new BackgroundEnv();
    /**
     * 音乐
     */
    private List<AttachedMusic> attachedMusic = new ArrayList<>();
    /**
     * 片内特效
     */
    private List<VideoEffects> effects = new ArrayList<>();
    /**
     * 视频水印数组
     */
    public List<WatermarkingEntity> watermarks = new ArrayList<>();
    /**
     * Timeline texts; each may carry a bindAssetId linking it to a main-track clip so that its
     * start moves with that clip.
     */
    public List<VideoTextEntity> videoTextEntities = new ArrayList<>();
    /**
     * 封面的文字集合(仅封面时使用，和封面视频集合分开使用)
     */
    public List<VideoTextEntity> coverVideoTextEntities = new ArrayList<>();

    /**
     * Mosaic layers are positioned by showingTime and take part in the same clip binding as
     * layers.
     */
    public List<MosaicLayer> mosaics = new ArrayList<>();
    /**
     * Canvas width divided by height; parse overwrites it with the ratio of "editorCanvasSize"
     * when that key exists, e.g. 1080x1920 gives 0.5625.
     */
    public double customRatio = 1;
    /**
     * 画布宽高的原始占比
     */
    private double originCustomRatio = 1;
    /**
     * Neither parse nor toJson touches this field, and copyProperty does not copy it, so it is
     * q1080 on every freshly loaded composition until set directly.
     */
    public VideoQuality quality = VideoQuality.q1080;
    /**
     * 封面
     */
    public MediaAsset coverAsset;
    /**
     * Stored and restored as is by toJson and parse, defaulting to 1 when absent.
     */
    public float pixelPerMicrosecondFactor = 1f;
    /**
     * 进度条图层的信息
     */
    private ProgressLayer progressLayer;
    /**
     * 拼图的信息
     */
    private Puzzle puzzle;
    /**
     * 当前视频用的主题
     */
    private MusicAlbumComposition themeComposition;
    /**
     * 画布大小
     */
    private Size videoPreviewSize;
    /**
     * 录制的配音信息
     */
    private AudioRecorderInfo audioRecorderInfo;
    /**
     * 编译时候的FPS(系数)
     */
    private int compileFPS = 30;



    /**
     * Getters in this class hand out the live lists, so changes made through them change the
     * composition directly.
     */
    public List<MediaAsset> getAssets() {
        return assets;
    }

    public List<AttachedMusic> getAttachedMusic() {
        return attachedMusic;
    }

    public AudioRecorderInfo getAudioRecorderInfo() {
        return audioRecorderInfo;
    }

    public BackgroundEnv getBackgroundEnv() {
        return backgroundEnv;
    }

    public int getCompileFPS() {
        return compileFPS;
    }

    public List<VideoEffects> getEffects() {
        return effects;
    }

    /**
     * Walks the list from the end, skips entries that have a textDecorator and keeps the one with
     * the largest lastUpdateTime; the strict comparison means that on a tie the later list entry
     * wins, e.g. times [5, 9, 9] return the entry at index 2. Returns null when the list is empty
     * or every entry is decorated.
     */
    public VideoTextEntity getLatestUpdateVideoTextEntity() {
        if (videoTextEntities.isEmpty())
            return null;

        VideoTextEntity textEntity = null;
        for (int i = videoTextEntities.size() - 1; i >= 0; i--) {
            VideoTextEntity entity = videoTextEntities.get(i);
            if (entity.textDecorator != null) {
                continue;
            }
            if (textEntity == null) {
                textEntity = entity;
            } else if (entity.lastUpdateTime > textEntity.lastUpdateTime) {
                textEntity = entity;
            }
        }
        return textEntity;
    }

    public List<LayerAssetComposition> getLayers() {
        return layers;
    }

    /**
     * Compares by reference, not equals, so only the very object stored in a group is found;
     * returns null when no group holds it.
     */
    public MediaAssetGroup getMediaAssetGroup(MediaAsset mediaAsset) {
        for (MediaAssetGroup group : groups) {
            for (MediaAsset asset : group.assets) {
                if (asset == mediaAsset) {
                    return group;
                }
            }
        }
        return null;
    }

    public List<MosaicLayer> getMosaics() {
        return mosaics;
    }

    public double getOriginCustomRatio() {
        return originCustomRatio;
    }

    public ProgressLayer getProgressLayer() {
        return progressLayer;
    }

    public Puzzle getPuzzle() {
        return puzzle;
    }

    /**
     * Gathers each distinct non-empty remote animation URL from main-track clips and from layer
     * clips; the set removes duplicates, so the returned order is not the scan order.
     */
    public List<String> getRemoteAnimResource(Context context) {
        Set<String> paths = new HashSet<>();

        for (MediaAsset mediaAsset : assets) {
            if (mediaAsset.getAssetAnimation() != null && !TextUtils.isEmpty(mediaAsset.getAssetAnimation().getRemoteAnimationUrl())) {
                paths.add(mediaAsset.getAssetAnimation().getRemoteAnimationUrl());
            }
        }


        for (LayerAssetComposition layer : layers) {
            // Every layer is expected to carry a non-null asset here.
            if (layer.asset.getAssetAnimation() != null && !TextUtils.isEmpty(layer.asset.getAssetAnimation().getRemoteAnimationUrl())) {
                paths.add(layer.asset.getAssetAnimation().getRemoteAnimationUrl());
            }
        }

        return new ArrayList<>(paths);
    }

    /**
     * Covers the global effect list and the effects attached to layer clips, de-duplicated by URL.
     */
    public List<String> getRemoteEffectResource() {
        Set<String> paths = new HashSet<>();
        for (VideoEffects videoEffect : effects) {
           if (videoEffect.getRemoteEffect() != null && !TextUtils.isEmpty(videoEffect.getRemoteEffect().getUrl())) {
               String remoteUrl = videoEffect.getRemoteEffect().getUrl();
               if (!TextUtils.isEmpty(remoteUrl)) {
                  paths.add(remoteUrl);
               }
           }
        }

        for (LayerAssetComposition layerAssetComposition: layers) {
            MediaAsset asset = layerAssetComposition.asset;
            if (asset.effects != null && asset.effects.size() > 0) {
                for (VideoEffects videoEffect: asset.effects) {
                    if (videoEffect.getRemoteEffect() == null) {
                        continue;
                    }
                    String remoteUrl = videoEffect.getRemoteEffect().getUrl();
                    if (!TextUtils.isEmpty(remoteUrl)) {
                        paths.add(remoteUrl);
                    }
                }
            }
        }

        return new ArrayList<>(paths);
    }

    /**
     * A main-track clip's filter counts only while its local uri is empty and a remote URL is
     * present; a global effect's filter counts whenever it has a remote URL.
     */
    public List<String> getRemoteLutEffect() {
        Set<String> resource = new HashSet<>();
        for (MediaAsset mediaAsset : assets) {
            if (mediaAsset.getFilter() != null && TextUtils.isEmpty(mediaAsset.getFilter().getUri())
                    && !TextUtils.isEmpty(mediaAsset.getFilter().getRemoteFilterUrl())) {
                resource.add(mediaAsset.getFilter().getRemoteFilterUrl());
            }
        }
        for (VideoEffects videoEffect : effects) {
            if (videoEffect.filter != null
                    && !TextUtils.isEmpty(videoEffect.filter.getRemoteFilterUrl())) {
                resource.add(videoEffect.filter.getRemoteFilterUrl());
            }
        }
        return new ArrayList<>(resource);
    }

    /**
     * A transition head or tail id counts as a remote resource only if it begins with "http"; any
     * other id is left out. Both the main track and layer clips are scanned.
     */
    public List<String> getRemoteTransResource() {
        Set<String> remotes = new HashSet<>();
        for (MediaAsset asset : assets) {
            if (asset.videoTranslationPair != null) {
                if (!TextUtils.isEmpty(asset.videoTranslationPair.headerId) && asset.videoTranslationPair.headerId.startsWith("http")) {
                    remotes.add(asset.videoTranslationPair.headerId);
                }

                if (!TextUtils.isEmpty(asset.videoTranslationPair.tailId) && asset.videoTranslationPair.tailId.startsWith("http")) {
                    remotes.add(asset.videoTranslationPair.tailId);
                }
            }
        }

        for (LayerAssetComposition layer : layers) {
            if (layer.asset.videoTranslationPair != null) {
                if (!TextUtils.isEmpty(layer.asset.videoTranslationPair.headerId) && layer.asset.videoTranslationPair.headerId.startsWith("http")) {
                    remotes.add(layer.asset.videoTranslationPair.headerId);
                }

                if (!TextUtils.isEmpty(layer.asset.videoTranslationPair.tailId) && layer.asset.videoTranslationPair.tailId.startsWith("http")) {
                    remotes.add(layer.asset.videoTranslationPair.tailId);
                }
            }
        }

        return new ArrayList<>(remotes);
    }

    /**
     * Returns the first clip of each non-empty group as that group's representative; addToGroup
     * puts clips whose magic effect needs a face at the front, so such a clip is chosen when
     * present.
     */
    public List<MediaAsset> getReplaceableAssets() {
        List<MediaAsset> assets = new ArrayList<>();
        for (MediaAssetGroup group : groups) {
            if (!group.assets.isEmpty()) {
                assets.add(group.assets.get(0));
            }
        }
        return assets;
    }

    /**
     * 可替换的文字列表
     */
    public List<VideoTextEntity> getReplaceableTextEntity() {
        // The list is new, but it holds the same entity objects, so editing an entry edits the
        // composition.
        List<VideoTextEntity> entities = new ArrayList<>();
        for (VideoTextEntity entity : videoTextEntities) {
            if (entity.replaceable) {
                entities.add(entity);
            }
        }
        return entities;
    }

    public String getUuid() {
        return uuid;
    }

    public Size getVideoPreviewSize() {
        return videoPreviewSize;
    }

    public List<WatermarkingEntity> getWatermarks() {
        return watermarks;
    }

    /**
     * Reference comparison, as in getMediaAssetGroup.
     */
    public boolean hasLayer(MediaAsset asset) {
        for (LayerAssetComposition assetComposition : layers) {
            if (assetComposition.asset == asset) {
                return true;
            }
        }
        return false;
    }

    /**
     * editorDirectory must be set before calling, because clip and layer paths are resolved
     * against it. "uuid" and "assets" are required and every other key is optional. Entries are
     * appended to the existing lists, so parse expects a fresh instance. After loading, layers are
     * sorted and every timed item is bound to its clip.
     */
    public void parse(JsonObject jo) {
        uuid = jo.get("uuid").getAsString();
        version = ModelUtils.getInt(jo.get("version"), 0);
        compileFPS = ModelUtils.getInt(jo.get("compileFPS"), 30);

        JsonArray assetsConfigs = jo.get("assets").getAsJsonArray();
        for (int i = 0; i < assetsConfigs.size(); i++) {
            MediaAsset asset = new MediaAsset(assetsConfigs.get(i).getAsJsonObject(), editorDirectory);
            // Clips that fail isValid are dropped entirely and never reach a group.
            if (asset.isValid()) {
                this.assets.add(asset);
                addToGroup(asset);
            }
        }

        if (jo.has("backgroundEnv")) {
            JsonObject json = jo.get("backgroundEnv").getAsJsonObject();
            this.backgroundEnv = new BackgroundEnv(json);
        }
        if (jo.has("attachedMusic")) {
            JsonArray music = jo.get("attachedMusic").getAsJsonArray();
            for (int i = 0; i < music.size(); i++) {
                JsonObject json = music.get(i).getAsJsonObject();
                AttachedMusic attachedMusic = new AttachedMusic(json);
                this.attachedMusic.add(attachedMusic);
            }
        }
        if (jo.has("effects")) {
            JsonArray effects = jo.get("effects").getAsJsonArray();
            for (int i = 0; i < effects.size(); i++) {
                JsonObject json = effects.get(i).getAsJsonObject();
                VideoEffects effect = new VideoEffects(json);
                this.effects.add(effect);
            }
        }
        if (jo.has("layers")) {
            JsonArray layersObjects = jo.get("layers").getAsJsonArray();
            for (int i = 0; i < layersObjects.size(); i++) {
                JsonObject json = layersObjects.get(i).getAsJsonObject();
                LayerAssetComposition layersComposition = new LayerAssetComposition(json, editorDirectory);
                // Sticker layers are never grouped; other layer clips become replacement
                // candidates, still subject to the isReplaceable check in addToGroup.
                if (!layersComposition.isSticker) {
                    addToGroup(layersComposition.asset);
                }
                this.layers.add(layersComposition);
            }
        }

        if (jo.has("watermarks")) {
            JsonArray watermarkArray = jo.get("watermarks").getAsJsonArray();
            for (int i = 0; i < watermarkArray.size(); i++) {
                JsonObject json = watermarkArray.get(i).getAsJsonObject();
                WatermarkingEntity watermarkingEntity = new WatermarkingEntity(json);
                this.watermarks.add(watermarkingEntity);
            }
        }
        if (jo.has("videoTextEntities")) {
            JsonArray videoTextArray = jo.get("videoTextEntities").getAsJsonArray();
            for (int i = 0; i < videoTextArray.size(); i++) {
                JsonObject json = videoTextArray.get(i).getAsJsonObject();
                VideoTextEntity videoTextEntity = new VideoTextEntity(json, false);
                this.videoTextEntities.add(videoTextEntity);
            }
        }
        if (jo.has("coverVideoTextEntities")) {
            JsonArray videoTextArray = jo.get("coverVideoTextEntities").getAsJsonArray();
            for (int i = 0; i < videoTextArray.size(); i++) {
                JsonObject json = videoTextArray.get(i).getAsJsonObject();
                VideoTextEntity videoTextEntity = new VideoTextEntity(json, false);
                this.coverVideoTextEntities.add(videoTextEntity);
            }
        }
        if (jo.has("mosaics")) {
            JsonArray mosaicsArray = jo.get("mosaics").getAsJsonArray();
            for (int i = 0; i < mosaicsArray.size(); i++) {
                JsonObject json = mosaicsArray.get(i).getAsJsonObject();
                MosaicLayer mosaicLayer = new MosaicLayer(json);
                this.mosaics.add(mosaicLayer);
            }
        }

        if (jo.has("pixelPerMicrosecondFactor")) {
            pixelPerMicrosecondFactor = jo.get("pixelPerMicrosecondFactor").getAsFloat();
        }

        if (jo.has("pixelPerMicrosecondFactor")) {
            pixelPerMicrosecondFactor = jo.get("pixelPerMicrosecondFactor").getAsFloat();
        }

        // A full "coverAsset" object takes precedence over the "coverPath" fallback below.
        if (jo.has("coverAsset")) {
            coverAsset = new MediaAsset(jo.get("coverAsset").getAsJsonObject(), editorDirectory);
        }

        // The JSON key "fromPhoto" maps to coverImageFromAlbum; toJson writes the same key.
        coverImageFromAlbum = ModelUtils.getBool(jo.get("fromPhoto"), false);

        if (coverAsset == null) {
            if (jo.has("coverPath")) {
                String coverPath = jo.get("coverPath").getAsString();
                // Builds the cover from a bare path with a 0.1 second range starting at 0.
                coverAsset = new MediaAsset(coverPath, new TimeRange(0d, 0.1d), editorDirectory);
            }
        }

        if (jo.has("customRatio")) {
            customRatio = jo.get("customRatio").getAsDouble();
        }

        // Overrides any "customRatio" read above, e.g. a stored canvas of 720x1280 yields 0.5625.
        if (jo.has("editorCanvasSize")) {
            Size size = ModelUtils.parse(jo.get("editorCanvasSize").getAsJsonArray());
            customRatio = size.getWidth() / (double) size.getHeight();
        }

        if (jo.has("originCustomRatio")) {
            originCustomRatio = jo.get("originCustomRatio").getAsDouble();
        }

        if (jo.has("puzzle")) {
            puzzle = new Puzzle(jo.get("puzzle").getAsJsonObject());
        }

        if (jo.has("progressLayer")) {
            progressLayer = new ProgressLayer(jo.get("progressLayer").getAsJsonObject());
        }

        if (jo.has("audioRecorderInfo")) {
            audioRecorderInfo = new AudioRecorderInfo(jo.get("audioRecorderInfo").getAsJsonObject());
        }

        // Layers are kept in ascending index order; toJson writes them in this order.
        Collections.sort(layers, (o1, o2) -> o1.index - o2.index);
        // Binds each timed item to the clip under its current start, re-derives the start from
        // that binding, then resolves the bindings again, so items come out attached to the clips
        // they overlap in the loaded layout.
        refreshAllBindAsset();
        refreshAllRelativeAssetTime();
        rebindAllRelativeAssetTme();
    }

    /**
     * Clips that are not replaceable are ignored. A replaceable clip joins the first group holding
     * a clip with an equal composition uri, or else starts a new group; within a group, a clip
     * whose magic effect requires a face goes to the front.
     */
    private void addToGroup(MediaAsset asset) {
        if (!asset.isReplaceable()) {
            return;
        }
        for (MediaAssetGroup l : groups) {
            for (MediaAsset a : l.assets) {
                if (asset.getCompositionUri().equals(a.getCompositionUri())) {
                    if (asset.hasMagicEffect() && asset.magicEffect.requireFace) {
                        l.assets.add(0, asset);
                    } else {
                        l.assets.add(asset);
                    }
                    return;
                }
            }
        }
        MediaAssetGroup group = new MediaAssetGroup();
        group.assets.add(asset);
        groups.add(group);
    }

    /**
     * Finds the clip whose display span contains startTime, with both ends inclusive. It stores
     * that clip's id and the offset into the clip in source time, which is the display offset
     * times speed. Example: clip A lasts 4 s at speed 1 and clip B lasts 6 s at speed 2, so B
     * spans 4 to 7; a start of 5 binds B with offset (5-4)*2 = 2. A start of exactly 4 binds A,
     * since A is checked first. A start past the last clip clears the binding to an empty id and
     * offset 0.
     */
    private void bindAssetByTime(BaseCopyableModel entity, double startTime) {
        if (entity == null) {
            return;
        }
        MediaAsset bindAsset = null;
        double assetEndTime = 0;
        double assetStartTime = 0;
        for (int i = 0; i < assets.size(); i++) {
            MediaAsset mediaAsset = assets.get(i);
            // Speed stretches display time: a 6 s range at speed 2 fills 3 s of timeline.
            assetEndTime += mediaAsset.range.duration / mediaAsset.speed.floatValue();
            if (startTime >= assetStartTime && startTime <= assetEndTime) {
                bindAsset = mediaAsset;
                break;
            }
            assetStartTime += mediaAsset.range.duration / mediaAsset.speed.floatValue();
        }
        if (bindAsset == null) {
            entity.setBindAssetId("");
            entity.setRelativeCurrentAssetDuration(0);
        } else {
            entity.setBindAssetId(bindAsset.getId());
            double currentAssetDuration = startTime - assetStartTime;
            // A start that falls before the bound clip's display start is clamped to offset 0.
            if (currentAssetDuration <= 0) {
                currentAssetDuration = 0;
            }
            currentAssetDuration *= bindAsset.speed.floatValue();
            entity.setRelativeCurrentAssetDuration(currentAssetDuration);
        }
    }

    /**
     * Sums the display durations of the clips before the one with the given id; returns -1 when no
     * clip has that id.
     */
    private double getAssetDisplayStartTime(String assetId) {
        double displayTime = 0;
        for (MediaAsset asset : assets) {
            if (StringUtils.isEqual(asset.getId(), assetId)) {
                return displayTime;
            }
            displayTime += asset.range.duration / asset.speed.floatValue();
        }
        // asset not found
        return -1;
    }

    /**
     * Turns a stored binding back into a timeline start: the bound clip's display start plus the
     * offset divided by its speed. Continuing the example above, if clip A is trimmed to 2 s, B
     * now starts at 2 and the item moves to 2 + 2/2 = 3. With a null entity, no binding, a clip id
     * that is gone, or a negative result, the given startTime is returned unchanged.
     */
    private double getNewStartTime(BaseCopyableModel entity, double startTime) {
        if (entity == null) {
            return startTime;
        }
        String bindAssetId = entity.getBindAssetId();
        if (TextUtils.isEmpty(bindAssetId)) {
            return startTime;
        }
        MediaAsset bindAsset = null;
        for (int i = 0; i < assets.size(); i++) {
            MediaAsset mediaAsset = assets.get(i);
            if (entity.getBindAssetId().equals(mediaAsset.getId())) {
                bindAsset = mediaAsset;
                break;
            }
        }

        if (bindAsset == null) {
            return startTime;
        }

        double displayStartTime = getAssetDisplayStartTime(bindAssetId);
        if (displayStartTime < 0) {
            return startTime;
        }
        double newStartTime = displayStartTime + entity.getRelativeCurrentAssetDuration() / bindAsset.speed.floatValue();
        return newStartTime < 0 ? startTime : newStartTime;

    }

    /**
     * Undoes the previous theme. Clips whose ids match any sticker, overlay or media clip of that
     * theme are removed. The remaining clips lose their animation, keyframes, effects and
     * transitions. Music, texts, layers, global effects, background and both ratios are reset.
     * Assets is cleared in place, so a list obtained from getAssets stays live. The other lists
     * are replaced with new ones, so lists fetched earlier through their getters are cut off.
     * Mosaics, watermarks and the canvas size are left alone.
     */
    private void resetPreTheme() {
        if (themeComposition == null)
            return;
        //remove previous theme sticker assets
        List<MediaAsset> validAssets = new ArrayList<>();
        List<MediaAsset> themeAssets = new ArrayList<>();
        themeAssets.addAll(themeComposition.stickerAssets);
        themeAssets.addAll(themeComposition.overlayAssets);
        themeAssets.addAll(themeComposition.mediaAssets);
        for (MediaAsset asset : assets) {
            boolean themeAssetFlag = false;
            for (MediaAsset themeAsset : themeAssets) {
                if (themeAsset.getId().equals(asset.getId())) {
                    themeAssetFlag = true;
                    break;
                }
            }
            if (!themeAssetFlag) {
                validAssets.add(asset);
            }
        }

        assets.clear();
        assets.addAll(validAssets);

        for (MediaAsset asset : assets) {
            asset.assetAnimation = new AssetAnimation();
            asset.keyframes = new ArrayList<>();
            asset.effects = new ArrayList<>();
            asset.videoTranslationPair = new MediaAsset.ClipTranslationPair();
        }

        attachedMusic = new ArrayList<>();
        videoTextEntities = new ArrayList<>();

        originCustomRatio = 1;
        customRatio = 1;

        layers = new ArrayList<>();
        effects = new ArrayList<>();
        backgroundEnv = new BackgroundEnv();
    }

    /**
     * Recomputes the start of every item that already has a binding, music included, from its
     * clip's current position; unbound items keep their time. The first exception is logged and
     * stops the remaining items from being updated.
     */
    public void rebindAllRelativeAssetTme() {
        try {
            for (VideoTextEntity entity : videoTextEntities) {
                if (TextUtils.isEmpty(entity.getBindAssetId())) {
                    continue;
                }
                final double newStartTime = getNewStartTime(entity, entity.getStartTime());
                entity.setTimeRange(new TimeRange(newStartTime, entity.getTimeRange().getDuration()));
            }
            for (AttachedMusic music : attachedMusic) {
                if (TextUtils.isEmpty(music.getBindAssetId())) {
                    continue;
                }
                music.startTime = getNewStartTime(music, music.startTime);
            }
            for (VideoEffects videoEffects : effects) {
                if (TextUtils.isEmpty(videoEffects.getBindAssetId())) {
                    continue;
                }
                videoEffects.range.startTime = getNewStartTime(videoEffects, videoEffects.range.startTime);
            }

            for (LayerAssetComposition layer : layers) {
                if (TextUtils.isEmpty(layer.getBindAssetId())) {
                    continue;
                }
                layer.showingTime = getNewStartTime(layer, layer.showingTime);
            }

            for (MosaicLayer mosaicLayer : mosaics) {
                if (TextUtils.isEmpty(mosaicLayer.getBindAssetId())) {
                    continue;
                }
                mosaicLayer.showingTime = getNewStartTime(mosaicLayer, mosaicLayer.showingTime);
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Rebinds each layer to the clip under its current showingTime.
     */
    public void rebindLayerSmartTime() {
        for (LayerAssetComposition layer : layers) {
            refreshLayerBindAsset(layer);
        }
    }

    /**
     * Records bindings from the current absolute times, so it must run while the clips still have
     * the layout those times were measured against; after clips change, the rebind methods then
     * move items with their clips. Any exception is logged and ends the pass early.
     */
    public void refreshAllBindAsset() {
        try {
            for (VideoTextEntity textEntity : videoTextEntities) {
                refreshTextBindAsset(textEntity);
            }

            for (AttachedMusic music : attachedMusic) {
                refreshMusicBindAsset(music);
            }

            for (VideoEffects effects : effects) {
                refreshEffectBindAsset(effects);
            }

            rebindLayerSmartTime();

            for (MosaicLayer mosaicLayer : mosaics) {
                refreshMosaicBindAsset(mosaicLayer);
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Repositions texts, effects, layers and mosaics from their stored bindings, then rebinds
     * every item, music included, from the resulting times. Music is only rebound here, not
     * repositioned.
     */
    public void refreshAllRelativeAssetTime() {
        try {
            for (VideoTextEntity textEntity : videoTextEntities) {
                refreshTextRelativeAssetTime(textEntity, false);
            }

            for (VideoEffects effects : effects) {
                refreshEffectRelativeAssetTime(effects, false);
            }

            for (LayerAssetComposition layer : layers) {
                refreshLayerRelativeAssetTime(layer, false);
            }

            for (MosaicLayer mosaicLayer : mosaics) {
                refreshMosaicRelativeAssetTime(mosaicLayer, false);
            }

            refreshAllBindAsset();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Uses the effect range's start as the time to bind.
     */
    public void refreshEffectBindAsset(VideoEffects videoEffects) {
        bindAssetByTime(videoEffects, videoEffects.range.startTime);
    }

    /**
     * With needBind true the item is rebound under its current start first, so the recomputed
     * start stays essentially where it was; with false the stored binding is used and the effect
     * follows its clip.
     */
    public void refreshEffectRelativeAssetTime(VideoEffects videoEffects, boolean needBind) {
        if (needBind) {
            refreshEffectBindAsset(videoEffects);
        }
        videoEffects.range.setStartTime(getNewStartTime(videoEffects, videoEffects.range.startTime));
    }

    /**
     * Layers bind by showingTime.
     */
    public void refreshLayerBindAsset(LayerAssetComposition layerAssetComposition) {
        bindAssetByTime(layerAssetComposition, layerAssetComposition.showingTime);
    }

    /**
     * Same needBind rule as refreshEffectRelativeAssetTime, applied to showingTime.
     */
    public void refreshLayerRelativeAssetTime(LayerAssetComposition layerAssetComposition, boolean needBind) {
        if (needBind) {
            refreshLayerBindAsset(layerAssetComposition);
        }
        layerAssetComposition.showingTime = getNewStartTime(layerAssetComposition, layerAssetComposition.showingTime);
    }

    /**
     * Mosaics bind by showingTime.
     */
    public void refreshMosaicBindAsset(MosaicLayer mosaicLayer) {
        bindAssetByTime(mosaicLayer, mosaicLayer.showingTime);
    }

    /**
     * Same needBind rule as refreshEffectRelativeAssetTime, applied to the mosaic's showingTime.
     */
    public void refreshMosaicRelativeAssetTime(MosaicLayer bindable, boolean needBind) {
        if (needBind) {
            refreshMosaicBindAsset(bindable);
        }
        bindable.showingTime = getNewStartTime(bindable, bindable.showingTime);
    }

    /**
     * Music binds by its startTime.
     */
    public void refreshMusicBindAsset(AttachedMusic attachedMusic) {
        bindAssetByTime(attachedMusic, attachedMusic.startTime);
    }

    /**
     * Same needBind rule as refreshEffectRelativeAssetTime, applied to startTime.
     */
    public void refreshMusicRelativeAssetTime(AttachedMusic attachedMusic, boolean needBind) {
        if (needBind) {
            refreshMusicBindAsset(attachedMusic);
        }
        attachedMusic.startTime = getNewStartTime(attachedMusic, attachedMusic.startTime);
    }

    /**
     * Texts bind by their start time.
     */
    public void refreshTextBindAsset(VideoTextEntity videoTextEntity) {
        bindAssetByTime(videoTextEntity, videoTextEntity.getStartTime());
    }

    /**
     * The duration is kept and only the start of the text's time range is replaced.
     */
    public void refreshTextRelativeAssetTime(VideoTextEntity videoTextEntity, boolean needBind) {
        if (needBind) {
            refreshTextBindAsset(videoTextEntity);
        }
        final double newStartTime = getNewStartTime(videoTextEntity, videoTextEntity.getStartTime());
        videoTextEntity.setTimeRange(new TimeRange(newStartTime, videoTextEntity.getTimeRange().getDuration()));
    }

    /**
     * Only the reference is swapped: groups are not rebuilt from the new list and no item is
     * rebound.
     */
    public void setAssets(List<MediaAsset> assets) {
        this.assets = assets;
    }

    public void setAttachedMusic(List<AttachedMusic> attachedMusic) {
        this.attachedMusic = attachedMusic;
    }

    public void setAudioRecorderInfo(AudioRecorderInfo audioRecorderInfo) {
        this.audioRecorderInfo = audioRecorderInfo;
    }

    public void setCompileFPS(int compileFPS) {
        this.compileFPS = compileFPS;
    }

    public void setCustomRatio(double customRatio) {
        this.customRatio = customRatio;
    }

    public void setEffects(List<VideoEffects> effects) {
        this.effects = effects;
    }

    public void setLayers(List<LayerAssetComposition> layers) {
        this.layers = layers;
    }

    public void setOriginCustomRatio(double originCustomRatio) {
        this.originCustomRatio = originCustomRatio;
    }

    public void setProgressLayer(ProgressLayer progressLayer) {
        this.progressLayer = progressLayer;
    }

    public void setPuzzle(Puzzle puzzle) {
        this.puzzle = puzzle;
    }

    /**
     * Replaces the current theme with a new one, or only clears it when passed null. Sticker clips
     * map onto the user's clips one by one and lend them effects, keyframes, animation, volume,
     * transitions and, when asked, their time ranges. The theme's texts, layers, music, overlays
     * and extra clips are then merged in, and the canvas settings are taken over. Any exception is
     * logged as a warning and stops the merge, leaving the changes made up to that point.
     */
    public void setThemeComposition(MusicAlbumComposition themeComposition, boolean replaceTime, boolean isFromTemplate) {
        try {
            // Must run before themeComposition is replaced, because it finds the old theme's clips
            // by the ids held in that field.
            resetPreTheme();

            this.themeComposition = themeComposition;
            if (themeComposition == null)
                return;
            List<MediaAsset> themeMediaAssets = themeComposition.stickerAssets;
            int themeMediaAssetSize = themeMediaAssets.size();
            List<MediaAsset> replaceAssets = new ArrayList<>();
            // Replaceable sticker clips are the ones reused, in rotation, for user clips beyond
            // the number of stickers.
            for (MediaAsset stickerAsset : themeMediaAssets) {
                if (stickerAsset.isReplaceable()) {
                    replaceAssets.add(stickerAsset);
                }
            }
            if (!themeMediaAssets.isEmpty()) {
                MediaAsset.ClipTranslationPair preAssetTranslationPair = null;
                for (int i = 0; i < assets.size(); i++) {
                    MediaAsset asset = assets.get(i);
                    MediaAsset stickerAsset;
                    // Mapping example with 3 stickers and 6 user clips: clips 0 to 2 take stickers
                    // 0 to 2. If one sticker is replaceable, clips 3 to 5 all take it. With none
                    // replaceable, they take stickers i % 3, that is 0, 1, 2.
                    if (i < themeMediaAssetSize) {
                        stickerAsset = themeMediaAssets.get(i);
                    } else if (!replaceAssets.isEmpty()) {
                        stickerAsset = replaceAssets.get((i - themeMediaAssetSize) % replaceAssets.size());
                    } else {
                        stickerAsset = themeMediaAssets.get(i % themeMediaAssetSize);
                    }

                    // Each effect is copied into a new VideoEffects, so user clips do not share
                    // effect objects with the theme; keyframes, by contrast, are added as the same
                    // objects.
                    if (!stickerAsset.effects.isEmpty()) {
                        for (VideoEffects stickEffect : stickerAsset.effects) {
                            VideoEffects copiedEffect = new VideoEffects();
                            stickEffect.copyProperty(copiedEffect);
                            asset.effects.add(copiedEffect);
                        }
                    }

                    asset.keyframes.addAll(stickerAsset.keyframes);
                    // An animation the user already chose is kept; the sticker's animation is
                    // copied only onto clips that have none.
                    if (asset.assetAnimation.getAnimation() == AssetAnimation.ClipAnimationInType.none) {
                        stickerAsset.assetAnimation.copyProperty(asset.assetAnimation);
                    }

                    if (replaceTime && isFromTemplate) {
                        // Time ranges are taken over only for images or for clips whose media type
                        // matches the sticker's.
                        if (asset.getMediaType() == MediaAsset.MediaType.IMAGE || asset.getMediaType() == stickerAsset.getMediaType()) {
                            asset.range = new TimeRange(stickerAsset.range.startTime, stickerAsset.range.getDuration());
                        }
                    }
                    // Video clips take the sticker's volume.
                    if (asset.getMediaType() == MediaAsset.MediaType.VIDEO && asset.volume != stickerAsset.volume) {
                        asset.volume = stickerAsset.volume;
                    }
                    // Only clips without a head or tail transition of their own are given one. The
                    // sticker's head is first set to the previous clip's tail, so consecutive
                    // transitions line up. The sticker pair is then copied only if the clip lasts
                    // more than twice the head duration: with a 0.5 s head, a 1.2 s clip qualifies
                    // and a 0.8 s clip does not. The theme's sticker object itself is changed in
                    // the process.
                    if (!asset.videoTranslationPair.hasHeaderTranslation()
                            && !asset.videoTranslationPair.hasHTailTranslation()) {
                        if (preAssetTranslationPair != null) {
                            //描述：link up pre asset translation
                            stickerAsset.videoTranslationPair.headerId = preAssetTranslationPair.tailId;
                            stickerAsset.videoTranslationPair.headerDuration = preAssetTranslationPair.tailDuration;
                        }
                        //描述：As for long duration clip, alwayse add trasnlation between the clip and next one
                        if (asset.range.duration > stickerAsset.videoTranslationPair.headerDuration * 2) {
                            asset.videoTranslationPair = stickerAsset.videoTranslationPair.copy();
                        }
                    }
                    // The copy is what the next clip chains its head transition to.
                    preAssetTranslationPair = asset.videoTranslationPair.copy();
                }
            }

            // Cycling effects with alignment metadata but no fixed padding get padding with left
            // set to the effect's start and right set to 0; the global effect list then becomes
            // the theme's own list object.
            if (!themeComposition.effects.isEmpty()) {
                for (VideoEffects effect : themeComposition.effects) {
                    if (effect.isCycle && effect.relatedAssetMetadata != null) {
                        if (effect.relatedAssetMetadata.fixedPaddingTime == null) {
                            effect.relatedAssetMetadata = new RelatedAssetMetadata(
                                    new RelatedAssetMetadata.PaddingTime(effect.range.startTime, 0d));
                        }
                    }
                }
                effects = themeComposition.effects;
            }

            // With the first and last user clips known, alignment ids that pointed at the theme's
            // first or last sticker are moved onto them so texts and layers span the user's clips.
            MediaAsset firstAsset = assets.get(0);
            MediaAsset endAsset = assets.get(assets.size() - 1);

            TimeRange totalTimeRange = firstAsset.range;
            TimeRange totalTailRange = endAsset.range;
            for (VideoTextEntity entity : themeComposition.textEntities) {
                if (entity.relatedAssetMetadata != null && !themeMediaAssets.isEmpty()) {
                    if (entity.relatedAssetMetadata.startAlignAssetId != null) {
                        MediaAsset stickAsset = themeMediaAssets.get(0);
                        if (entity.relatedAssetMetadata.startAlignAssetId.equals(stickAsset.getId())) {
                            entity.relatedAssetMetadata.startAlignAssetId = firstAsset.getId();
                        }
                    }
                    if (entity.relatedAssetMetadata.endAlignAssetId != null) {
                        MediaAsset stickAsset = themeMediaAssets.get(themeMediaAssets.size() - 1);
                        if (entity.relatedAssetMetadata.endAlignAssetId.equals(stickAsset.getId())) {
                            entity.relatedAssetMetadata.endAlignAssetId = endAsset.getId();
                        }
                    }

                }
            }
            // The theme's text objects are added as is, not copied.
            videoTextEntities.addAll(themeComposition.textEntities);
            for (LayerAssetComposition assetComposition : themeComposition.layerAssets) {
                if (assetComposition.relatedAssetMetadata != null && !themeMediaAssets.isEmpty()) {
                    if (assetComposition.relatedAssetMetadata.startAlignAssetId != null) {
                        MediaAsset stickAsset = themeMediaAssets.get(0);
                        if (assetComposition.relatedAssetMetadata.startAlignAssetId.equals(stickAsset.getId())) {
                            assetComposition.relatedAssetMetadata.startAlignAssetId = firstAsset.getId();
                        }
                    }
                    if (assetComposition.relatedAssetMetadata.endAlignAssetId != null) {
                        MediaAsset stickAsset = themeMediaAssets.get(themeMediaAssets.size() - 1);
                        if (assetComposition.relatedAssetMetadata.endAlignAssetId.equals(stickAsset.getId())) {
                            assetComposition.relatedAssetMetadata.endAlignAssetId = endAsset.getId();
                        }
                    }
                }
            }

            // Overlay clips go before the user's clips and theme media clips after them;
            // resetPreTheme later removes both by id.
            layers.addAll(themeComposition.layerAssets);
            assets.addAll(0, themeComposition.overlayAssets);
            assets.addAll(themeComposition.mediaAssets);
            attachedMusic.addAll(themeComposition.attachedMusic);

            // Background, both ratios and the canvas size come straight from the theme, with
            // ratioX becoming customRatio and ratioY becoming originCustomRatio.
            backgroundEnv = themeComposition.background;
            customRatio = themeComposition.ratioX;
            originCustomRatio = themeComposition.ratioY;
            videoPreviewSize = themeComposition.canvasSize;
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        }
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * For non-cover compositions this also sets the static default font size shared by every
     * VideoTextEntity to dpToPercent of 20 / width, e.g. 20/1080 for a 1080-wide canvas. That path
     * needs a non-null size.
     */
    public void setVideoPreviewSize(Size videoPreviewSize) {
        this.videoPreviewSize = videoPreviewSize;
        if (!isCover) {
            //按画布宽度设置默认字体大小
            VideoTextEntity.DEFAULT_FONT_SIZE_IN_PERCENT = DensityUtils.dpToPercent(JFTBaseApplication.instance, (float) 20 / (float) videoPreviewSize.getWidth());
        }
    }

    public void setVideoTextEntities(List<VideoTextEntity> videoTextEntities) {
        this.videoTextEntities = videoTextEntities;
    }

    /**
     * List fields are always written, even when empty; the cover, puzzle, progress layer and
     * recorder info are written only when set; the canvas size is written only when both sides are
     * positive. Groups are not written, because parse rebuilds them from the clips.
     */
    @Override
    public JsonElement toJson() {
        final JsonObject jo = new JsonObject();
        jo.addProperty("uuid", uuid);
        jo.addProperty("version", version);
        jo.addProperty("compileFPS", compileFPS);
        jo.add("backgroundEnv", backgroundEnv.toJson());
        JsonArray assetsObjects = new JsonArray();
        for (MediaAsset asset : assets) {
            assetsObjects.add(asset.toJson());
        }
        jo.add("assets", assetsObjects);

        JsonArray musicArray = new JsonArray();
        for (AttachedMusic music : attachedMusic) {
            musicArray.add(music.toJson());
        }
        jo.add("attachedMusic", musicArray);

        JsonArray effectsArray = new JsonArray();
        for (VideoEffects effect : effects) {
            effectsArray.add(effect.toJson());
        }
        jo.add("effects", effectsArray);

        JsonArray layersArray = new JsonArray();
        for (LayerAssetComposition layer : layers) {
            layersArray.add(layer.toJson());
        }
        jo.add("layers", layersArray);

        JsonArray watermarksArray = new JsonArray();
        for (WatermarkingEntity watermarkingEntity : watermarks) {
            watermarksArray.add(watermarkingEntity.toJson());
        }
        jo.add("watermarks", watermarksArray);

        JsonArray videoTextEntityArray = new JsonArray();
        for (VideoTextEntity videoTextEntity : videoTextEntities) {
            videoTextEntityArray.add(videoTextEntity.toJson());
        }
        jo.add("videoTextEntities", videoTextEntityArray);

        JsonArray coverVideoTextEntityArray = new JsonArray();
        for (VideoTextEntity videoTextEntity : coverVideoTextEntities) {
            coverVideoTextEntityArray.add(videoTextEntity.toJson());
        }
        jo.add("coverVideoTextEntities", coverVideoTextEntityArray);

        JsonArray mosaicsArray = new JsonArray();
        for (MosaicLayer mosaicLayer : mosaics) {
            mosaicsArray.add(mosaicLayer.toJson());
        }
        jo.add("mosaics", mosaicsArray);

        jo.addProperty("pixelPerMicrosecondFactor", pixelPerMicrosecondFactor);
        jo.addProperty("fromPhoto", coverImageFromAlbum);
        jo.addProperty("customRatio", customRatio);
        jo.addProperty("originCustomRatio", originCustomRatio);

        if (coverAsset != null) {
            jo.add("coverAsset", coverAsset.toJson());
        }


        if (videoPreviewSize != null && videoPreviewSize.getWidth() > 0 && videoPreviewSize.getHeight() > 0) {
            jo.add("editorCanvasSize", ModelUtils.toJsonArray(videoPreviewSize));
        }

        if (puzzle != null) {
            jo.add("puzzle", puzzle.toJson());
        }

        if (progressLayer != null) {
            jo.add("progressLayer", progressLayer.toJson());
        }

        if (audioRecorderInfo != null) {
            jo.add("audioRecorderInfo", audioRecorderInfo.toJson());
        }

        return jo;
    }


    /**
     * Copies this composition into the given one. Uuid, flags, directory and ratios are assigned.
     * The cover and recorder info are copied into the target's existing objects or into new ones.
     * Every list, groups included, goes through KeyboardUtils.copyList. Version, compileFPS,
     * pixelPerMicrosecondFactor, quality, puzzle, progress layer, theme and canvas size are not
     * copied, so the target keeps its own values for them. A null cover or recorder info here
     * leaves the target's in place.
     */
    @Override
    public void copyProperty(MediaAssetsComposition composition) {
        if (composition == null)
            return;
        composition.uuid = this.uuid;
        composition.isCover = this.isCover;
        composition.editorDirectory = this.editorDirectory;
        composition.coverImageFromAlbum = this.coverImageFromAlbum;
        composition.customRatio = this.customRatio;
        composition.originCustomRatio = this.originCustomRatio;
        if (coverAsset != null) {
            if (composition.coverAsset == null) {
                composition.coverAsset = new MediaAsset();
            }
            this.coverAsset.copyProperty(composition.coverAsset);
        }


        if (this.audioRecorderInfo != null) {
            if (composition.audioRecorderInfo == null) {
                composition.audioRecorderInfo = new AudioRecorderInfo();
            }
            this.audioRecorderInfo.copyProperty(composition.audioRecorderInfo);
        }


        KeyboardUtils.copyList(composition.assets, this.assets, MediaAsset.class);
        KeyboardUtils.copyList(composition.groups, this.groups, MediaAssetGroup.class);
        this.backgroundEnv.copyProperty(composition.backgroundEnv);
        KeyboardUtils.copyList(composition.attachedMusic, this.attachedMusic, AttachedMusic.class);
        KeyboardUtils.copyList(composition.effects, this.effects, VideoEffects.class);
        KeyboardUtils.copyList(composition.layers, this.layers, LayerAssetComposition.class);
        KeyboardUtils.copyList(composition.watermarks, this.watermarks, WatermarkingEntity.class);
        KeyboardUtils.copyList(composition.videoTextEntities, this.videoTextEntities, VideoTextEntity.class);
        KeyboardUtils.copyList(composition.coverVideoTextEntities, this.coverVideoTextEntities, VideoTextEntity.class);
        KeyboardUtils.copyList(composition.mosaics, this.mosaics, MosaicLayer.class);
    }

    /**
     * Applies signChanged to each child model and list against the matching part of the given
     * composition; the cover is passed only when this side has one, and groups are not included.
     */
    @Override
    public void signChanged(MediaAssetsComposition composition) {
        super.signChanged(composition);
        KeyboardUtils.signChangedList(composition.assets, this.assets);
        this.backgroundEnv.signChanged(composition.backgroundEnv);
        if (this.coverAsset != null) {
            this.coverAsset.signChanged(composition.coverAsset);
        }
        KeyboardUtils.signChangedList(composition.attachedMusic, this.attachedMusic);
        KeyboardUtils.signChangedList(composition.effects, this.effects);
        KeyboardUtils.signChangedList(composition.layers, this.layers);
        KeyboardUtils.signChangedList(composition.watermarks, this.watermarks);
        KeyboardUtils.signChangedList(composition.videoTextEntities, this.videoTextEntities);
        KeyboardUtils.signChangedList(composition.coverVideoTextEntities, this.coverVideoTextEntities);
        KeyboardUtils.signChangedList(composition.mosaics, this.mosaics);
    }


    /**
     * Alignment data for a theme item: which clip it belongs to, which clips its start and end
     * align to, and an optional fixed padding.
     */
    public static class RelatedAssetMetadata extends JsonModel<RelatedAssetMetadata> {
        public String assetId = "";
        public Double startTime = 0.0;
        public String startAlignAssetId = "";
        public String endAlignAssetId = "";
        /**
         * Stays null unless set through a constructor or read from JSON; toJson omits it when
         * null.
         */
        public PaddingTime fixedPaddingTime;

        RelatedAssetMetadata() {
        }

        RelatedAssetMetadata(String assetId, Double startTime) {
            this.assetId = assetId;
            this.startTime = startTime;
        }

        RelatedAssetMetadata(String startId, String endId) {
            this.startAlignAssetId = startId;
            this.endAlignAssetId = endId;
        }

        RelatedAssetMetadata(PaddingTime fixedPaddingTime) {
            this.fixedPaddingTime = fixedPaddingTime;
        }


        /**
         * Missing keys fall back to empty ids and a start time of 0.
         */
        public RelatedAssetMetadata(JsonObject jo) {
            assetId = ModelUtils.getString(jo.get("assetId"), "");
            startTime = ModelUtils.getDouble(jo.get("startTime"), 0);
            startAlignAssetId = ModelUtils.getString(jo.get("startAlignAssetId"), "");
            endAlignAssetId = ModelUtils.getString(jo.get("endAlignAssetId"), "");
            if (jo.has("fixedPaddingTime")) {
                fixedPaddingTime = new PaddingTime(jo.getAsJsonObject("fixedPaddingTime"));
            }
        }

        /**
         * The result carries only assetId and startTime; its align ids are the empty defaults and
         * it has no padding, unlike copyProperty, which transfers everything.
         */
        public RelatedAssetMetadata copy() {
            return new RelatedAssetMetadata(this.assetId, this.startTime);
        }

        @Override
        public JsonElement toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("assetId", assetId);
            json.addProperty("startTime", startTime);
            json.addProperty("startAlignAssetId", startAlignAssetId);
            json.addProperty("endAlignAssetId", endAlignAssetId);
            if (fixedPaddingTime != null) {
                json.add("fixedPaddingTime", fixedPaddingTime.toJson());
            }
            return json;
        }

        @Override
        public void copyProperty(RelatedAssetMetadata metadata) {
            if (metadata == null)
                return;
            metadata.assetId = this.assetId;
            metadata.startTime = this.startTime;
            metadata.startAlignAssetId = this.startAlignAssetId;
            metadata.endAlignAssetId = this.endAlignAssetId;
            // The padding is given a new instance; when this side has none, the target's existing
            // padding is left unchanged.
            if (this.fixedPaddingTime != null) {
                PaddingTime innerPadding = new PaddingTime();
                this.fixedPaddingTime.copyProperty(innerPadding);
                metadata.fixedPaddingTime = innerPadding;
            }
        }

        /**
         * Left and right padding times, both 0 by default and when absent from JSON.
         */
        public static class PaddingTime extends JsonModel<PaddingTime> {
            public Double left = 0.0;
            public Double right = 0.0;

            PaddingTime() {
            }

            PaddingTime(Double left, Double right) {
                this.left = left;
                this.right = right;
            }

            public PaddingTime(JsonObject jo) {
                left = ModelUtils.getDouble(jo.get("left"), 0);
                right = ModelUtils.getDouble(jo.get("right"), 0);
            }

            @Override
            public JsonElement toJson() {
                JsonObject jo = new JsonObject();
                jo.addProperty("left", left);
                jo.addProperty("right", right);
                return jo;
            }

            @Override
            public void copyProperty(PaddingTime paddingTime) {
                if (paddingTime == null)
                    return;
                paddingTime.left = this.left;
                paddingTime.right = this.right;
            }
        }
    }


    /**
     * Integer constants: normal is 0 and order is 1.
     */
    public @interface PlayerMode {
        int normal = 0;
        int order = 1;
    }


    /**
     * A music file reference. url is a full file path, and uri is that path relative to the
     * project directory.
     */
    public static class Music extends JsonModel<Music> {
        public static final String MUSICS_FOLDER = "musics";
        public String name = "";
        private String url = "";
        public String denoiseUrl = "";
        public String uri = "";
        public int duration = 0;
        public String originFilePath;
        public String hifiMusicId;

        public Music() {
        }

        public int getDuration() {
            return duration;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        /**
         * If the URL already lies inside the working directory, only uri is derived and the file
         * stays where it is. Example: directory "/data/proj" and URL "/data/proj/musics/a.mp3"
         * give uri "musics/a.mp3". Otherwise uri becomes musics/ plus the file key of the URL, and
         * the file is copied there under the unstripped directory unless it is already at that
         * path. Any exception is logged; if the copy fails, uri has already changed while url has
         * not.
         */
        public void setUrl(String url, String workingDirectory) {
            try {
                // The copy goes under the directory as given (absolute); the stripped form is only
                // for the contains check.
                String directory = workingDirectory;
                if (workingDirectory.startsWith("/")) {
                    workingDirectory = workingDirectory.replaceFirst("/", "");
                }
                if (url.contains(workingDirectory)) {
                    // The extra 1 skips the separator that follows the directory part.
                    this.uri = url.substring(url.indexOf(workingDirectory) + workingDirectory.length() + 1);
                    this.url = url;
                    return;
                }

                uri = FileUtil.joinPaths(MUSICS_FOLDER, FileUtil.getFileKey(url));
                String path = FileUtil.joinPaths(directory, uri);
                if (!path.equals(url)) {
                    FileUtil.copyFile(url, path);
                }
                this.url = path;
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }


        @Override
        public JsonElement toJson() {
            final JsonObject json = new JsonObject();
            json.addProperty("name", name);
            json.addProperty("url", url);
            json.addProperty("denoiseUrl", denoiseUrl);
            json.addProperty("uri", uri);
            json.addProperty("duration", duration);
            json.addProperty("originFilePath", originFilePath);
            // hifiMusicId is written only when non-empty; the JSON constructor reads it back as ""
            // when absent.
            if (!StringUtils.isEmpty(hifiMusicId)) {
                json.addProperty("hifiMusicId", hifiMusicId);
            }
            return json;
        }

        @Override
        public void copyProperty(Music music) {
            // hifiMusicId is not among the copied fields.
            if (music == null)
                return;
            music.name = this.name;
            music.url = this.url;
            music.uri = this.uri;
            music.denoiseUrl = this.denoiseUrl;
            music.originFilePath = this.originFilePath;
            music.duration = this.duration;
        }

        /**
         * Every key is optional; strings fall back to "" and duration to 0.
         */
        public Music(JsonObject jo) {
            name = ModelUtils.getString(jo.get("name"), "");
            url = ModelUtils.getString(jo.get("url"), "");
            denoiseUrl = ModelUtils.getString(jo.get("denoiseUrl"), "");
            uri = ModelUtils.getString(jo.get("uri"), "");
            duration = ModelUtils.getInt(jo.get("duration"), 0);
            originFilePath = ModelUtils.getString(jo.get("originFilePath"), "");
            hifiMusicId = ModelUtils.getString(jo.get("hifiMusicId"), "");
        }
    }

    /**
     * Output size presets. apply rounds width down to a multiple of 4 and height down to a
     * multiple of 2, identically for every constant: 1081x1921 becomes 1080x1920.
     */
    public enum VideoQuality {
        q720, q1080, q2k, q4k;

        private int alignedData(int value, int unit) {
            int remainder = value % unit;
            return value - remainder;
        }

        public Size apply(Size size) {
            return new Size(alignedData(size.getWidth(), 4), alignedData(size.getHeight(), 2));
        }

        /**
         * Aspect ratio after rounding, e.g. 1080/1920 = 0.5625.
         */
        public double applyRatio(Size size) {
            Size alignedSize = this.apply(size);
            return alignedSize.getWidth() / (double) alignedSize.getHeight();
        }
    }


    /**
     * A music track placed on the timeline: start, speed, fades, volume, trim range, tempo points
     * and source kind. It binds to clips through the base model's binding fields.
     */
    public static class AttachedMusic extends BaseCopyableModel<AttachedMusic> {
        public String id = "";
        public Double startTime = 0d;
        public boolean denoise = false;
        public float fadeInDuration = 0.0f;
        public float fadeOutDuration = 0.0f;
        public Double speed = 1d;
        public int volume = 100;
        /**
         * Filled lazily by getFileInfo and never serialized or copied.
         */
        private NvsAVFileInfo fileInfo;
        public boolean isChangVoice = true;
        /**
         * 配乐
         */
        public Music music = new Music();


        /**
         * 音乐的裁剪范围
         */
        public TimeRange musicTrimRange = new TimeRange();
        /**
         * 节奏点
         */
        private List<Double> tempoPoints = new ArrayList<>();

        public Boolean loop = Boolean.FALSE;

        public SourceType sourceType = SourceType.NORMAL;

        /**
         * 配音的文字信息
         */
        public MusicText musicText = new MusicText();

        public AttachedMusic() {
            // Each instance gets a new random id. The JSON constructor calls this and does not
            // read "id", so a loaded track gets a fresh id even though toJson writes one.
            id = UUID.randomUUID().toString();
        }


        public AttachedMusic(JsonObject jo) {
            this();
            denoise = ModelUtils.getBool(jo.get("denoise"), false);
            // Absent from JSON this becomes false, while a freshly constructed track starts with
            // true.
            isChangVoice = ModelUtils.getBool(jo.get("isChangVoice"), false);
            startTime = ModelUtils.getDouble(jo.get("startTime"), 0);
            speed = ModelUtils.getDouble(jo.get("speed"), 1);
            fadeInDuration = ModelUtils.getFloat(jo.get("fadeInDuration"), 0);
            fadeOutDuration = ModelUtils.getFloat(jo.get("fadeOutDuration"), 0);
            volume = ModelUtils.getInt(jo.get("volume"), 100);
            // "music" is required; a track without it throws here.
            JsonObject musicObject = jo.get("music").getAsJsonObject();
            music = new Music(musicObject);

            // JSON stores the trim as start and end, and the duration is end minus start: start 2
            // and end 10 give 8. A missing end counts as 0, so start 2 then gives -2.
            musicTrimRange = new TimeRange();
            musicTrimRange.setStartTime(ModelUtils.getDouble(jo.get("musicTrimRangeStart"), 0));
            double endTime = ModelUtils.getDouble(jo.get("musicTrimRangeEnd"), 0);
            musicTrimRange.setDuration(endTime - musicTrimRange.getStartTime());

            if (jo.has("tempoPoints")) {
                JsonArray jsonArray = jo.get("tempoPoints").getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    Double point = jsonArray.get(i).getAsDouble();
                    tempoPoints.add(point);
                }
            }

            if (jo.has("sourceType")) {
                sourceType = SourceType.generate(jo.get("sourceType").getAsString());
            }

            if (jo.has("musicText")) {
                musicText = new MusicText(jo.get("musicText").getAsJsonObject());
            }
        }

        /**
         * Chooses the denoised or plain URL. If no file exists there, it builds the project-local
         * path musics/ plus the hash of the URL plus the original extension under editorDirectory,
         * without checking that this file exists.
         */
        private String getUrl(String editorDirectory) {

            String url = this.denoise ? music.denoiseUrl : music.url;
            if (!new File(url).exists()) {
                String extension = FileNameUtils.getExtension(url);
                String hashPath = HashUtils.hash(url);
                return editorDirectory + File.separator + Music.MUSICS_FOLDER + "/" + hashPath + "." + extension;
            }
            return url;
        }

        /**
         * Resolution order: denoised tracks always go through getUrl; otherwise an existing file
         * at editorDirectory plus uri wins, and getUrl is the fallback.
         */
        public String getCompositionUri(String editorDirectory) {
            if (denoise) {
                return getUrl(editorDirectory);
            } else {
                String uri = this.music.uri;
                if (TextUtils.isEmpty(uri)) {
                    return getUrl(editorDirectory);
                } else {
                    File file = new File(editorDirectory + File.separator + uri);
                    if (file.exists()) {
                        return file.getAbsolutePath();
                    } else {
                        return getUrl(editorDirectory);
                    }
                }
            }
        }

        /**
         * The first non-null result is cached, and later calls return it whatever path they pass;
         * a null result is looked up again next time.
         */
        public NvsAVFileInfo getFileInfo(String compositionUri) {
            if (fileInfo == null) {
                fileInfo = ViewUtils.getAVFileInfo(compositionUri);
            }
            return fileInfo;
        }

        public Music getMusic() {
            return music;
        }

        public TimeRange getMusicTrimRange() {
            return musicTrimRange;
        }

        public Double getSpeed() {
            return speed;
        }

        public Double getStartTime() {
            return startTime;
        }

        public List<Double> getTempoPoints() {
            return tempoPoints;
        }

        public int getVolume() {
            return volume;
        }

        public void setTempoPoints(List<Double> tempoPoints) {
            this.tempoPoints = tempoPoints;
        }

        @Override
        public JsonElement toJson() {
            final JsonObject json = new JsonObject();
            json.addProperty("musicTrimRangeStart", musicTrimRange.startTime);
            // The end is rebuilt as start plus duration, matching what the JSON constructor reads.
            json.addProperty("musicTrimRangeEnd", musicTrimRange.startTime + musicTrimRange.duration);
            json.addProperty("startTime", startTime);
            json.addProperty("denoise", denoise);
            json.addProperty("speed", speed);
            json.addProperty("volume", volume);
            json.addProperty("id", id);
            json.addProperty("isChangVoice", isChangVoice);
            json.addProperty("fadeInDuration", fadeInDuration);
            json.addProperty("fadeOutDuration", fadeOutDuration);
            json.add("music", music.toJson());

            // Tempo points are omitted when empty; the JSON constructor then leaves the list
            // empty.
            if (!tempoPoints.isEmpty()) {
                JsonArray pointArray = new JsonArray();
                for (Double point : tempoPoints) {
                    pointArray.add(point);
                }
                json.add("tempoPoints", pointArray);
            }

            json.addProperty("sourceType", sourceType.getValue());

            json.add("musicText", musicText.toJson());

            return json;
        }

        @Override
        public void copyProperty(AttachedMusic attachedMusic) {
            super.copyProperty(attachedMusic);
            if (attachedMusic == null)
                return;
            attachedMusic.startTime = this.startTime;
            attachedMusic.speed = this.speed;
            attachedMusic.volume = this.volume;
            attachedMusic.fadeInDuration = this.fadeInDuration;
            attachedMusic.fadeOutDuration = this.fadeOutDuration;
            attachedMusic.denoise = this.denoise;
            attachedMusic.isChangVoice = this.isChangVoice;
            this.music.copyProperty(attachedMusic.music);
            this.musicTrimRange.copyProperty(attachedMusic.musicTrimRange);
            // Tempo points go into a new list, so later edits to either track's list do not affect
            // the other.
            List<Double> newPoint = new ArrayList<>();
            for (Double point : this.tempoPoints) {
                newPoint.add(point);
            }
            attachedMusic.tempoPoints = newPoint;

            attachedMusic.sourceType = this.sourceType;
            this.musicText.copyProperty(attachedMusic.musicText);
        }
    }

    /**
     * Clips that share a composition uri and can replace one another. toJson writes an empty
     * object because parse rebuilds groups from the clips.
     */
    public static class MediaAssetGroup extends JsonModel<MediaAssetGroup> {

        public List<MediaAsset> assets = new ArrayList<>();

        @Override
        public JsonElement toJson() {
            return new JsonObject();
        }

        @Override
        public void copyProperty(MediaAssetGroup mediaAssetGroup) {
            if (mediaAssetGroup == null)
                return;
            KeyboardUtils.copyList(mediaAssetGroup.assets, this.assets, MediaAsset.class);
        }
    }

    /**
     * Canvas background: image path, local image path, color string, realtime blur with its
     * factor, and a pattern flag.
     */
    public static class BackgroundEnv extends JsonModel<BackgroundEnv> {
        /**
         * 背景图
         */
        public String backgroundImagePath = "";
        /**
         * 本地背景图存储路径
         */
        public String imageLocalFilePath = "";
        /**
         * 背景颜色
         */
        public String color = "#00000000";
        public Boolean realtimeBlur = Boolean.FALSE;
        public Float factor = 0f;
        public boolean isPattenImage = false;



        public BackgroundEnv() {
            // Overrides the field initializer, so a new background is opaque "#000000", the same
            // default the JSON constructor uses.
            color = "#000000";
        }

        public BackgroundEnv(JsonObject jo) {
            backgroundImagePath = ModelUtils.getString(jo.get("backgroundImagePath"), "");
            imageLocalFilePath = ModelUtils.getString(jo.get("imageLocalFilePath"), "");
            color = ModelUtils.getString(jo.get("color"), "#000000");
            realtimeBlur = ModelUtils.getBool(jo.get("realtimeBlur"), false);
            factor = ModelUtils.getFloat(jo.get("factor"), 0);
            isPattenImage = ModelUtils.getBool(jo.get("isPattenImage"), false);
        }

        /**
         * Returns only the file name of the stored path, or "" when none is set.
         */
        public String getBackgroundImagePath() {
            if (backgroundImagePath.isEmpty()) {
                return backgroundImagePath;
            }
            return FileNameUtils.getFileName(backgroundImagePath);
        }

        public String getColor() {
            return color;
        }

        public Float getFactor() {
            return factor;
        }

        public String getImageLocalFilePath() {
            return imageLocalFilePath;
        }

        public Boolean getRealtimeBlur() {
            return realtimeBlur;
        }

        public boolean isPattenImage() {
            return isPattenImage;
        }

        /**
         * Clears the image path, color, blur and factor; imageLocalFilePath and isPattenImage keep
         * their values.
         */
        public void reset() {
            this.backgroundImagePath = "";
            this.color = "#000000";
            this.realtimeBlur = Boolean.FALSE;
            this.factor = 0f;
        }

        @Override
        public JsonElement toJson() {
            final JsonObject json = new JsonObject();
            json.addProperty("backgroundImagePath", backgroundImagePath);
            json.addProperty("imageLocalFilePath", imageLocalFilePath);
            json.addProperty("color", color);
            json.addProperty("realtimeBlur", realtimeBlur);
            json.addProperty("factor", factor);
            json.addProperty("isPattenImage", isPattenImage);
            return json;
        }

        @Override
        public void copyProperty(BackgroundEnv backgroundEnv) {
            if (backgroundEnv == null)
                return;
            backgroundEnv.backgroundImagePath = this.backgroundImagePath;
            backgroundEnv.imageLocalFilePath = this.imageLocalFilePath;
            backgroundEnv.color = this.color;
            backgroundEnv.realtimeBlur = this.realtimeBlur;
            backgroundEnv.factor = this.factor;
            backgroundEnv.isPattenImage = this.isPattenImage;
        }
    }

    /**
     * Kind of music track, stored in JSON as the strings "normal", "ai" and "record".
     */
    public enum SourceType {
        NORMAL, AI, RECORD;

        /**
         * Unknown strings map to NORMAL; value must be non-null because it is compared with
         * equals.
         */
        public static SourceType generate(String value) {
            if (value.equals(SourceType.AI.getValue())) {
                return AI;
            } else if (value.equals(SourceType.NORMAL.getValue())) {
                return NORMAL;
            } else if (value.equals(SourceType.RECORD.getValue())) {
                return RECORD;
            }
            return SourceType.NORMAL;
        }

        public String getValue() {
            switch (this) {
                case AI:
                    return "ai";
                case RECORD:
                    return "record";
                case NORMAL:
                default:
                    return "normal";
            }
        }
    }
}
