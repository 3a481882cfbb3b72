/*
 * Holds an asset's mask settings as a JSON model. The JSON constructor reads the fields with
 * defaults, toJson writes the type by enum name, and copyProperty copies the settings across. The
 * nested Keyframe holds the mask geometry at one time with the same read, write and copy pattern.
 * Its lerp blends two keyframes to give the geometry between them.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The mask laid over an asset: its shape type, whether it is inverted and, for a shape picked
 * from the list, its name. The mask's geometry sits in keyframes (LayerMask.Keyframe) kept on the
 * asset's metadata and on its timeline keyframes.
 */
public class LayerMask extends JsonModel<LayerMask> {

    public enum LayerMaskType {
        NONE, LINER, MIRROR, CIRCLE, RECT, LOVE, SHAPE;

        /**
         * Matches the exact constant name, case-sensitive; an unknown or null name gives NONE.
         */
        public static LayerMaskType from(String name) {
            for (LayerMaskType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    public LayerMaskType type = LayerMaskType.NONE;
    public boolean isReverse;
    public String shapeName = "";

    public LayerMask() {
    }

    public LayerMask(JsonObject json) {
        // A missing type reads as "NONE", so from returns NONE.
        type = LayerMaskType.from(ModelUtils.getString(json.get("type"), LayerMaskType.NONE.name()));
        isReverse = ModelUtils.getBool(json.get("isReverse"), false);
        shapeName = ModelUtils.getString(json.get("shapeName"), "");
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        // Written by enum name, the form from expects when reading back.
        json.addProperty("type", type.name());
        json.addProperty("isReverse", isReverse);
        json.addProperty("shapeName", shapeName);
        return json;
    }

    @Override
    public void copyProperty(LayerMask target) {
        if (target == null) return;
        target.type = type;
        target.isReverse = isReverse;
        target.shapeName = shapeName;
    }

    /**
     * Geometry of a mask at one time: the offset of its centre from the asset's centre, its size
     * as fractions of the canvas, a uniform scale (line and mirror masks), rotation in degrees,
     * feather and corner rounding (0..1).
     */
    public static class Keyframe extends JsonModel<Keyframe> {
        /**
         * Defaults: centred on the asset, half the canvas in each direction, unscaled, unrotated,
         * with no feather or rounding.
         */
        public Point centerOffset = new Point(0.0, 0.0);
        public Size size = new Size(0.5, 0.5);
        public float scale = 1f;
        public float rotation;
        public float feather;
        public float roundCorner;

        public Keyframe() {
        }

        public Keyframe(JsonObject json) {
            if (json.has("centerOffset") && json.get("centerOffset").isJsonArray()) {
                centerOffset = new Point(json.get("centerOffset").getAsJsonArray());
            }
            if (json.has("size") && json.get("size").isJsonArray()) {
                size = new Size(json.get("size").getAsJsonArray());
            }
            scale = ModelUtils.getFloat(json.get("scale"), 1f);
            rotation = ModelUtils.getFloat(json.get("rotation"), 0f);
            feather = ModelUtils.getFloat(json.get("feather"), 0f);
            roundCorner = ModelUtils.getFloat(json.get("roundCorner"), 0f);
        }

        /**
         * The values between from (fraction 0) and to (fraction 1).
         */
        public static Keyframe lerp(Keyframe from, Keyframe to, double fraction) {
            // Starts from a copy of from, so with a null to the result equals from.
            Keyframe k = new Keyframe();
            from.copyProperty(k);
            if (to == null) {
                return k;
            }
            // Each value is linear in fraction, e.g. rotation 0 to 90 at fraction 0.25 gives 22.5.
            // The fraction is not clamped, so values outside 0..1 extrapolate.
            k.centerOffset = new Point(from.centerOffset.x + (to.centerOffset.x - from.centerOffset.x) * fraction,
                    from.centerOffset.y + (to.centerOffset.y - from.centerOffset.y) * fraction);
            k.size = new Size(from.size.w + (to.size.w - from.size.w) * fraction,
                    from.size.h + (to.size.h - from.size.h) * fraction);
            k.scale = (float) (from.scale + (to.scale - from.scale) * fraction);
            k.rotation = (float) (from.rotation + (to.rotation - from.rotation) * fraction);
            k.feather = (float) (from.feather + (to.feather - from.feather) * fraction);
            k.roundCorner = (float) (from.roundCorner + (to.roundCorner - from.roundCorner) * fraction);
            return k;
        }

        @Override
        public JsonElement toJson() {
            JsonObject json = new JsonObject();
            json.add("centerOffset", ModelUtils.toJsonArray(centerOffset));
            json.add("size", ModelUtils.toJsonArray(size));
            json.addProperty("scale", scale);
            json.addProperty("rotation", rotation);
            json.addProperty("feather", feather);
            json.addProperty("roundCorner", roundCorner);
            return json;
        }

        @Override
        public void copyProperty(Keyframe target) {
            if (target == null) return;
            // New Point and Size objects, so the two keyframes share no geometry objects.
            target.centerOffset = centerOffset == null ? null : new Point(centerOffset.x, centerOffset.y);
            target.size = size == null ? null : new Size(size.w, size.h);
            target.scale = scale;
            target.rotation = rotation;
            target.feather = feather;
            target.roundCorner = roundCorner;
        }
    }
}
