/*
 * Models one timed effect on a video timeline, which may carry a remote effect, a filter with
 * keyframes, a face mask or a magnifier, and converts it to and from a JsonObject. The JSON
 * constructor and toJson mirror each other: the range travels as start and end keys, and the type
 * travels as an integer matched against EffectsType codes. copyProperty fills an existing instance
 * in place, reusing the destination's nested objects where it can. The nested FaceMask,
 * EffectsType and Magnifier types supply the per-kind data and their own JSON handling.
 */
package com.aldatro.video.ui.template.model;

import app.model.BaseCopyableModel;
import model.JsonModel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldatro.video.model.EffectConfigBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import files.FileNameUtils;
import util2.StringUtils;
import log.Logger;
import app.file.FileUtil;

public class VideoEffects extends BaseCopyableModel<VideoEffects> {
    private static final String TAG = "VideoEffect";

    /**
     * Set to a random UUID string by the no-argument constructor; the JSON constructor takes it
     * from the id key or leaves it empty.
     */
    public String id;
    public EffectsType type = EffectsType.none;//特效类型
    public TimeRange range = new TimeRange();
    public RemoteEffects remoteEffect = new RemoteEffects();//云特效
    public VideoFilter filter;
    public FaceMask faceMask;
    public String applyTarget; //特效应用对象种类
    public Magnifier magnifier;//放大镜
    public MediaAssetsComposition.RelatedAssetMetadata relatedAssetMetadata;//关联信息
    /**
     * Boxed: toJson writes isCycle only when it is non-null, and the JSON constructor replaces the
     * FALSE default only when the key exists.
     */
    public Boolean isCycle = Boolean.FALSE;
    /**
     * Kept in time order only after sort is called; toJson writes the keyframes in list order.
     */
    public List<Keyframe> keyframes = new ArrayList<>();//关键帧（只有滤镜的时候有效，滤镜参数调节）

    public VideoEffects() {
        id = "" + UUID.randomUUID();
    }

    public VideoEffects(JsonObject jsonObject) {
        this.id = ModelUtils.getString(jsonObject.get("id"), "");
        // The stored integer is turned back into its string code and looked up; a missing key
        // gives 0, which matches no code, so the effect becomes none.
        this.type = EffectsType.from(ModelUtils.getInt(jsonObject.get("type"), 0) + "");
        range = new TimeRange();
        // Negative start times are clamped to 0, and end is turned into a duration, so start 2.5
        // and end 4.0 give a range starting at 2.5 lasting 1.5.
        range.setStartTime(Math.max(ModelUtils.getDouble(jsonObject.get("start"), 0.0), 0.0));
        double endTime = ModelUtils.getDouble(jsonObject.get("end"), 0.0);
        range.setDuration(endTime - range.getStartTime());
        if (jsonObject.get("remoteEffect") != null) {
            this.remoteEffect = new RemoteEffects(jsonObject.get("remoteEffect").getAsJsonObject());
        }
        if (jsonObject.has("filter")) {
            this.filter = new VideoFilter(jsonObject.get("filter").getAsJsonObject());
        }
        if (jsonObject.has("faceMask")) {
            this.faceMask = new FaceMask(jsonObject.get("faceMask").getAsJsonObject());
        }
        this.applyTarget = ModelUtils.getString(jsonObject.get("applyTarget"), "");
        if (jsonObject.has("magnifier")) {
            this.magnifier = new Magnifier(jsonObject.get("magnifier").getAsJsonObject());
        }
        if (jsonObject.has("relatedAssetMetadata")) {
            this.relatedAssetMetadata = new MediaAssetsComposition.RelatedAssetMetadata(jsonObject.getAsJsonObject("relatedAssetMetadata"));
        }
        if (jsonObject.has("isCycle")) {
            this.isCycle = ModelUtils.getBool(jsonObject.get("isCycle"), false);
        }
        // Keyframes are added one by one inside the try, so if an element is not an object, the
        // keyframes before it are kept and the rest are dropped with the error logged.
        try {
            if (jsonObject.has("keyframes")){
                JsonArray array = jsonObject.get("keyframes").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonElement element = array.get(i);
                    this.keyframes.add(new Keyframe(element.getAsJsonObject()));
                }
            }
        }catch (Exception e){
            Logger.logException(TAG, e);
        }

    }

    /**
     * A blank or missing target counts as the timeline, so data without applyTarget still applies
     * to the whole timeline.
     */
    public boolean applyToTimeline() {
        return StringUtils.isEmpty(this.applyTarget) || StringUtils.isEqual(this.applyTarget, "timeline");
    }

    public String getId() {
        return id;
    }

    public List<Keyframe> getKeyframes() {
        return this.keyframes;
    }

    /**
     * Picks a display name by priority: a non-empty remote effect name, then the filter name even
     * if it is empty, then a fixed label chosen by the face mask's mosaic flag, and otherwise an
     * empty string.
     */
    public String getName() {
        if (this.remoteEffect != null && StringUtils.isNotEmpty(this.remoteEffect.name)) {
            return this.remoteEffect.name;
        }
        if (this.filter != null) {
            return this.filter.name;
        }
        if (this.faceMask != null) {
            if (FaceMask.isMosaicMask(this.faceMask)){
                return "挡脸(马赛克)";
            }
            return "挡脸(图案)";
        }
        return "";
    }

    public TimeRange getRange() {
        return range;
    }

    public RemoteEffects getRemoteEffect() {
        return remoteEffect;
    }

    public double getShowingTime() {
        return range.startTime;
    }

    /**
     * Scales the start time by one million and truncates toward zero; a start of 1.25 gives
     * 1250000.
     */
    public long getShowingTimeL() {
        return (long) (range.startTime * 1E06);
    }

    public EffectsType getType() {
        return type;
    }

    /**
     * Only the two magnifier types count as local; every other type, including none, returns
     * false.
     */
    public boolean isLocalEffect() {
        return type == EffectsType.magnifier || type == EffectsType.dashMagnifier;
    }

    /**
     * Reads config.json from the given folder with Gson; returns null when the file is absent or
     * when reading or parsing throws, so callers must handle null.
     */
    public EffectConfigBean loadConfig(String fullFile) {
        String configFile = FileNameUtils.concat(fullFile, "config.json");
        File file = new File(configFile);
        if (file.exists()) {
            try {
                String configJson = FileUtil.readTextFile(configFile);
                return new Gson().fromJson(configJson, EffectConfigBean.class);
            } catch (Exception e) {
                Logger.logError("VideoEffects", e.getMessage());
            }
        }
        return null;
    }

    public void onMoveOffset(double min) {

    }

    public void setShowingTime(double time) {
        range.startTime = time;
    }

    /**
     * Orders keyframes in place by ascending getTimeL; Collections.sort is stable, so keyframes
     * with equal times keep their relative order. An exception during sorting is logged rather
     * than propagated.
     */
    public void sort() {
        try {
            Collections.sort(keyframes, (t0, t1) -> {
                if (t0.getTimeL() > t1.getTimeL()) {
                    return 1;
                } else if (t0.getTimeL() < t1.getTimeL()) {
                    return -1;
                }
                return 0;
            });
        }catch (Exception e){
            Logger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Only the filter type reports keyframe support; every other type returns false.
     */
    public boolean supportKeyFrame() {
        return this.type == EffectsType.filter;
    }

    @Override
    public JsonElement toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("type", type.intValue());
        object.addProperty("start", range.startTime);
        // End is written as start plus duration, the inverse of the JSON constructor, so a round
        // trip restores the same range.
        object.addProperty("end", range.startTime + range.duration);
        if (remoteEffect != null) {
            object.add("remoteEffect", remoteEffect.toJson());
        }
        if (filter != null) {
            object.add("filter", filter.toJson());
        }
        if (faceMask != null) {
            object.add("faceMask", faceMask.toJson());
        }
        // applyTarget is omitted when empty; reading it back yields an empty string again, which
        // applyToTimeline treats as the timeline.
        if (StringUtils.isNotEmpty(applyTarget)) {
            object.addProperty("applyTarget", applyTarget);
        }
        if (magnifier != null) {
            object.add("magnifier", magnifier.toJson());
        }
        if (relatedAssetMetadata != null) {
            object.add("relatedAssetMetadata", relatedAssetMetadata.toJson());
        }
        if (isCycle != null) {
            object.addProperty("isCycle", isCycle);
        }
        // The keyframes array is always written, even when the list is empty.
        JsonArray array = new JsonArray();
        for (Keyframe keyframe : keyframes) {
            array.add(keyframe.toJson());
        }
        object.add("keyframes", array);
        return object;
    }

    /**
     * Copies into an existing destination instead of creating one. Range and remoteEffect are
     * copied into the destination's own objects, filter and magnifier reuse the destination's
     * instances or create them, and face mask and related metadata are replaced by fresh copies. A
     * null filter, magnifier, faceMask or metadata on the source leaves the destination's value as
     * it was instead of clearing it.
     */
    @Override
    public void copyProperty(VideoEffects destination) {
        super.copyProperty(destination);
        if (destination == null) {
            return;
        }
        destination.id = id;
        destination.type = type;
        range.copyProperty(destination.range);
        destination.applyTarget = applyTarget;
        destination.isCycle = isCycle;
        remoteEffect.copyProperty(destination.remoteEffect);
        if (filter != null) {
            if (destination.filter == null) {
                destination.filter = new VideoFilter();
            }
            filter.copyProperty(destination.filter);
        }
        if (magnifier != null) {
            if (destination.magnifier == null) {
                destination.magnifier = new Magnifier();
            }
            magnifier.copyProperty(destination.magnifier);
        }
        if (faceMask != null) {
            destination.faceMask = faceMask.copy();
        }
        if (relatedAssetMetadata != null) {
            MediaAssetsComposition.RelatedAssetMetadata metadata = new MediaAssetsComposition.RelatedAssetMetadata();
            relatedAssetMetadata.copyProperty(metadata);
            destination.relatedAssetMetadata = metadata;
        }
        try {
            // Keyframes are rebuilt rather than reused: the list is cleared, filled with blank
            // Keyframe instances, and each is then filled from the source at the same index, so
            // the destination ends with as many keyframes as the source. A null destination list
            // is left alone.
            if (destination.keyframes != null){
                destination.keyframes.clear();
                for (int i = 0; i < keyframes.size(); i++) {
                    destination.keyframes.add(new Keyframe());
                }
                for (int i = 0; i < keyframes.size(); i++) {
                    this.keyframes.get(i).copyProperty(destination.keyframes.get(i));
                }
            }
        }catch (Exception e){
            Logger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Either an image pattern given by imageUri or a mosaic, chosen by the mosaic flag; the
     * private two-argument constructor lets copy carry both fields over.
     */
    public static class FaceMask extends JsonModel<FaceMask> {
        private boolean mosaic = false;

        public String imageUri = "";

        public FaceMask(String imageUri) {
            this.imageUri = imageUri;
        }

        public FaceMask(boolean mosaic) {
            this.mosaic = mosaic;
        }

        private FaceMask(String imageUri, boolean mosaic) {
            this.imageUri = imageUri;
            this.mosaic = mosaic;
        }

        public FaceMask(JsonObject jsonObject) {
            imageUri = ModelUtils.getString(jsonObject.get("imageUri"), "");
            mosaic = ModelUtils.getBool(jsonObject.get("mosaic"), false);
        }

        public FaceMask copy() {
            return new FaceMask(imageUri, mosaic);
        }

        public boolean isMosaic() {
            return mosaic;
        }

        @Override
        public JsonElement toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("imageUri", imageUri);
            object.addProperty("mosaic", mosaic);
            return object;
        }

        /**
         * Static accessor used by getName; it reads the same flag as isMosaic.
         */
        static boolean isMosaicMask(FaceMask f){
            return f.mosaic;
        }

        @Override
        public void copyProperty(FaceMask destination) {
            super.copyProperty(destination);
            if (destination == null) {
                return;
            }
            destination.imageUri = imageUri;
            destination.mosaic = mosaic;
        }
    }

    /**
     * Each constant carries a string code; the codes have gaps, so conversion goes through from
     * and intValue rather than ordinal.
     */
    public enum EffectsType {
        none("1"),//无特效
        g2("2"),
        g3("3"),
        g4("4"),
        g6("6"),
        g9("9"),//九宫格

        inaugurated("10"),//开幕
        closing("11"),//闭幕
        blur("12"),//模糊
        spirit("13"),//精灵
        burr("14"),//毛边
        zoom("15"),//变焦
        hallucination("16"),//幻觉
        flashWhite("17"),//闪白
        shake("18"),
        blurAlways("19"),//一直模糊
        blackWhite("20"),//黑白
        malfunction("21"),//故障
        aberration("22"),//色差
        ripple("23"),//水波
        heartDance("24"),//爱心
        blackColor("25"),//黑色
        remoteEffect("100"),//远程特效
        filter("110"),//滤镜
        magnifier("160"),//放大镜
        dashMagnifier("170"),//虚线放大镜
        faceMask("200"); // 挡脸

        public final String value;

        EffectsType(String v) {
            this.value = v;
        }

        /**
         * Linear search over all constants; any code that matches none of them, such as "0", maps
         * to none.
         */
        static EffectsType from(String v) {
            for (EffectsType type : values()) {
                if (type.value.equals(v)) {
                    return type;
                }
            }
            return EffectsType.none;
        }

        /**
         * The code is parsed to an int for JSON; a code that fails to parse is logged and falls
         * back to 1, the code of none.
         */
        public int intValue() {
            try {
                return Integer.parseInt(value);
            }catch (Exception e)
            {
                Logger.logException("VideoEffects", e);
                return 1;
            }
        }
    }

    public static class Magnifier extends JsonModel<Magnifier> {
        public Point point = new Point(0.5, 0.5); // 中心点
        public float size = 0.5F;//大小
        public String color = "#ffffff";//弧线颜色
        public float intensity = 0.5F;//放大倍数
        public float blur = 0.0F;//模糊
        public float dashLineWidth = 10.0F;
        public float dashGapWidth = 10.0F;

        public Magnifier(Point point, float size, String color, float intensity, float blur, float dashLineWidth, float dashGapWidth) {
            this.point = point;
            this.size = size;
            this.color = color;
            this.intensity = intensity;
            this.blur = blur;
            this.dashLineWidth = dashLineWidth;
            this.dashGapWidth = dashGapWidth;
        }

        public Magnifier(){

        }

        public Magnifier(JsonObject json) {
            // point is read as a two-element array, first element x and second y, matching what
            // toJson writes through ModelUtils.toJsonArray; the other keys fall back to defaults
            // when missing.
            JsonArray point = json.get("point").getAsJsonArray();
            this.point = new Point(point.get(0).getAsFloat(), point.get(1).getAsFloat());
            this.size = ModelUtils.getFloat(json.get("size"), 0.5F);
            this.color = ModelUtils.getString(json.get("color"), "#ffffff");
            this.intensity = ModelUtils.getFloat(json.get("intensity"), 0.5F);
            this.blur = ModelUtils.getFloat(json.get("blur"), 0.0F);
            this.dashLineWidth = ModelUtils.getFloat(json.get("dashLineWidth"), 10.0F);
            this.dashGapWidth = ModelUtils.getFloat(json.get("dashGapWidth"), 5.0F);
        }

        /**
         * Two magnifiers are equal when every field matches, with point and color compared by
         * Objects.equals and the floats by ==.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            Magnifier that = (Magnifier) obj;
            return !(!Objects.equals(this.point, that.point) ||
                    this.size != that.size ||
                    !Objects.equals(this.color, that.color) ||
                    this.intensity != that.intensity ||
                    this.blur != that.blur ||
                    this.dashLineWidth != that.dashLineWidth ||
                    this.dashGapWidth != that.dashGapWidth);
        }

        @Override
        public JsonElement toJson() {
            JsonObject object = new JsonObject();
            object.add("point", ModelUtils.toJsonArray(point));
            object.addProperty("size", size);
            object.addProperty("color", color);
            object.addProperty("intensity", intensity);
            object.addProperty("blur", blur);
            object.addProperty("dashLineWidth", dashLineWidth);
            object.addProperty("dashGapWidth", dashGapWidth);
            return object;
        }

        /**
         * All fields are copied by assignment, so the destination shares the same Point instance
         * as the source.
         */
        @Override
        public void copyProperty(Magnifier destination) {
            if (destination == null) {
                destination = new Magnifier();
            }
            super.copyProperty(destination);
            destination.point = point;
            destination.size = size;
            destination.color = color;
            destination.intensity = intensity;
            destination.blur = blur;
            destination.dashLineWidth = dashLineWidth;
            destination.dashGapWidth = dashGapWidth;
        }
    }
}
