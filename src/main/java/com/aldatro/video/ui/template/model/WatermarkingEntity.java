/*
 * Holds one watermark's template type, texts, sizes, rotation, alpha, animation settings and
 * timeline range, and reads them from JSON under the same keys toJson writes. Each setter that
 * changes how the watermark looks clears valid, so whatever renders it can tell the bitmap is
 * stale and set valid again after redrawing. copyProperty and updateTextAndSubText clear it on
 * their target for the same reason. getFragmentString returns the one shader for every type.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A watermark over the video: one of the watermark templates (type) with its main text and sub
 * texts, its sizes as fractions of the canvas (font sizes, box width and height), its rotation in
 * degrees, alpha, whether it animates and for how long, and its range on the timeline. valid marks
 * the rendered bitmap as current; it is cleared after every change and never saved.
 */
public class WatermarkingEntity extends JsonModel<WatermarkingEntity> {

    /**
     * Saved by name and read back by parseType, so renaming a constant makes older saved
     * watermarks load as Watermarking01.
     */
    public enum WatermarkingType {
        Watermarking01, Watermarking02, Watermarking03, Watermarking04,
        Watermarking05, Watermarking06, Watermarking07, Watermarking08
    }

    /**
     * Fragment shader of a still watermark: the rendered watermark texture laid over the frame at
     * the given alpha.
     */
    private static final String STATIC_FRAGMENT = ""
            + "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D watermarkTexture;\n"
            + "uniform float alpha;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 mark = texture2D(watermarkTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(mix(base.rgb, mark.rgb, mark.a * alpha), base.a);\n"
            + "}\n";

    private WatermarkingType type = WatermarkingType.Watermarking01;
    private String text = "";
    private List<String> subTexts = new ArrayList<>();
    /**
     * Sizes are fractions of the canvas. For example, a width of 0.3 on a 1000-pixel-wide canvas
     * is 300 pixels.
     */
    private float fontSize = 0.04f;
    private float subFontSize = 0.025f;
    private float width = 0.3f;
    private float height = 0.1f;
    private float watermarkingRotation;
    private float alpha = 1f;
    private boolean animation;
    /**
     * Public, so it can change without clearing valid. It is saved and copied like the private
     * fields.
     */
    public float animationDuration = 1f;
    /**
     * Starts as a TimeRange with start 0 and duration 0.
     */
    private TimeRange range = new TimeRange();
    /**
     * Left out of toJson and of the JSON constructor, so every loaded or copied watermark starts
     * as not valid.
     */
    private transient boolean valid;

    public WatermarkingEntity() {
    }

    /**
     * Every other field keeps its default, as in the no-argument constructor.
     */
    public WatermarkingEntity(WatermarkingType type, boolean animation) {
        this.type = type;
        this.animation = animation;
    }

    public WatermarkingEntity(JsonObject json) {
        // type's default is already set when this runs, so a missing or unknown name gives
        // Watermarking01.
        type = parseType(ModelUtils.getString(json.get("type"), type.name()));
        text = ModelUtils.getString(json.get("text"), "");
        // A missing or non-array subTexts leaves the list empty. Each entry is read as a string
        // with "" as the fallback.
        if (json.has("subTexts") && json.get("subTexts").isJsonArray()) {
            JsonArray array = json.get("subTexts").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                subTexts.add(ModelUtils.getString(array.get(i), ""));
            }
        }
        fontSize = ModelUtils.getFloat(json.get("fontSize"), fontSize);
        subFontSize = ModelUtils.getFloat(json.get("subFontSize"), subFontSize);
        width = ModelUtils.getFloat(json.get("width"), width);
        height = ModelUtils.getFloat(json.get("height"), height);
        watermarkingRotation = ModelUtils.getFloat(json.get("watermarkingRotation"), 0f);
        alpha = ModelUtils.getFloat(json.get("alpha"), 1f);
        animation = ModelUtils.getBool(json.get("animation"), false);
        animationDuration = ModelUtils.getFloat(json.get("animationDuration"), 1f);
        // Without a range object, the default empty range stays.
        if (json.has("range") && json.get("range").isJsonObject()) {
            range = new TimeRange(json.get("range").getAsJsonObject());
        }
    }

    /**
     * Matches the exact, case-sensitive constant name in a linear scan. Anything else, null
     * included, falls to Watermarking01.
     */
    private static WatermarkingType parseType(String name) {
        for (WatermarkingType value : WatermarkingType.values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return WatermarkingType.Watermarking01;
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type.name());
        json.addProperty("text", text);
        JsonArray array = new JsonArray();
        for (String subText : subTexts) {
            array.add(subText);
        }
        json.add("subTexts", array);
        json.addProperty("fontSize", fontSize);
        json.addProperty("subFontSize", subFontSize);
        json.addProperty("width", width);
        json.addProperty("height", height);
        json.addProperty("watermarkingRotation", watermarkingRotation);
        json.addProperty("alpha", alpha);
        json.addProperty("animation", animation);
        json.addProperty("animationDuration", animationDuration);
        json.add("range", range.toJson());
        return json;
    }

    /**
     * Copies every value into target; the sub texts go into a new list and the range into
     * target's own range. valid is not copied.
     */
    @Override
    public void copyProperty(WatermarkingEntity target) {
        super.copyProperty(target);
        if (target == null) return;
        target.type = type;
        target.text = text;
        target.subTexts = new ArrayList<>(subTexts);
        target.fontSize = fontSize;
        target.subFontSize = subFontSize;
        target.width = width;
        target.height = height;
        target.watermarkingRotation = watermarkingRotation;
        target.alpha = alpha;
        target.animation = animation;
        target.animationDuration = animationDuration;
        // Writes into target's existing range object, so anyone holding target.getRange() sees the
        // new start and duration, while the two watermarks keep separate range objects.
        range.copyProperty(target.range);
        // The copy's bitmap has not been rendered for these values, so it is marked stale.
        target.valid = false;
    }

    /**
     * Hands this watermark's text and sub texts to target, so target follows the edits.
     */
    public void updateTextAndSubText(WatermarkingEntity target) {
        if (target == null) return;
        target.text = text;
        // Uses a fresh list, so later edits to either watermark's sub texts don't reach the other.
        // Target's sizes, type and alpha stay as they are.
        target.subTexts = new ArrayList<>(subTexts);
        target.valid = false;
    }

    public String getFragmentString() {
        return STATIC_FRAGMENT;
    }

    public WatermarkingType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        valid = false;
    }

    /**
     * Returns the live list; changing it does not clear valid.
     */
    public List<String> getSubTexts() {
        return subTexts;
    }

    public void setSubTexts(List<String> subTexts) {
        // The given list is kept, not copied, so the caller still shares it; null becomes an empty
        // list.
        this.subTexts = subTexts == null ? new ArrayList<>() : subTexts;
        valid = false;
    }

    public float getFontSizeInPercent() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        valid = false;
    }

    public float getSubFontSizeInPercent() {
        return subFontSize;
    }

    public void setSubFontSize(float subFontSize) {
        this.subFontSize = subFontSize;
        valid = false;
    }

    public float getWidthInPercent() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        valid = false;
    }

    public float getHeightInPercent() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
        valid = false;
    }

    public float getWatermarkingRotation() {
        return watermarkingRotation;
    }

    public void setWatermarkingRotation(float watermarkingRotation) {
        this.watermarkingRotation = watermarkingRotation;
        valid = false;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        valid = false;
    }

    public boolean isAnimation() {
        return animation;
    }

    public TimeRange getRange() {
        return range;
    }

    public void setRange(TimeRange range) {
        // Unlike the other setters, this does not clear valid; null becomes an empty range.
        this.range = range == null ? new TimeRange() : range;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
