/*
 * Holds a text size, default 24, and a content string, default empty, and writes them back under
 * the same two keys the JSON constructor reads.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AudioRecorderInfo extends JsonModel<AudioRecorderInfo> {
    /**
     * textSize : 24
     * content : ""
     */

    private float textSize = 24;
    private String content = "";

    public AudioRecorderInfo() {

    }

    public AudioRecorderInfo(JsonObject jsonObject) {
        // Field initializers run before this body, so the fallback passed here is the already-set
        // 24.
        this.textSize = ModelUtils.getFloat(jsonObject.get("textSize"), textSize);
        this.content = ModelUtils.getString(jsonObject.get("content"), "");
    }

    @Override
    public JsonElement toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("textSize", textSize);
        jsonObject.addProperty("content", content);
        return jsonObject;
    }

    @Override
    public void copyProperty(AudioRecorderInfo source) {
        // The superclass copy runs before the null check, so it also receives a null target; this
        // class's two fields are then copied into the argument.
        super.copyProperty(source);
        if (source == null) return;
        source.textSize = this.textSize;
        source.content = this.content;
    }

    public float getTextSize() {
        return textSize;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
