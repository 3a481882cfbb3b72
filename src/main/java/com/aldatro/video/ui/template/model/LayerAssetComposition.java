package com.aldatro.video.ui.template.model;

import app.model.BaseCopyableModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * An asset laid over the main track (picture in picture, sticker, text image): the asset, the
 * time it appears on the timeline (showingTime, seconds), its box size as fractions of the canvas,
 * its rotation, the sticker it came from and what it is aligned to.
 */
public class LayerAssetComposition extends BaseCopyableModel<LayerAssetComposition> {
    public MediaAsset asset;
    public boolean isSticker;
    public boolean buildForMain;
    public int index;
    public double showingTime;
    public Point size = new Point(1, 1);
    public float rotation;
    public Sticker sticker;
    public MediaAssetsComposition.RelatedAssetMetadata relatedAssetMetadata = new MediaAssetsComposition.RelatedAssetMetadata();

    public LayerAssetComposition() {
    }

    public LayerAssetComposition(MediaAsset asset, boolean isSticker) {
        this.asset = asset;
        this.isSticker = isSticker;
    }

    public LayerAssetComposition(JsonObject json, String editorDirectory) {
        parse(json, editorDirectory);
    }

    protected void parse(JsonObject json, String editorDirectory) {
        if (json.has("asset") && json.get("asset").isJsonObject()) {
            asset = new MediaAsset(json.get("asset").getAsJsonObject(), editorDirectory);
        }
        isSticker = ModelUtils.getBool(json.get("isSticker"), false);
        buildForMain = ModelUtils.getBool(json.get("buildForMain"), false);
        index = ModelUtils.getInt(json.get("index"), 0);
        showingTime = ModelUtils.getDouble(json.get("showingTime"), 0);
        if (json.has("size") && json.get("size").isJsonArray()) {
            size = new Point(json.get("size").getAsJsonArray());
        }
        rotation = ModelUtils.getFloat(json.get("rotation"), 0f);
        if (json.has("sticker") && json.get("sticker").isJsonObject()) {
            sticker = new Sticker(json.get("sticker").getAsJsonObject());
        }
        if (json.has("relatedAssetMetadata") && json.get("relatedAssetMetadata").isJsonObject()) {
            relatedAssetMetadata = new MediaAssetsComposition.RelatedAssetMetadata(json.get("relatedAssetMetadata").getAsJsonObject());
        }
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        if (asset != null) {
            json.add("asset", asset.toJson());
        }
        json.addProperty("isSticker", isSticker);
        json.addProperty("buildForMain", buildForMain);
        json.addProperty("index", index);
        json.addProperty("showingTime", showingTime);
        json.add("size", ModelUtils.toJsonArray(size));
        json.addProperty("rotation", rotation);
        if (sticker != null) {
            json.add("sticker", sticker.toJson());
        }
        if (relatedAssetMetadata != null) {
            json.add("relatedAssetMetadata", relatedAssetMetadata.toJson());
        }
        return json;
    }

    @Override
    public void copyProperty(LayerAssetComposition target) {
        super.copyProperty(target);
        if (target == null) return;
        if (asset == null) {
            target.asset = null;
        } else {
            if (target.asset == null) target.asset = new MediaAsset();
            asset.copyProperty(target.asset);
        }
        target.isSticker = isSticker;
        target.buildForMain = buildForMain;
        target.index = index;
        target.showingTime = showingTime;
        target.size = size == null ? null : new Point(size.x, size.y);
        target.rotation = rotation;
        if (sticker == null) {
            target.sticker = null;
        } else {
            if (target.sticker == null) target.sticker = new Sticker();
            sticker.copyProperty(target.sticker);
        }
        if (relatedAssetMetadata == null) {
            target.relatedAssetMetadata = null;
        } else {
            if (target.relatedAssetMetadata == null) target.relatedAssetMetadata = new MediaAssetsComposition.RelatedAssetMetadata();
            relatedAssetMetadata.copyProperty(target.relatedAssetMetadata);
        }
    }

    /**
     * A duplicate, read back from this layer's JSON, whose asset has an id of its own.
     */
    public LayerAssetComposition copy(String editorDirectory) {
        LayerAssetComposition copy = new LayerAssetComposition((JsonObject) toJson(), editorDirectory);
        if (copy.asset != null) {
            copy.asset.setId(UUID.randomUUID().toString());
        }
        return copy;
    }

    public MediaAsset getAsset() {
        return asset;
    }

    public Point getSize() {
        return size;
    }

    public double getShowingTime() {
        return showingTime;
    }

    /**
     * Called before the layer moves by offset seconds on the timeline. The asset's keyframes are
     * kept in source time, so they move with it and nothing needs shifting.
     */
    public void onMoveOffset(double offset) {
    }

    public long getShowingTimeL() {
        return Math.round(showingTime * 1E6);
    }

    /**
     * Where the layer shows on the timeline: from showingTime for the asset's length at its speed.
     */
    public TimeRange getRange() {
        if (asset == null) {
            return new TimeRange(showingTime, 0);
        }
        return new TimeRange(showingTime, asset.getCompositedTime());
    }

    /**
     * Moves the layer to start at range's start and stretches its asset to last range's duration
     * on the timeline.
     */
    public void setRange(TimeRange range) {
        showingTime = range.startTime;
        if (asset != null) {
            asset.range.duration = range.duration * asset.getSpeed();
        }
    }
}
