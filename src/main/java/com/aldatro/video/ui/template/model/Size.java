/*
 * Width and height pair in doubles, written to JSON as an object with "w" and "h" keys but read
 * back only from a two-element array.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Size extends JsonModel<Size> {
    public double w;
    public double h;

    public Size(double w, double h) {
        this.w = w;
        this.h = h;
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("w", w);
        json.addProperty("h", h);
        return json;
    }

    /**
     * Copies into the given size; a null target is ignored.
     */
    @Override
    public void copyProperty(Size size) {
        if (size == null) {
            return;
        }

        size.w = w;
        size.h = h;
    }

    /**
     * Any array whose size is not two leaves both sides at 0.
     */
    public Size(JsonArray jsonArray) {
        if (jsonArray.size() == 2) {
            w = jsonArray.get(0).getAsDouble();
            h = jsonArray.get(1).getAsDouble();
        }
    }
    
}
