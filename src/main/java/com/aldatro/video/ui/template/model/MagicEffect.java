package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * A processing applied to an asset's file by the server or the device (e.g. body segmentation),
 * whose result is kept beside the file in the editor directory. An empty type means none.
 */
public class MagicEffect extends JsonModel<MagicEffect> {
    public static final String VIDEO_BODY_SEGMENT = "video_body_segment";
    public static final String FOLDER = "magic";

    public String type = "";
    public boolean requireFace;

    public MagicEffect() {
    }

    public MagicEffect(String type, boolean requireFace) {
        this.type = type == null ? "" : type;
        this.requireFace = requireFace;
    }

    public MagicEffect(JsonObject json) {
        type = ModelUtils.getString(json.get("type"), "");
        requireFace = ModelUtils.getBool(json.get("requireFace"), false);
    }

    /**
     * Where the result for the asset file compositionUri is kept: the magic folder of the editor
     * directory, one sub-folder per type, same file name.
     */
    public String createFileUri(String editorDirectory, String compositionUri) {
        String name = compositionUri == null ? "" : new File(compositionUri).getName();
        return editorDirectory + File.separator + FOLDER + File.separator + type + File.separator + name;
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("requireFace", requireFace);
        return json;
    }

    @Override
    public void copyProperty(MagicEffect target) {
        if (target == null) return;
        target.type = type;
        target.requireFace = requireFace;
    }
}
