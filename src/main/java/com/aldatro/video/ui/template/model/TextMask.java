/*
 * Holds a text mask's colour string and alpha, and moves them to and from JSON under the keys
 * color and alpha.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A colour laid over a text, with its alpha (0..1).
 */
public class TextMask extends JsonModel<TextMask> {
    private String color = "#000000";
    private float alpha = 1f;

    public TextMask() {
    }

    public TextMask(JsonObject json) {
        // The field's default "#000000" and alpha 1 are the fallbacks, so missing keys leave an
        // opaque black mask.
        color = ModelUtils.getString(json.get("color"), color);
        alpha = ModelUtils.getFloat(json.get("alpha"), 1f);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("color", color);
        json.addProperty("alpha", alpha);
        return json;
    }

    @Override
    public void copyProperty(TextMask target) {
        // A null target is ignored and nothing is copied.
        if (target == null) return;
        target.color = color;
        target.alpha = alpha;
    }
}
