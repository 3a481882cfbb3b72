package com.aldatro.video.ui.template.model;

import android.util.Size;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A mosaic laid over the video: a layer whose asset is the covered region, with the kind of
 * mosaic (the name of a MosaicType) and its strength (numOfGrid).
 */
public class MosaicLayer extends LayerAssetComposition {

    public enum MosaicType {
        blur, pixellate, crystallize;

        public String getValue() {
            return name();
        }
    }

    public String mosaicType = MosaicType.blur.getValue();
    public float numOfGrid = 20f;

    public MosaicLayer() {
    }

    public MosaicLayer(MediaAsset asset, boolean isSticker) {
        super(asset, isSticker);
    }

    public MosaicLayer(JsonObject json) {
        parse(json, "");
        mosaicType = ModelUtils.getString(json.get("mosaicType"), mosaicType);
        numOfGrid = ModelUtils.getFloat(json.get("numOfGrid"), numOfGrid);
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = (JsonObject) super.toJson();
        json.addProperty("mosaicType", mosaicType);
        json.addProperty("numOfGrid", numOfGrid);
        return json;
    }

    @Override
    public void copyProperty(LayerAssetComposition target) {
        super.copyProperty(target);
        if (target instanceof MosaicLayer) {
            ((MosaicLayer) target).mosaicType = mosaicType;
            ((MosaicLayer) target).numOfGrid = numOfGrid;
        }
    }

    /**
     * The covered box in pixels of canvasSize at a timeline time in microseconds: the layer size
     * scaled by the asset's keyframe values at that time, centred on their centre.
     */
    public Rect displayRect(Size canvasSize, long timelineTime) {
        Keyframe frame = asset == null ? new Keyframe()
                : asset.interpolate(timelineTime - getShowingTimeL() + asset.range.getStartTimeL());
        double width = size.x * canvasSize.getWidth() * frame.scaleX;
        double height = size.y * canvasSize.getHeight() * frame.scaleY;
        double cx = frame.center.x * canvasSize.getWidth();
        double cy = frame.center.y * canvasSize.getHeight();
        return new Rect((float) (cx - width / 2), (float) (cy - height / 2), (float) width, (float) height);
    }
}
