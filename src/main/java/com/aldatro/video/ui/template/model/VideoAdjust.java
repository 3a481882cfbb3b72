/*
 * Holds thirteen float adjustments plus opacity and blend for one asset. It reads them from JSON
 * under the same keys toJson writes, and copyProperty copies all fifteen. Callers use plain
 * accessors for each value; only setBlend filters its input.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Colour adjustments, opacity and blend mode of an asset (or of one of its keyframes). The
 * adjustments are 0 when unset; reset() clears them and keeps opacity and blend.
 */
public class VideoAdjust extends JsonModel<VideoAdjust> {
    /**
     * Each adjustment field appears in the JSON constructor, reset, toJson and copyProperty. A new
     * one has to be added to all four, or it is lost on load, reset, save or copy.
     */
    private float brightness;
    private float contrast;
    private float exposure;
    private float saturation;
    private float gamma;
    private float luminance;
    private float vibrance;
    private float particle;
    private float vignetting;
    private float fade;
    private float shappen;
    private float blur;
    private float beauty;
    /**
     * Defaults to 1, not 0 like the adjustments, both here and when opacity is missing from JSON.
     */
    private double opacity = 1;
    private BlendType blend = BlendType.normal;

    public VideoAdjust() {
    }

    /**
     * Each missing key falls back to the value passed beside it: 0 for every adjustment.
     */
    public VideoAdjust(JsonObject json) {
        brightness = ModelUtils.getFloat(json.get("brightness"), 0);
        contrast = ModelUtils.getFloat(json.get("contrast"), 0);
        exposure = ModelUtils.getFloat(json.get("exposure"), 0);
        saturation = ModelUtils.getFloat(json.get("saturation"), 0);
        gamma = ModelUtils.getFloat(json.get("gamma"), 0);
        luminance = ModelUtils.getFloat(json.get("luminance"), 0);
        vibrance = ModelUtils.getFloat(json.get("vibrance"), 0);
        particle = ModelUtils.getFloat(json.get("particle"), 0);
        vignetting = ModelUtils.getFloat(json.get("vignetting"), 0);
        fade = ModelUtils.getFloat(json.get("fade"), 0);
        shappen = ModelUtils.getFloat(json.get("shappen"), 0);
        blur = ModelUtils.getFloat(json.get("blur"), 0);
        beauty = ModelUtils.getFloat(json.get("beauty"), 0);
        opacity = ModelUtils.getDouble(json.get("opacity"), 1);
        // blend is stored in JSON as BlendType's int value; 0 is the fallback given when the key
        // is missing.
        blend = BlendType.from(ModelUtils.getInt(json.get("blend"), 0));
    }

    /**
     * For example, an asset set to opacity 0.5 with a multiply blend keeps both after reset, while
     * its brightness, blur and the rest go back to 0.
     */
    public void reset() {
        brightness = 0;
        contrast = 0;
        exposure = 0;
        saturation = 0;
        gamma = 0;
        luminance = 0;
        vibrance = 0;
        particle = 0;
        vignetting = 0;
        fade = 0;
        shappen = 0;
        blur = 0;
        beauty = 0;
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("brightness", brightness);
        json.addProperty("contrast", contrast);
        json.addProperty("exposure", exposure);
        json.addProperty("saturation", saturation);
        json.addProperty("gamma", gamma);
        json.addProperty("luminance", luminance);
        json.addProperty("vibrance", vibrance);
        json.addProperty("particle", particle);
        json.addProperty("vignetting", vignetting);
        json.addProperty("fade", fade);
        json.addProperty("shappen", shappen);
        json.addProperty("blur", blur);
        json.addProperty("beauty", beauty);
        json.addProperty("opacity", opacity);
        // Writes the enum's value field, the same int the JSON constructor turns back into a
        // BlendType.
        json.addProperty("blend", blend.value);
        return json;
    }

    @Override
    public void copyProperty(VideoAdjust target) {
        // A null target is ignored and nothing is copied.
        if (target == null) return;
        target.brightness = brightness;
        target.contrast = contrast;
        target.exposure = exposure;
        target.saturation = saturation;
        target.gamma = gamma;
        target.luminance = luminance;
        target.vibrance = vibrance;
        target.particle = particle;
        target.vignetting = vignetting;
        target.fade = fade;
        target.shappen = shappen;
        target.blur = blur;
        target.beauty = beauty;
        target.opacity = opacity;
        // The enum constant is shared. Every other field is a primitive, so target ends with its
        // own values.
        target.blend = blend;
    }

    public float getBrightness() { return brightness; }
    public void setBrightness(float brightness) { this.brightness = brightness; }
    public float getContrast() { return contrast; }
    public void setContrast(float contrast) { this.contrast = contrast; }
    public float getExposure() { return exposure; }
    public void setExposure(float exposure) { this.exposure = exposure; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public float getGamma() { return gamma; }
    public void setGamma(float gamma) { this.gamma = gamma; }
    public float getLuminance() { return luminance; }
    public void setLuminance(float luminance) { this.luminance = luminance; }
    public float getVibrance() { return vibrance; }
    public void setVibrance(float vibrance) { this.vibrance = vibrance; }
    public float getParticle() { return particle; }
    public void setParticle(float particle) { this.particle = particle; }
    public float getVignetting() { return vignetting; }
    public void setVignetting(float vignetting) { this.vignetting = vignetting; }
    public float getFade() { return fade; }
    public void setFade(float fade) { this.fade = fade; }
    public float getShappen() { return shappen; }
    public void setShappen(float shappen) { this.shappen = shappen; }
    public float getBlur() { return blur; }
    public void setBlur(float blur) { this.blur = blur; }
    public float getBeauty() { return beauty; }
    public void setBeauty(float beauty) { this.beauty = beauty; }
    public double getOpacity() { return opacity; }
    public void setOpacity(double opacity) { this.opacity = opacity; }
    public BlendType getBlend() { return blend; }
    /**
     * A null blend becomes normal, so a value set here never leaves toJson reading blend.value on
     * null.
     */
    public void setBlend(BlendType blend) { this.blend = blend == null ? BlendType.normal : blend; }
}
