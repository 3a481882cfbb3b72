/*
 * Template edit composition, built empty, from a JSON object, or from a composition file whose
 * content may sit under a "super" wrapper. The base class parse fills the shared fields, then
 * editorCanvasSize and previewBaseSize set the base edit size and the aspect ratio. Loading ends
 * with sort(), which orders music, texts, layers and effects on the timeline. Asset, effect, music
 * and background paths resolve against editorDirectory. migrate and adjustFontSize rescale text
 * values and each has a guard that keeps it to one run. A set of checks tests membership of assets
 * and texts and whether paid features are used.
 */
package com.aldatro.video.ui.template.model;

import android.content.Context;
import android.text.TextUtils;

import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.gson.stream.JsonReader;

import app.file.FileUtil;


import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.List;

import log.Logger;

import files.FileNameUtils;

import util2.StringUtils;

public class TemplateMediaAssetsComposition extends MediaAssetsComposition {

    public static final String THUMBNAIL_FILE = "thumbnail.jpg";

    public static final String COMPOSITION_FILE = "composition.json";

    public static final String BOOK_COMPOSITION_FILE = "editor.json";

    /**
     * Marker put before the extension of a reversed media file name.
     */
    public static final String REVERSED_TAG = "@reversed";

    private final String TAG = TemplateMediaAssetsComposition.class.getName();

    private String tipsTagKey;

    public boolean isTemplate = false;

    // 原始编辑界面大小，用于矫正文字大小
    public android.util.Size templateEditBaseSize;

    /**
     * Version 2 is set before migrating, so a composition is migrated only once; the stroke width
     * is then divided by 100 on top of the text scaling.
     */
    public void migrate(int standardWidth) {
        if (version >= 2) {
            return;
        }
        version = 2;
        migrateTextPercent(standardWidth);
        for (VideoTextEntity videoText : videoTextEntities) {
            videoText.setStrokeWidth(videoText.getStrokeWidth() / 100);
        }
    }

    /**
     * Each call divides the stroke, layer and shadow offsets by 160 again, so callers must keep it
     * from running twice; migrate uses the version and adjustFontSize clears the base size. A
     * keyframe without a percent gets fontSize / standardWidth, so 36 at width 720 becomes 0.05.
     */
    private void migrateTextPercent(int standardWidth) {
        for (VideoTextEntity videoText : videoTextEntities) {
            if (videoText.getFontSizeInPercent() < 0) {
                videoText.setFontSizeInPercent(standardWidth);
            }
            for (WordsKeyframe o : videoText.getKeyframes()) {
                if (o.getFontSizeInPercent() < 0) {
                    o.setFontSizeInPercent(o.getFontSize() / standardWidth);
                }
            }

            if (videoText.mColorTextConfig != null && videoText.mColorTextConfig.mStrokes != null) {
                for (VideoTextEntity.ColorTextConfig.Stroke stroke : videoText.mColorTextConfig.mStrokes) {
                    stroke.width = stroke.width / 160;
                    stroke.offsetX = stroke.offsetX / 160;
                    stroke.offsetY = stroke.offsetY / 160;
                }

                for (VideoTextEntity.ColorTextConfig.TextLayer multiTextLayer : videoText.mColorTextConfig.mMultiTextLayers) {
                    multiTextLayer.offsetX = multiTextLayer.offsetX / 160;
                    multiTextLayer.offsetY = multiTextLayer.offsetY / 160;
                }

                for (VideoTextEntity.ColorTextConfig.Shadow shadow : videoText.mColorTextConfig.mShadows) {
                    shadow.offsetX = shadow.offsetX / 160;
                    shadow.offsetY = shadow.offsetY / 160;
                }
            }
        }
    }

    public void adjustFontSize(android.util.Size targetEditSize) {
        // The adjustment needs a base size from the template; without one nothing is rescaled.
        if (templateEditBaseSize == null || targetEditSize == null) {
            return;
        }
        migrateTextPercent(templateEditBaseSize.getWidth());

        // 矫正描边宽度、字间距与行间距
        for (VideoTextEntity videoTextEntity : videoTextEntities) {
            videoTextEntity.setStrokeWidth(videoTextEntity.getStrokeWidth() / 10);
            videoTextEntity.setTextSpace(videoTextEntity.getTextSpace() / 20);
            // Line space is divided by 20 and then offset by 1, so 40 becomes 3.
            videoTextEntity.setLineSpace(videoTextEntity.getLineSpace() / 20 + 1);
        }
        // Clearing the base size makes later calls return at the top, so the divisions are applied
        // only once.
        templateEditBaseSize = null;
    }

    public TemplateMediaAssetsComposition() {

    }

    /**
     * 得到剪辑画布大小
     *
     * @param canvasWidth  画布宽度
     * @param canvasHeight 画布高度
     * @return 剪辑画布大小
     */
    public android.util.Size getEditCanvasSize(int canvasWidth, int canvasHeight) {
        // A missing or near-zero ratio falls back to 0.5625, a 9:16 width-to-height ratio, and is
        // stored back on the composition.
        if (customRatio <= 0.0001) {
            customRatio = 0.5625f;
        }

        int height;
        int width;
        double sourceRatio = canvasWidth / (double) canvasHeight;
        // A ratio wider than the canvas keeps the full width: with a 1080x1920 canvas and ratio
        // 1.0 this gives 1080x1080. Ratio 0.5 instead keeps the full height and gives 960x1920.
        if (customRatio > sourceRatio) {
            // 横屏， 需要上下留黑边
            width = canvasWidth;
            height = (int) (canvasWidth / customRatio);
        } else {
            // 竖屏
            width = (int) (canvasHeight * customRatio);
            height = canvasHeight;
        }
        // These clamps keep both sides inside the canvas after the integer truncation above.
        if (width > canvasWidth) {
            height = (int) (canvasWidth / customRatio);
            width = canvasWidth;
        }
        if (height > canvasHeight) {
            width = (int) (canvasHeight * customRatio);
            height = canvasHeight;
        }

        // Width is rounded down to a multiple of 4 and height to a multiple of 2, so 1079 becomes
        // 1076.
        int finalWidth = alignedData(width, 4);
        int finalHeight = alignedData(height, 2);
        return new android.util.Size(finalWidth, finalHeight);
    }


    /**
     * 获取素材文件路径
     */
    public String getUrl(MediaAsset mediaAsset) {
        if (mediaAsset == null) {
            return "";
        }
        String composition = mediaAsset.getCompositionUri();
        // A real path is used only when the asset has no composition uri.
        if (TextUtils.isEmpty(composition) && !TextUtils.isEmpty(mediaAsset.getRealPath())) {
            return mediaAsset.getRealPath();
        }


        // A magic effect builds its own file path unless the asset has a video body segment;
        // otherwise the uri is joined to editorDirectory.
        if (mediaAsset.hasMagicEffect() && !mediaAsset.hasVideoBodySegment()) {
            return mediaAsset.magicEffect.createFileUri(editorDirectory, composition);
        } else {
            return editorDirectory + File.separator + composition;
        }
    }

    public String getReversedUrl(MediaAsset mediaAsset) {
        if (mediaAsset == null) {
            return "";
        }
        String url = getUrl(mediaAsset);
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        if (url.contains(REVERSED_TAG)) {
            return url;
        }
        return FileNameUtils.removeExtension(url)  + REVERSED_TAG + "." + FileNameUtils.getExtension(url);
    }

    public String getPreviewUrl(MediaAsset mediaAsset) {
        return mediaAsset.getPreviewUrl(editorDirectory);
    }

    public String getUrl(VideoEffects videoEffect) {
        if (videoEffect.getRemoteEffect() == null) {
            return "";
        }
        return editorDirectory + File.separator + videoEffect.getRemoteEffect().getUri();
    }

    public String getUrl(MediaAssetsComposition.AttachedMusic attachedMusic) {
        return attachedMusic.getCompositionUri(editorDirectory);
    }


    public String getUrl(Context context, VideoEffects videoEffect) {
        if (videoEffect.getRemoteEffect() == null) {
            return "";
        }
        // The remote address is a string resource followed by a key derived from the effect's url.
        return context.getResources().getString(R.string.effect_url) + FileUtil.getFileKey(videoEffect.getRemoteEffect().getUrl());
    }

    /**
     * 判断视频是否都静音
     *
     * @return true 全部静音
     */
    public boolean isAllMainAssetSilence() {
        // An empty asset list counts as all silent.
        boolean isAllMute = true;
        for (MediaAsset mediaAsset : getAssets()) {
            if (mediaAsset.volume > 0) {
                isAllMute = false;
                break;
            }
        }
        return isAllMute;
    }


    public TemplateMediaAssetsComposition(String editorDirectory, String compositionFile) {
        try {
            // If the file is missing, the constructor returns with this fresh uuid and a ratio of
            // 0, because the 0.5625 default below is never reached.
            customRatio = 0;
            uuid = java.util.UUID.randomUUID().toString();
            this.editorDirectory = editorDirectory;
            File file = new File(compositionFile);
            if (!file.exists()) {
                return;
            }

            JsonElement element;
            // The reader is closed even if parsing fails; any exception leaves a partly filled
            // composition, because the outer catch only logs it.
            try (JsonReader reader = new JsonReader(new FileReader(compositionFile))) {
                element = new JsonParser().parse(reader);
            }
            JsonObject root = element.getAsJsonObject();
            if (root.has("super")) {
                JsonObject subroot = root.get("super").getAsJsonObject();
                parse(subroot);
            } else {
                parse(element.getAsJsonObject());
            }

            if (root.has("previewBaseSize")) {
                android.util.Size size = ModelUtils.parse(root.get("previewBaseSize").getAsJsonArray());
                // The preview size sets the ratio when none was parsed or when it differs from the
                // base size, so [720,1280] gives 0.5625. It becomes the base size only if
                // editorCanvasSize did not already supply one.
                if (customRatio <= 0 || !size.equals(templateEditBaseSize)) {
                    customRatio = size.getWidth() / (double) size.getHeight();
                }
                if (templateEditBaseSize == null) {
                    templateEditBaseSize = size;
                }
            }
            if (customRatio <= 0) {
                customRatio = 0.5625f;
            }

            sort();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Unlike the file constructors, this one neither assigns a uuid nor resets or defaults the
     * ratio.
     */
    public TemplateMediaAssetsComposition(String editorDirectory, JsonObject jsonObject) {
        try {
            this.editorDirectory = editorDirectory;
            parse(jsonObject.getAsJsonObject());
            sort();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public TemplateMediaAssetsComposition(String editorDirectory) {
        try {
            customRatio = 0;
            uuid = java.util.UUID.randomUUID().toString();
            this.editorDirectory = editorDirectory;
            File file = new File(FileUtil.joinPaths(editorDirectory, COMPOSITION_FILE));
            if (!file.exists()) {
                return;
            }

            JsonElement element;
            try (JsonReader reader = new JsonReader(new FileReader(FileUtil.joinPaths(editorDirectory, COMPOSITION_FILE)))) {
                element = new JsonParser().parse(reader);
            }
            JsonObject root = element.getAsJsonObject();
            if (root.has("super")) {
                JsonObject subroot = root.get("super").getAsJsonObject();
                parse(subroot);
            } else {
                parse(element.getAsJsonObject());
            }

            if (root.has("previewBaseSize")) {
                android.util.Size size = ModelUtils.parse(root.get("previewBaseSize").getAsJsonArray());
                if (customRatio <= 0 || !size.equals(templateEditBaseSize)) {
                    customRatio = size.getWidth() / (double)size.getHeight();
                }
                if (templateEditBaseSize == null) {
                    templateEditBaseSize = size;
                }
            }

            // A zero-by-zero preview size gives 0/0 = NaN, so NaN is caught here too, and the
            // default is also stored as the original ratio.
            if (customRatio <= 0 || Double.isNaN(customRatio)) {
                customRatio = 0.5625f;
                setOriginCustomRatio(customRatio);
            }

            sort();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    @Override
    public void parse(JsonObject data) {
        super.parse(data);
        if (data.has("editorCanvasSize")) {
            // editorCanvasSize takes priority as the base edit size and is parsed after the base
            // class fields.
            templateEditBaseSize = ModelUtils.parse(data.get("editorCanvasSize").getAsJsonArray());
        }

    }

    /** An empty composition of this one's kind, for copyProperty to fill (the edit history's steps keep a subclass's own state). */
    public TemplateMediaAssetsComposition newEmpty() {
        return new TemplateMediaAssetsComposition();
    }

    public void copyProperty(TemplateMediaAssetsComposition targetComposition) {
        // The base class copy runs before the null check.
        super.copyProperty(targetComposition);
        if (targetComposition == null) {
            return;
        }
        try {
            // An empty directory is not copied, so the target keeps its own.
            if (!TextUtils.isEmpty(editorDirectory)) {
                targetComposition.editorDirectory = editorDirectory;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 确保 assets、musics 目录存在
     */
    public void ensureFolder() {
        if (StringUtils.isEmpty(editorDirectory)) {
            return;
        }
        String assets = FileUtil.joinPaths(editorDirectory, "assets");
        File assetFile = new File(assets);
        if (!assetFile.exists()) {
            assetFile.mkdirs();
        }

        String musics = FileUtil.joinPaths(editorDirectory, "musics");
        File musicFile = new File(musics);
        if (!musicFile.exists()) {
            musicFile.mkdirs();
        }
    }

    private int alignedData(int video_width, int value) {
        return video_width - video_width % value;
    }

    public void scaleToFullScree(MediaAsset mediaAsset, android.util.Size canvasSize, boolean width2fill) {
        if (canvasSize.getWidth() <= 0 || canvasSize.getHeight() <= 0) {
            return;
        }
        MediaAsset.Metadata metadata = mediaAsset.metadata;
        Rect displayRect = mediaAsset.displayRect(canvasSize, new Point(1, 1));
        // With width2fill, canvas width 1080 and a displayed width of 540, every scale field
        // doubles; the asset is then centred.
        float scale = (width2fill ? canvasSize.getWidth() / displayRect.width : canvasSize.getHeight() / displayRect.height);
        metadata.scaleX = metadata.scaleX * scale;
        metadata.scaleY = metadata.scaleY * scale;
        metadata.scale = metadata.scale * scale;
        metadata.center = new Point(0.5f, 0.5f);
    }

    /**
     * 所有时间线相关元素的排序
     */
    public void sort() {
        try {
            // Each list is sorted in its own try block, so a failure in one does not stop the
            // others.
            Collections.sort(getAttachedMusic(), (left, right) -> {
                if (left.startTime > right.startTime) {
                    return 1;
                } else if (left.startTime < right.startTime) {
                    return -1;
                } else {
                    return 0;
                }
            });
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        }

        try {
            // Texts are ordered by start time; at equal times a translated subtitle comes after
            // the original.
            Collections.sort(videoTextEntities, (left, right) -> {
                if (left.getStartTime() > right.getStartTime()) {
                    return 1;
                } else if (left.getStartTime() < right.getStartTime()) {
                    return -1;
                } else {
                    // 当 startTime 相同时，比较是否为翻译字幕, 翻译排在后面
                    if (left.isLanguageTrans && !right.isLanguageTrans) {
                        return 1;
                    } else if (!left.isLanguageTrans && right.isLanguageTrans) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        }

        try {
            // Layers are ordered by index, then by showing time.
            Collections.sort(layers, (left, right) -> {
                if (left.index != right.index) {
                    return left.index - right.index;
                } else {
                    if (left.showingTime > right.showingTime) {
                        return 1;
                    } else if (left.showingTime < right.showingTime) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        }

        try {
            Collections.sort(getEffects(), (left, right) -> {
                if (left.range.getStartTimeL() > right.range.getStartTimeL()) {
                    return 1;
                } else if (left.range.getStartTimeL() < right.range.getStartTimeL()) {
                    return -1;
                } else {
                    return 0;
                }
            });
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        }
    }

    public Point getDefaultSize(MediaAsset mediaAsset) {
        for (LayerAssetComposition layerAssetComposition : getLayers()) {
            // Layers and then mosaics are matched by object identity; an asset in neither gets the
            // default size of (1, 1).
            if (layerAssetComposition.asset == mediaAsset) {
                return layerAssetComposition.size;
            }
        }
        for (LayerAssetComposition layerAssetComposition : getMosaics()) {
            if (layerAssetComposition.asset == mediaAsset) {
                return layerAssetComposition.size;
            }
        }
        return new Point(1, 1);
    }

    public android.util.Size getTemplateEditBaseSize() {
        return templateEditBaseSize;
    }

    public String getBackgroundImageUrl() {
        // An empty background path gives "" rather than the bare editor directory.
        if (getBackgroundEnv().getBackgroundImagePath().isEmpty()) {
            return "";
        }
        return editorDirectory + File.separator + getBackgroundEnv().getBackgroundImagePath();
    }

    public String getTipsTagKey() {
        return tipsTagKey;
    }

    public void setTipsTagKey(String tipsTagKey) {
        this.tipsTagKey = tipsTagKey;
    }

    public boolean isMosaicLayer(MediaAsset mediaAsset) {
        if (mediaAsset == null) {
            return false;
        }

        if (getMosaics() == null) {
            return false;
        }
        for (MosaicLayer mosaic : getMosaics()) {
            if (mosaic.asset == mediaAsset) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查mediaAsset是否存在
     */
    public boolean checkMediaAssetIsExist(MediaAsset mediaAsset) {
        try {
            // Main assets are matched with contains, while layers and mosaics are matched by asset
            // id.
            if (getAssets().contains(mediaAsset)) {
                return true;
            }
            for (LayerAssetComposition layerAssetComposition : getLayers()) {
                if (layerAssetComposition.asset.getId().equals(mediaAsset.getId())) {
                    return true;
                }
            }
            for (MosaicLayer mosaic : getMosaics()) {
                if (mosaic.asset.getId().equals(mediaAsset.getId())) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A failure during the check counts as the asset existing.
            Logger.error(TAG, e);
            return true;
        }
        return false;
    }

    /**
     * 检查视频文字是否存在
     */
    public boolean checkVideoTextIsExist(VideoTextEntity videoTextEntity) {
        try {
            if (videoTextEntities.contains(videoTextEntity) || coverVideoTextEntities.contains(videoTextEntity)) {
                return true;
            }
        } catch (Exception e) {
            // Unlike the asset check, a failure here counts as the text not existing.
            Logger.error(TAG, e);
            return false;
        }
        return false;
    }

    public boolean needVip() {
        // Paid features are: more than 2 puzzle cells, any effect, more than one attached music, a
        // tail transition on any main asset except the last, a remote animation on a main asset or
        // layer, or an animated text.
        if (getPuzzle() != null && getPuzzle().getTempRectRealSize() > 2) {
            return true;
        }

        if (getEffects() != null && getEffects().size() > 0) {
            return true;
        }

        if (getAttachedMusic() != null && getAttachedMusic().size() > 1) {
            return true;
        }
        List<MediaAsset> allAvtiveMeidiaAsset = getAssets();
        for (MediaAsset mediaAsset : allAvtiveMeidiaAsset) {
            // The last asset is matched by identity, so its tail transition is ignored.
            if (mediaAsset !=  allAvtiveMeidiaAsset.get(allAvtiveMeidiaAsset.size() - 1) &&  mediaAsset.videoTranslationPair.tail != MediaAsset.ClipTranslationType.none) {
                return true;
            }
            if (!TextUtils.isEmpty(mediaAsset.getAssetAnimation().getRemoteAnimationUrl())) {
                return true;
            }
        }

        for (LayerAssetComposition layerAssetComposition : getLayers()) {
            if (!TextUtils.isEmpty(layerAssetComposition.asset.getAssetAnimation().getRemoteAnimationUrl())) {
                return true;
            }
        }

        // Only the main text list is checked here; cover texts are not.
        List<VideoTextEntity> allCoverTextEntities = videoTextEntities;
        for (VideoTextEntity entity : allCoverTextEntities) {
            if (entity.hasAnimation()) {
                return true;
            }
        }

        return false;
    }
}
