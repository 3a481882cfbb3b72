/*
 * Holds an ImageShapeType value defaulting to 0; its toJson returns null instead of an element.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonElement;

public class ShapeEntity extends JsonModel<ShapeEntity> {
    @ImageShapeType
    public int imageShapeType = 0;

    @Override
    public JsonElement toJson() {
        return null;
    }
}
