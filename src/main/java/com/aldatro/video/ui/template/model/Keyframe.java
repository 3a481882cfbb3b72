/*
 * Keeps one keyframe of an asset as a JSON model. The JSON constructor reads each field and falls
 * back to the same defaults as the field initializers. toJson writes the fields back. copyProperty
 * deep-copies them onto another keyframe.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonObject;

/**
 * The state of an asset at one time of its source range: position (relative centre), scale,
 * rotation (radians, like the asset's metadata), opacity, filter intensity, colour adjustments
 * and mask geometry. time is in seconds; getTimeL() gives microseconds. isFollow marks keyframes
 * made by motion tracking.
 */
public class Keyframe extends JsonModel<Keyframe> {
    /**
     * In seconds; getTimeL and setTimeL convert to and from microseconds.
     */
    public double time;
    public Point center = new Point(0.5, 0.5);
    public float scale = 1f;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float rotation;
    public float opacity = 1f;
    public float filterIntensity;
    public boolean isFollow;
    public LayerMask.Keyframe maskKeyframe;
    public VideoAdjust videoAdjust = new VideoAdjust();

    public Keyframe() {
    }

    public Keyframe(JsonObject json) {
        // A missing or non-numeric field takes its default, so an empty object gives centre (0.5,
        // 0.5), scale 1, opacity 1 and time 0.
        time = ModelUtils.getDouble(json.get("time"), 0);
        if (json.has("center") && json.get("center").isJsonArray()) {
            center = new Point(json.get("center").getAsJsonArray());
        }
        scale = ModelUtils.getFloat(json.get("scale"), 1f);
        scaleX = ModelUtils.getFloat(json.get("scaleX"), 1f);
        scaleY = ModelUtils.getFloat(json.get("scaleY"), 1f);
        rotation = ModelUtils.getFloat(json.get("rotation"), 0f);
        opacity = ModelUtils.getFloat(json.get("opacity"), 1f);
        filterIntensity = ModelUtils.getFloat(json.get("filterIntensity"), 0f);
        isFollow = ModelUtils.getBool(json.get("isFollow"), false);
        // With no maskKeyframe object the field stays null; toJson then omits it, so it reads back
        // as null.
        if (json.has("maskKeyframe") && json.get("maskKeyframe").isJsonObject()) {
            maskKeyframe = new LayerMask.Keyframe(json.get("maskKeyframe").getAsJsonObject());
        }
        if (json.has("videoAdjust") && json.get("videoAdjust").isJsonObject()) {
            videoAdjust = new VideoAdjust(json.get("videoAdjust").getAsJsonObject());
        }
    }

    public long getTimeL() {
        // The value is rounded, not truncated; e.g. 1.2345678 s gives 1234567.8, stored as 1234568
        // µs.
        return Math.round(time * 1E6);
    }

    public void setTimeL(long time) {
        // Floating division; e.g. 1500000 µs becomes 1.5 s.
        this.time = time / 1E6;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("time", time);
        json.add("center", ModelUtils.toJsonArray(center));
        json.addProperty("scale", scale);
        json.addProperty("scaleX", scaleX);
        json.addProperty("scaleY", scaleY);
        json.addProperty("rotation", rotation);
        json.addProperty("opacity", opacity);
        json.addProperty("filterIntensity", filterIntensity);
        json.addProperty("isFollow", isFollow);
        if (maskKeyframe != null) {
            json.add("maskKeyframe", maskKeyframe.toJson());
        }
        if (videoAdjust != null) {
            json.add("videoAdjust", videoAdjust.toJson());
        }
        return json;
    }

    @Override
    public void copyProperty(Keyframe target) {
        if (target == null) return;
        target.time = time;
        // A new Point, so later edits to one keyframe's centre do not change the other's.
        target.center = center == null ? null : new Point(center.x, center.y);
        target.scale = scale;
        target.scaleX = scaleX;
        target.scaleY = scaleY;
        target.rotation = rotation;
        target.opacity = opacity;
        target.filterIntensity = filterIntensity;
        target.isFollow = isFollow;
        if (maskKeyframe == null) {
            target.maskKeyframe = null;
        } else {
            // The target always gets a fresh mask keyframe rather than reusing its own.
            target.maskKeyframe = new LayerMask.Keyframe();
            maskKeyframe.copyProperty(target.maskKeyframe);
        }
        if (videoAdjust == null) {
            target.videoAdjust = null;
        } else {
            // Unlike the mask, an existing VideoAdjust on the target is reused and overwritten in
            // place.
            if (target.videoAdjust == null) {
                target.videoAdjust = new VideoAdjust();
            }
            videoAdjust.copyProperty(target.videoAdjust);
        }
    }
}
