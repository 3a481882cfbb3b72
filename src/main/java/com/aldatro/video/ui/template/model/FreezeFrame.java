/*
 * Holds a freeze-frame switch and a time value as a long, reads them from a JsonObject with false
 * and 0 as fallbacks and writes them back under the same two keys.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class FreezeFrame extends JsonModel<FreezeFrame> {

    /**
     * freezeFrameEnable : false
     * freezeFrameTime : 0L
     */

    private boolean freezeFrameEnable = false;
    /**
     * No unit is fixed here; the value is stored and serialized exactly as given.
     */
    private long freezeFrameTime = 0L;

    public FreezeFrame() {

    }

    public FreezeFrame(JsonObject jsonObject) {
        this.freezeFrameEnable = ModelUtils.getBool(jsonObject.get("freezeFrameEnable"), false);
        this.freezeFrameTime = ModelUtils.getLong(jsonObject.get("freezeFrameTime"), 0L);
    }

    @Override
    public JsonElement toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("freezeFrameEnable", freezeFrameEnable);
        jsonObject.addProperty("freezeFrameTime", freezeFrameTime);
        return jsonObject;
    }

    @Override
    public void copyProperty(FreezeFrame source) {
        // The superclass copy runs first; a null target then stops before this class's two fields
        // are copied into the argument.
        super.copyProperty(source);
        if (source == null) return;
        source.freezeFrameEnable = this.freezeFrameEnable;
        source.freezeFrameTime = this.freezeFrameTime;
    }

    public long getFreezeFrameTime() {
        return freezeFrameTime;
    }

    public boolean isFreezeFrameEnable() {
        return freezeFrameEnable;
    }

    public void setFreezeFrameEnable(boolean freezeFrameEnable) {
        this.freezeFrameEnable = freezeFrameEnable;
    }

    public void setFreezeFrameTime(long freezeFrameTime) {
        this.freezeFrameTime = freezeFrameTime;
    }
}
