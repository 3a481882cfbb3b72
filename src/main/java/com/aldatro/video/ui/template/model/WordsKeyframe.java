package com.aldatro.video.ui.template.model;

import com.google.gson.JsonObject;

/**
 * A keyframe of a text: besides position, rotation and opacity it holds the font size as a part
 * of the canvas width. Older drafts stored an absolute fontSize and a negative percent; the
 * composition converts those on load (see TemplateMediaAssetsComposition).
 */
public class WordsKeyframe extends Keyframe {
    private float fontSize;
    private float fontSizeInPercent = -1f;

    public WordsKeyframe() {
    }

    public WordsKeyframe(JsonObject json) {
        super(json);
        fontSize = ModelUtils.getFloat(json.get("fontSize"), 0f);
        fontSizeInPercent = ModelUtils.getFloat(json.get("fontSizeInPercent"), -1f);
    }

    public float getFontSize() {
        return fontSize;
    }

    public float getFontSizeInPercent() {
        return fontSizeInPercent;
    }

    public void setFontSizeInPercent(float fontSizeInPercent) {
        this.fontSizeInPercent = fontSizeInPercent;
    }

    /**
     * Shifts the keyframe by delta seconds.
     */
    public void moveKeyframe(double delta) {
        time += delta;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("fontSize", fontSize);
        json.addProperty("fontSizeInPercent", fontSizeInPercent);
        return json;
    }

    @Override
    public void copyProperty(Keyframe target) {
        super.copyProperty(target);
        if (target instanceof WordsKeyframe) {
            ((WordsKeyframe) target).fontSize = fontSize;
            ((WordsKeyframe) target).fontSizeInPercent = fontSizeInPercent;
        }
    }
}
