package com.aldatro.video.ui.template.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Size;

import app.editor.TemplateTimelineRenderer;
import app.editor2.ViewUtils;
import app.model.BaseCopyableModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsSize;
import com.meicam.sdk.NvsVideoClip;

import curve.SpeedPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * One clip of a composition: a video, image or shape file with the part of it that is used
 * (range, in source seconds), its speed, volume, placement (metadata), keyframes, filter, colour
 * adjustments, effects, mask, chroma key, animation and the transitions to its neighbours.
 *
 * The file is either inside the editor directory (compositionUri, relative to it) or anywhere
 * else (realPath, absolute). toJson() and MediaAsset(JsonObject, String) write and read every
 * saved field under its own name; the editor directory, the cached file info and the transition
 * frames are not saved.
 */
public class MediaAsset extends BaseCopyableModel<MediaAsset> {

    public enum MediaType {
        VIDEO, IMAGE, SHAPE;

        static MediaType from(String name, MediaType defaultValue) {
            for (MediaType type : values()) {
                if (type.name().equals(name)) return type;
            }
            return defaultValue;
        }
    }

    /**
     * What the asset was added as: a main-track clip, a picture-in-picture overlay, a shape or a
     * text image.
     */
    public enum AssetType {
        Asset, PINP, SHAPE, TEXT;

        static AssetType from(String name) {
            for (AssetType type : values()) {
                if (type.name().equals(name)) return type;
            }
            return Asset;
        }
    }

    /**
     * The zoom motion over a clip: none, push (zooms in) or pull (zooms out).
     */
    public enum ZoomMode {
        none, push, pull;

        static ZoomMode from(String name) {
            for (ZoomMode mode : values()) {
                if (mode.name().equals(name)) return mode;
            }
            return none;
        }
    }

    /**
     * Transition kinds; value is the id stored with a built-in transition (a remote one stores
     * its zip url instead).
     */
    public enum ClipTranslationType {
        none("none"),
        random("random"),
        remoteUrl("remoteUrl"),
        dissolve("dissolve"),
        pageCurl("pageCurl"),
        zoom("zoom"),
        film("film");

        public final String value;

        ClipTranslationType(String value) {
            this.value = value;
        }

        static ClipTranslationType from(String name) {
            for (ClipTranslationType type : values()) {
                if (type.name().equals(name)) return type;
            }
            return none;
        }
    }

    /**
     * Placement on the canvas: centre (relative), scale, rotation in radians, flips, the crop of
     * the source (relative Rect) and the default mask geometry.
     */
    public static class Metadata extends model.JsonModel<Metadata> {
        public Point center = new Point(0.5, 0.5);
        public float scale = 1f;
        public float scaleX = 1f;
        public float scaleY = 1f;
        public float rotation;
        public boolean flipX;
        public boolean flipY;
        public Rect croppedRect;
        public LayerMask.Keyframe maskKeyframe;

        public Metadata() {
        }

        public Metadata(JsonObject json) {
            if (json.has("center") && json.get("center").isJsonArray()) {
                center = new Point(json.get("center").getAsJsonArray());
            }
            scale = ModelUtils.getFloat(json.get("scale"), 1f);
            scaleX = ModelUtils.getFloat(json.get("scaleX"), scale);
            scaleY = ModelUtils.getFloat(json.get("scaleY"), scale);
            rotation = ModelUtils.getFloat(json.get("rotation"), 0f);
            flipX = ModelUtils.getBool(json.get("flipX"), false);
            flipY = ModelUtils.getBool(json.get("flipY"), false);
            if (json.has("croppedRect") && json.get("croppedRect").isJsonArray()) {
                croppedRect = new Rect(json.get("croppedRect"));
            }
            if (json.has("maskKeyframe") && json.get("maskKeyframe").isJsonObject()) {
                maskKeyframe = new LayerMask.Keyframe(json.get("maskKeyframe").getAsJsonObject());
            }
        }

        public Point getCenter() {
            return center;
        }

        /**
         * Sets the uniform scale and both axis scales.
         */
        public void setScale(float scale) {
            this.scale = scale;
            this.scaleX = scale;
            this.scaleY = scale;
        }

        public float getRotation() {
            return rotation;
        }

        public float getRotationDegree() {
            return (float) Math.toDegrees(rotation);
        }

        @Override
        public JsonElement toJson() {
            JsonObject json = new JsonObject();
            json.add("center", ModelUtils.toJsonArray(center));
            json.addProperty("scale", scale);
            json.addProperty("scaleX", scaleX);
            json.addProperty("scaleY", scaleY);
            json.addProperty("rotation", rotation);
            json.addProperty("flipX", flipX);
            json.addProperty("flipY", flipY);
            if (croppedRect != null) {
                json.add("croppedRect", croppedRect.toJson());
            }
            if (maskKeyframe != null) {
                json.add("maskKeyframe", maskKeyframe.toJson());
            }
            return json;
        }

        @Override
        public void copyProperty(Metadata target) {
            if (target == null) return;
            target.center = center == null ? null : new Point(center.x, center.y);
            target.scale = scale;
            target.scaleX = scaleX;
            target.scaleY = scaleY;
            target.rotation = rotation;
            target.flipX = flipX;
            target.flipY = flipY;
            if (croppedRect == null) {
                target.croppedRect = null;
            } else {
                target.croppedRect = new Rect();
                croppedRect.copyProperty(target.croppedRect);
            }
            if (maskKeyframe == null) {
                target.maskKeyframe = null;
            } else {
                target.maskKeyframe = new LayerMask.Keyframe();
                maskKeyframe.copyProperty(target.maskKeyframe);
            }
        }
    }

    /**
     * Chroma key: either the green-screen key or a picked colour (colorToReplace, RGB 0..1), with
     * threshold and smoothing.
     */
    public static class Chroma extends model.JsonModel<Chroma> {
        public boolean greenChroma;
        public float thresholdSensitivity;
        public float smoothing;
        public float[] colorToReplace;

        public Chroma() {
        }

        public Chroma(JsonObject json) {
            greenChroma = ModelUtils.getBool(json.get("greenChroma"), false);
            thresholdSensitivity = ModelUtils.getFloat(json.get("thresholdSensitivity"), 0f);
            smoothing = ModelUtils.getFloat(json.get("smoothing"), 0f);
            if (json.has("colorToReplace") && json.get("colorToReplace").isJsonArray()) {
                JsonArray array = json.get("colorToReplace").getAsJsonArray();
                colorToReplace = new float[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    colorToReplace[i] = ModelUtils.getFloat(array.get(i), 0f);
                }
            }
        }

        public boolean valid() {
            return greenChroma || colorToReplace != null;
        }

        @Override
        public JsonElement toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("greenChroma", greenChroma);
            json.addProperty("thresholdSensitivity", thresholdSensitivity);
            json.addProperty("smoothing", smoothing);
            if (colorToReplace != null) {
                JsonArray array = new JsonArray();
                for (float v : colorToReplace) array.add(v);
                json.add("colorToReplace", array);
            }
            return json;
        }

        @Override
        public void copyProperty(Chroma target) {
            if (target == null) return;
            target.greenChroma = greenChroma;
            target.thresholdSensitivity = thresholdSensitivity;
            target.smoothing = smoothing;
            target.colorToReplace = colorToReplace == null ? null : colorToReplace.clone();
        }
    }

    /**
     * A variable-speed curve: its points (time 0..1, speed factor), the preset index it came from
     * and the preset's file name. formatPoints() gives the curve string of the video engine:
     * "(x,y)(lx,ly)(rx,ry)" for each point, with the left and right control points a third of
     * the way to the neighbours at the same height.
     */
    public static class BezierSpeed extends model.JsonModel<BezierSpeed> {
        public int index;
        public String name = "";
        public List<float[]> points = new ArrayList<>();

        public BezierSpeed() {
        }

        public BezierSpeed(JsonObject json) {
            index = ModelUtils.getInt(json.get("index"), 0);
            name = ModelUtils.getString(json.get("name"), "");
            JsonArray array = ModelUtils.getJsonArray(json.get("points"));
            for (JsonElement element : array) {
                JsonArray p = element.getAsJsonArray();
                points.add(new float[]{p.get(0).getAsFloat(), p.get(1).getAsFloat()});
            }
        }

        public void update(List<SpeedPoint> speedPoints) {
            points.clear();
            if (speedPoints == null) return;
            for (SpeedPoint point : speedPoints) {
                points.add(new float[]{point.controlPoint, point.value});
            }
        }

        public boolean isValid() {
            return points.size() >= 2;
        }

        public String formatPoints() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < points.size(); i++) {
                float[] p = points.get(i);
                float left = i > 0 ? (p[0] - points.get(i - 1)[0]) / 3f : 0f;
                float right = i < points.size() - 1 ? (points.get(i + 1)[0] - p[0]) / 3f : 0f;
                builder.append(String.format(Locale.US, "(%f,%f)", p[0], p[1]));
                builder.append(String.format(Locale.US, "(%f,%f)", p[0] - left, p[1]));
                builder.append(String.format(Locale.US, "(%f,%f)", p[0] + right, p[1]));
            }
            return builder.toString();
        }

        public BezierSpeed copy() {
            BezierSpeed speed = new BezierSpeed();
            copyProperty(speed);
            return speed;
        }

        @Override
        public JsonElement toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("index", index);
            json.addProperty("name", name);
            JsonArray array = new JsonArray();
            for (float[] p : points) {
                JsonArray item = new JsonArray();
                item.add(p[0]);
                item.add(p[1]);
                array.add(item);
            }
            json.add("points", array);
            return json;
        }

        @Override
        public void copyProperty(BezierSpeed target) {
            if (target == null) return;
            target.index = index;
            target.name = name;
            target.points = new ArrayList<>();
            for (float[] p : points) {
                target.points.add(p.clone());
            }
        }
    }

    /**
     * The transitions at the two ends of a clip: header (into it) and tail (out of it), each with
     * its kind, id and length in seconds. transInfo holds the frames grabbed around the cut for a
     * crossfade; it is rebuilt by the editor and not saved.
     */
    public static class ClipTranslationPair extends model.JsonModel<ClipTranslationPair> {

        public static class TransInfo {
            public long startTime;
            public long duration;
            public Bitmap fromFilePath;
            public Bitmap toFilePath;
        }

        public ClipTranslationType header = ClipTranslationType.none;
        public String headerId = "";
        public double headerDuration;
        public ClipTranslationType tail = ClipTranslationType.none;
        public String tailId = "";
        public double tailDuration;
        public boolean transWithPInP;
        public transient TransInfo transInfo;

        public ClipTranslationPair() {
        }

        public ClipTranslationPair(JsonObject json) {
            header = ClipTranslationType.from(ModelUtils.getString(json.get("header"), "none"));
            headerId = ModelUtils.getString(json.get("headerId"), "");
            headerDuration = ModelUtils.getDouble(json.get("headerDuration"), 0);
            tail = ClipTranslationType.from(ModelUtils.getString(json.get("tail"), "none"));
            tailId = ModelUtils.getString(json.get("tailId"), "");
            tailDuration = ModelUtils.getDouble(json.get("tailDuration"), 0);
            transWithPInP = ModelUtils.getBool(json.get("transWithPInP"), false);
        }

        public ClipTranslationType getTail() {
            return tail;
        }

        public double getTailDuration() {
            return tailDuration;
        }

        public void resetTail() {
            tail = ClipTranslationType.none;
            tailId = "";
            tailDuration = 0;
        }

        public boolean hasHeaderTranslation() {
            return header != ClipTranslationType.none;
        }

        public boolean hasHTailTranslation() {
            return tail != ClipTranslationType.none;
        }

        public void resetHeader() {
            header = ClipTranslationType.none;
            headerId = "";
            headerDuration = 0;
        }

        public ClipTranslationPair copy() {
            ClipTranslationPair pair = new ClipTranslationPair();
            copyProperty(pair);
            return pair;
        }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("header", header.name());
            json.addProperty("headerId", headerId);
            json.addProperty("headerDuration", headerDuration);
            json.addProperty("tail", tail.name());
            json.addProperty("tailId", tailId);
            json.addProperty("tailDuration", tailDuration);
            json.addProperty("transWithPInP", transWithPInP);
            return json;
        }

        @Override
        public void copyProperty(ClipTranslationPair target) {
            if (target == null) return;
            target.header = header;
            target.headerId = headerId;
            target.headerDuration = headerDuration;
            target.tail = tail;
            target.tailId = tailId;
            target.tailDuration = tailDuration;
            target.transWithPInP = transWithPInP;
        }
    }

    private String id = UUID.randomUUID().toString();
    private MediaType mediaType = MediaType.VIDEO;
    private AssetType assetType = AssetType.Asset;
    /** File path relative to the editor directory, or "" when the file lies outside it. */
    private String compositionUri = "";
    /** Absolute path of a file outside the editor directory. */
    private String realPath = "";
    /** The file the user picked, before any conversion or copy. */
    private String originPath = "";
    private transient String editorDirectory;
    private transient NvsAVFileInfo fileInfo;
    private transient Size dimension;

    public TimeRange range = new TimeRange();
    public Float speed = 1f;
    public int volume = 100;
    public boolean isChangVoice;
    public Metadata metadata = new Metadata();
    public List<Keyframe> keyframes = new ArrayList<>();
    public List<VideoEffects> effects = new ArrayList<>();
    public VideoFilter filter = new VideoFilter();
    public VideoAdjust videoAdjust = new VideoAdjust();
    public ClipTranslationPair videoTranslationPair = new ClipTranslationPair();
    public AssetAnimation assetAnimation = new AssetAnimation();
    public MagicEffect magicEffect = new MagicEffect();
    public Chroma chroma;
    public ZoomMode zoomMode = ZoomMode.none;
    public String shapeBackColor = "#ffffff";
    /** Source length in microseconds before the first cut, 0 until a cut is made. */
    public long videoClipCutOriginalDuration;
    private LayerMask layerMask;
    private FreezeFrame freezeFrame = new FreezeFrame();
    private BezierSpeed bezierSpeed;

    public MediaAsset() {
    }

    public MediaAsset(String path, TimeRange range, String editorDirectory) {
        this(path, range, editorDirectory, AssetType.Asset);
    }

    public MediaAsset(String path, TimeRange range, String editorDirectory, AssetType assetType) {
        this.assetType = assetType == null ? AssetType.Asset : assetType;
        if (range != null) {
            range.copyProperty(this.range);
        }
        this.originPath = path == null ? "" : path;
        setRealPath(path, editorDirectory, this.assetType);
    }

    public MediaAsset(JsonObject json, String editorDirectory) {
        this(json, editorDirectory, false);
    }

    /**
     * Reads an asset written by toJson(). With newId the copy gets an id of its own, as for a
     * duplicated clip.
     */
    public MediaAsset(JsonObject json, String editorDirectory, boolean newId) {
        this.editorDirectory = editorDirectory;
        id = newId ? UUID.randomUUID().toString() : ModelUtils.getString(json.get("id"), id);
        assetType = AssetType.from(ModelUtils.getString(json.get("assetType"), "Asset"));
        compositionUri = ModelUtils.getString(json.get("compositionUri"), "");
        realPath = ModelUtils.getString(json.get("realPath"), "");
        originPath = ModelUtils.getString(json.get("originPath"), "");
        mediaType = MediaType.from(ModelUtils.getString(json.get("mediaType"), null), guessMediaType(getPreviewUrl(editorDirectory)));
        if (json.has("range") && json.get("range").isJsonObject()) {
            range = new TimeRange(json.get("range").getAsJsonObject());
        }
        speed = ModelUtils.getFloat(json.get("speed"), 1f);
        volume = ModelUtils.getInt(json.get("volume"), 100);
        isChangVoice = ModelUtils.getBool(json.get("isChangVoice"), false);
        if (json.has("metadata") && json.get("metadata").isJsonObject()) {
            metadata = new Metadata(json.get("metadata").getAsJsonObject());
        }
        for (JsonElement element : ModelUtils.getJsonArray(json.get("keyframes"))) {
            keyframes.add(new Keyframe(element.getAsJsonObject()));
        }
        for (JsonElement element : ModelUtils.getJsonArray(json.get("effects"))) {
            effects.add(new VideoEffects(element.getAsJsonObject()));
        }
        if (json.has("filter") && json.get("filter").isJsonObject()) {
            filter = new VideoFilter(json.get("filter").getAsJsonObject());
        }
        if (json.has("videoAdjust") && json.get("videoAdjust").isJsonObject()) {
            videoAdjust = new VideoAdjust(json.get("videoAdjust").getAsJsonObject());
        }
        if (json.has("videoTranslationPair") && json.get("videoTranslationPair").isJsonObject()) {
            videoTranslationPair = new ClipTranslationPair(json.get("videoTranslationPair").getAsJsonObject());
        }
        if (json.has("assetAnimation") && json.get("assetAnimation").isJsonObject()) {
            assetAnimation = new AssetAnimation(json.get("assetAnimation").getAsJsonObject());
        }
        if (json.has("magicEffect") && json.get("magicEffect").isJsonObject()) {
            magicEffect = new MagicEffect(json.get("magicEffect").getAsJsonObject());
        }
        if (json.has("chroma") && json.get("chroma").isJsonObject()) {
            chroma = new Chroma(json.get("chroma").getAsJsonObject());
        }
        zoomMode = ZoomMode.from(ModelUtils.getString(json.get("zoomMode"), "none"));
        shapeBackColor = ModelUtils.getString(json.get("shapeBackColor"), "#ffffff");
        videoClipCutOriginalDuration = ModelUtils.getLong(json.get("videoClipCutOriginalDuration"), 0L);
        if (json.has("layerMask") && json.get("layerMask").isJsonObject()) {
            layerMask = new LayerMask(json.get("layerMask").getAsJsonObject());
        }
        if (json.has("freezeFrame") && json.get("freezeFrame").isJsonObject()) {
            freezeFrame = new FreezeFrame(json.get("freezeFrame").getAsJsonObject());
        }
        if (json.has("bezierSpeed") && json.get("bezierSpeed").isJsonObject()) {
            bezierSpeed = new BezierSpeed(json.get("bezierSpeed").getAsJsonObject());
        }
        sort();
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("mediaType", mediaType.name());
        json.addProperty("assetType", assetType.name());
        json.addProperty("compositionUri", compositionUri);
        json.addProperty("realPath", realPath);
        json.addProperty("originPath", originPath);
        json.add("range", range.toJson());
        json.addProperty("speed", speed == null ? 1f : speed);
        json.addProperty("volume", volume);
        json.addProperty("isChangVoice", isChangVoice);
        json.add("metadata", metadata.toJson());
        JsonArray keyframesArray = new JsonArray();
        for (Keyframe keyframe : keyframes) {
            keyframesArray.add(keyframe.toJson());
        }
        json.add("keyframes", keyframesArray);
        JsonArray effectsArray = new JsonArray();
        for (VideoEffects effect : effects) {
            effectsArray.add(effect.toJson());
        }
        json.add("effects", effectsArray);
        if (filter != null) json.add("filter", filter.toJson());
        if (videoAdjust != null) json.add("videoAdjust", videoAdjust.toJson());
        if (videoTranslationPair != null) json.add("videoTranslationPair", videoTranslationPair.toJson());
        if (assetAnimation != null) json.add("assetAnimation", assetAnimation.toJson());
        if (magicEffect != null) json.add("magicEffect", magicEffect.toJson());
        if (chroma != null) json.add("chroma", chroma.toJson());
        json.addProperty("zoomMode", zoomMode.name());
        json.addProperty("shapeBackColor", shapeBackColor);
        json.addProperty("videoClipCutOriginalDuration", videoClipCutOriginalDuration);
        if (layerMask != null) json.add("layerMask", layerMask.toJson());
        if (freezeFrame != null) json.add("freezeFrame", freezeFrame.toJson());
        if (bezierSpeed != null) json.add("bezierSpeed", bezierSpeed.toJson());
        return json;
    }

    /**
     * Copies every saved field into target (a deep copy: no object is shared), keeping the id.
     */
    @Override
    public void copyProperty(MediaAsset target) {
        super.copyProperty(target);
        if (target == null) return;
        target.id = id;
        target.mediaType = mediaType;
        target.assetType = assetType;
        target.compositionUri = compositionUri;
        target.realPath = realPath;
        target.originPath = originPath;
        target.editorDirectory = editorDirectory;
        target.fileInfo = fileInfo;
        target.dimension = dimension;
        target.range = new TimeRange();
        range.copyProperty(target.range);
        target.speed = speed;
        target.volume = volume;
        target.isChangVoice = isChangVoice;
        target.metadata = new Metadata();
        metadata.copyProperty(target.metadata);
        target.keyframes = new ArrayList<>();
        for (Keyframe keyframe : keyframes) {
            Keyframe copy = new Keyframe();
            keyframe.copyProperty(copy);
            target.keyframes.add(copy);
        }
        target.effects = new ArrayList<>();
        for (VideoEffects effect : effects) {
            VideoEffects copy = new VideoEffects();
            effect.copyProperty(copy);
            target.effects.add(copy);
        }
        if (filter == null) {
            target.filter = null;
        } else {
            target.filter = new VideoFilter();
            filter.copyProperty(target.filter);
        }
        if (videoAdjust == null) {
            target.videoAdjust = null;
        } else {
            target.videoAdjust = new VideoAdjust();
            videoAdjust.copyProperty(target.videoAdjust);
        }
        target.videoTranslationPair = videoTranslationPair == null ? null : videoTranslationPair.copy();
        if (assetAnimation == null) {
            target.assetAnimation = null;
        } else {
            target.assetAnimation = new AssetAnimation();
            assetAnimation.copyProperty(target.assetAnimation);
        }
        if (magicEffect == null) {
            target.magicEffect = null;
        } else {
            target.magicEffect = new MagicEffect();
            magicEffect.copyProperty(target.magicEffect);
        }
        if (chroma == null) {
            target.chroma = null;
        } else {
            target.chroma = new Chroma();
            chroma.copyProperty(target.chroma);
        }
        target.zoomMode = zoomMode;
        target.shapeBackColor = shapeBackColor;
        target.videoClipCutOriginalDuration = videoClipCutOriginalDuration;
        if (layerMask == null) {
            target.layerMask = null;
        } else {
            target.layerMask = new LayerMask();
            layerMask.copyProperty(target.layerMask);
        }
        if (freezeFrame == null) {
            target.freezeFrame = null;
        } else {
            target.freezeFrame = new FreezeFrame();
            freezeFrame.copyProperty(target.freezeFrame);
        }
        target.bezierSpeed = bezierSpeed == null ? null : bezierSpeed.copy();
    }

    /**
     * A copy with the same id whose file is resolved against rootPath (e.g. a theme folder), so
     * it no longer depends on the editor directory.
     */
    public MediaAsset copyWithOriginalId(String rootPath) {
        MediaAsset copy = new MediaAsset();
        copyProperty(copy);
        if (!TextUtils.isEmpty(compositionUri)) {
            copy.realPath = rootPath + File.separator + compositionUri;
            copy.compositionUri = "";
        }
        copy.fileInfo = null;
        copy.dimension = null;
        return copy;
    }

    private static boolean isImagePath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".bmp") || lower.endsWith(".gif")
                || lower.endsWith(".heic");
    }

    private MediaType guessMediaType(String path) {
        if (assetType == AssetType.SHAPE) return MediaType.SHAPE;
        return isImagePath(path) ? MediaType.IMAGE : MediaType.VIDEO;
    }

    /**
     * Path of the file shown for this asset, resolved against the given editor directory.
     */
    public String getPreviewUrl(String directory) {
        if (!TextUtils.isEmpty(compositionUri) && !TextUtils.isEmpty(directory)) {
            return directory + File.separator + compositionUri;
        }
        if (!TextUtils.isEmpty(realPath)) return realPath;
        return compositionUri;
    }

    /**
     * Points the asset at another file. A file inside the editor directory is kept as a relative
     * uri, any other as an absolute path; the media type follows the file (or the shape type).
     */
    public void setRealPath(String path, String editorDirectory, AssetType assetType) {
        if (assetType != null) this.assetType = assetType;
        if (editorDirectory != null) this.editorDirectory = editorDirectory;
        String p = path == null ? "" : path;
        String dir = this.editorDirectory;
        if (!TextUtils.isEmpty(dir) && p.startsWith(dir + File.separator)) {
            compositionUri = p.substring(dir.length() + 1);
            realPath = "";
        } else {
            compositionUri = "";
            realPath = p;
        }
        mediaType = guessMediaType(p);
        fileInfo = null;
        dimension = null;
    }

    public void setRealPath(String path) {
        setRealPath(path, null, null);
    }

    public String getRealPath() {
        return realPath;
    }

    public String getCompositionUri() {
        return compositionUri;
    }

    public void setCompositionUri(String compositionUri) {
        this.compositionUri = compositionUri == null ? "" : compositionUri;
        fileInfo = null;
        dimension = null;
    }

    public String getOriginPath() {
        return TextUtils.isEmpty(originPath) ? getPreviewUrl(editorDirectory) : originPath;
    }

    public void setOriginPath(String originPath) {
        this.originPath = originPath;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public TimeRange getRange() {
        return range;
    }

    public float getSpeed() {
        return speed == null ? 1f : speed;
    }

    public int getVolume() {
        return volume;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public List<Keyframe> getKeyframes() {
        return keyframes;
    }

    public VideoFilter getFilter() {
        return filter;
    }

    public VideoAdjust getVideoAdjust() {
        return videoAdjust;
    }

    public ClipTranslationPair getVideoTranslationPair() {
        return videoTranslationPair;
    }

    public AssetAnimation getAssetAnimation() {
        return assetAnimation;
    }

    public LayerMask getLayerMask() {
        return layerMask;
    }

    public void setLayerMask(LayerMask layerMask) {
        this.layerMask = layerMask;
    }

    public FreezeFrame getFreezeFrame() {
        return freezeFrame;
    }

    public BezierSpeed getBezierSpeed() {
        return bezierSpeed;
    }

    public void setBezierSpeed(BezierSpeed bezierSpeed) {
        this.bezierSpeed = bezierSpeed;
    }

    public boolean hasBezierSpeed() {
        return bezierSpeed != null && bezierSpeed.isValid();
    }

    public boolean hasMagicEffect() {
        return magicEffect != null && !TextUtils.isEmpty(magicEffect.type);
    }

    public boolean hasVideoBodySegment() {
        return hasMagicEffect() && MagicEffect.VIDEO_BODY_SEGMENT.equals(magicEffect.type);
    }

    /**
     * Whether the clip already has its segmented (alpha) file in the editor directory.
     */
    public boolean isInFaceSegmentMode(String editorDirectory) {
        return hasVideoBodySegment() && new File(magicEffect.createFileUri(editorDirectory, compositionUri)).exists();
    }

    /**
     * Template clips that the user may swap for own media: videos and images, not shapes or text
     * images.
     */
    public boolean isReplaceable() {
        return mediaType != MediaType.SHAPE && assetType != AssetType.SHAPE && assetType != AssetType.TEXT;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(compositionUri) || !TextUtils.isEmpty(realPath);
    }

    /**
     * Overlays (picture in picture, shapes, text images) are moved by dragging on the preview;
     * main-track clips are not.
     */
    public boolean isDraggableSelected() {
        return assetType != AssetType.Asset;
    }

    /**
     * Sorts the keyframes by time.
     */
    public void sort() {
        Collections.sort(keyframes, (a, b) -> Long.compare(a.getTimeL(), b.getTimeL()));
    }

    /**
     * Seconds the clip lasts on the timeline: the engine clip's length when the renderer has one
     * (it knows curve speeds), else the range divided by the speed.
     */
    public double getCompositedTime(TemplateTimelineRenderer renderer) {
        if (renderer != null) {
            NvsVideoClip clip = renderer.getVideoClip(this);
            if (clip != null) {
                return (clip.getOutPoint() - clip.getInPoint()) / 1E6;
            }
        }
        return getCompositedTime();
    }

    public double getCompositedTime() {
        return range.duration / getSpeed();
    }

    public NvsAVFileInfo getFileInfo() {
        if (fileInfo == null) {
            fileInfo = ViewUtils.getAVFileInfo(getPreviewUrl(editorDirectory));
        }
        return fileInfo;
    }

    /**
     * Reads the file info and dimension again, after the asset's file has changed.
     */
    public void reSetFileInfo() {
        fileInfo = null;
        dimension = null;
        getFileInfo();
    }

    /**
     * Length of the whole source file in microseconds (0 when unknown; an image has none).
     */
    public long getVideoRawDuration() {
        if (mediaType != MediaType.VIDEO) return 0;
        NvsAVFileInfo info = getFileInfo();
        return info == null ? 0 : info.getDuration();
    }

    /**
     * Pixel size of the source (cached).
     */
    public Size getDimension() {
        if (dimension == null) {
            dimension = calculateDimension();
        }
        return dimension;
    }

    /**
     * Reads the pixel size of the source: the bitmap bounds of an image, the first video stream
     * of a video; 0x0 when the file can't be read.
     */
    public Size calculateDimension() {
        String path = getPreviewUrl(editorDirectory);
        if (mediaType != MediaType.VIDEO) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            return new Size(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
        }
        NvsAVFileInfo info = getFileInfo();
        if (info == null) return new Size(0, 0);
        NvsSize size = info.getVideoStreamDimension(0);
        return size == null ? new Size(0, 0) : new Size(size.width, size.height);
    }

    /**
     * The crop of the source as fractions of it (the whole source when not cropped).
     */
    public Rect getSourceCroppedRect(Size sourceSize) {
        Rect rect = new Rect();
        if (metadata.croppedRect != null) {
            metadata.croppedRect.copyProperty(rect);
        }
        return rect;
    }

    /**
     * The box, in canvas pixels, that the asset covers: its cropped source fitted into the part
     * of the canvas given by defaultSize (fractions of the canvas), scaled by the metadata and
     * centred on the metadata centre. Rotation is not included.
     */
    public Rect displayRect(Size canvasSize, Point defaultSize) {
        Size source = getDimension();
        Rect crop = getSourceCroppedRect(source);
        double sourceW = Math.max(1, source.getWidth() * crop.width);
        double sourceH = Math.max(1, source.getHeight() * crop.height);
        double boxW = canvasSize.getWidth() * (defaultSize == null ? 1 : defaultSize.x);
        double boxH = canvasSize.getHeight() * (defaultSize == null ? 1 : defaultSize.y);
        double fit = Math.min(boxW / sourceW, boxH / sourceH);
        double width = sourceW * fit * metadata.scaleX;
        double height = sourceH * fit * metadata.scaleY;
        double cx = metadata.center.x * canvasSize.getWidth();
        double cy = metadata.center.y * canvasSize.getHeight();
        return new Rect((float) (cx - width / 2), (float) (cy - height / 2), (float) width, (float) height);
    }

    /**
     * The scale handed to the engine's 2D transform for a keyframe. The engine fits the whole
     * source into the video frame and the crop mask keeps croppedSize of it; like displayRect,
     * this fits that crop into the box (boxSize, fractions of the video frame) and applies the
     * keyframe's scale. A 540x960 crop in a full 1080x1920 box gives 2 × keyframeScale.
     */
    public double getScale(Size videoSize, Size croppedSize, Point boxSize, float keyframeScale) {
        if (croppedSize.getWidth() <= 0 || croppedSize.getHeight() <= 0) {
            return keyframeScale;
        }
        double boxW = videoSize.getWidth() * (boxSize == null ? 1 : boxSize.x);
        double boxH = videoSize.getHeight() * (boxSize == null ? 1 : boxSize.y);
        return keyframeScale * Math.min(boxW / croppedSize.getWidth(), boxH / croppedSize.getHeight());
    }

    /**
     * The asset's static placement as a keyframe at the start of its range.
     */
    public Keyframe metadataToKeyframe() {
        Keyframe keyframe = new Keyframe();
        keyframe.time = range.startTime;
        keyframe.center = new Point(metadata.center.x, metadata.center.y);
        keyframe.scale = metadata.scale;
        keyframe.scaleX = metadata.scaleX;
        keyframe.scaleY = metadata.scaleY;
        keyframe.rotation = metadata.rotation;
        keyframe.opacity = videoAdjust == null ? 1f : (float) videoAdjust.getOpacity();
        keyframe.filterIntensity = filter == null || filter.intensity == null ? 0f : filter.intensity;
        if (metadata.maskKeyframe != null) {
            keyframe.maskKeyframe = new LayerMask.Keyframe();
            metadata.maskKeyframe.copyProperty(keyframe.maskKeyframe);
        }
        if (videoAdjust != null) {
            videoAdjust.copyProperty(keyframe.videoAdjust);
        }
        return keyframe;
    }

    /**
     * The keyframe values at a source time in microseconds: linear between the keyframes around
     * it, the nearest one outside them, the metadata when there are none.
     */
    public Keyframe interpolate(long time) {
        if (keyframes.isEmpty()) {
            return metadataToKeyframe();
        }
        Keyframe prev = null;
        Keyframe next = null;
        for (Keyframe keyframe : keyframes) {
            if (keyframe.getTimeL() <= time && (prev == null || keyframe.getTimeL() > prev.getTimeL())) {
                prev = keyframe;
            }
            if (keyframe.getTimeL() >= time && (next == null || keyframe.getTimeL() < next.getTimeL())) {
                next = keyframe;
            }
        }
        Keyframe result = new Keyframe();
        if (prev == null || next == null || prev == next) {
            (prev != null ? prev : next).copyProperty(result);
            result.setTimeL(time);
            return result;
        }
        double f = (double) (time - prev.getTimeL()) / (next.getTimeL() - prev.getTimeL());
        prev.copyProperty(result);
        result.setTimeL(time);
        result.center = new Point(prev.center.x + (next.center.x - prev.center.x) * f, prev.center.y + (next.center.y - prev.center.y) * f);
        result.scale = (float) (prev.scale + (next.scale - prev.scale) * f);
        result.scaleX = (float) (prev.scaleX + (next.scaleX - prev.scaleX) * f);
        result.scaleY = (float) (prev.scaleY + (next.scaleY - prev.scaleY) * f);
        result.rotation = (float) (prev.rotation + (next.rotation - prev.rotation) * f);
        result.opacity = (float) (prev.opacity + (next.opacity - prev.opacity) * f);
        result.filterIntensity = (float) (prev.filterIntensity + (next.filterIntensity - prev.filterIntensity) * f);
        result.maskKeyframe = interpolateMask(prev, next, f);
        return result;
    }

    private LayerMask.Keyframe interpolateMask(Keyframe prev, Keyframe next, double f) {
        LayerMask.Keyframe from = prev.maskKeyframe != null ? prev.maskKeyframe : metadata.maskKeyframe;
        LayerMask.Keyframe to = next.maskKeyframe != null ? next.maskKeyframe : metadata.maskKeyframe;
        if (from == null) return to == null ? null : LayerMask.Keyframe.lerp(to, null, 0);
        return LayerMask.Keyframe.lerp(from, to, f);
    }

    /**
     * The mask geometry at a source time in microseconds (see interpolate); null when neither the
     * keyframes nor the metadata carry a mask.
     */
    public LayerMask.Keyframe interpolateMask(long time) {
        return interpolate(time).maskKeyframe;
    }
}
