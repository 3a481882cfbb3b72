/*
 * Parses one colored-text style from a JsonObject into public fields: image URI, base color,
 * layered text copies, strokes, per-character colors, fill gradients and an optional shadow. Each
 * key is read only when present, so an absent key keeps the field's initializer, and nothing is
 * written back to JSON. The four list keys must hold JSON arrays, which Gson turns into typed
 * lists. The nested Stroke and TextLayer classes also have their own JsonObject constructors,
 * which read offsets differently.
 */
package com.aldatro.video.ui.template.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ColorText {
    public String imageUri = "";
    public String color = "#ffffff";
    /**
     * Filled by Gson reflection, not by TextLayer(JsonObject): Gson uses the empty constructor and
     * sets fields by matching JSON names, so an element without "alpha" keeps 255.
     */
    public List<TextLayer> multiTextLayer = new ArrayList<>();
    public List<Stroke> strokes = new ArrayList<>();
    public List<String> charColors = new ArrayList<>();
    public List<String> fillGradients = new ArrayList<>();
    /**
     * Stays null unless the JSON has a "shadow" object.
     */
    public VideoTextEntity.ShadowConfig shadowConfig;
    public ColorText(JsonObject jsonObject) {
        if (jsonObject.has("imageUri")) {
            this.imageUri = ModelUtils.getString(jsonObject.get("imageUri"), "");
        }
        if (jsonObject.has("color")) {
            this.color = ModelUtils.getString(jsonObject.get("color"), "#ffffff");
        }

        if (jsonObject.has("multiTextLayer")) {
            // getAsJsonArray throws if the value is not an array. The array is turned into text
            // and parsed back by Gson, e.g. [{"color":"#000000","alpha":128,"offset":[2,2]}]
            // yields one TextLayer with offset [2.0, 2.0].
            String morehsvadj = jsonObject.get("multiTextLayer").getAsJsonArray().toString();
            if (!TextUtils.isEmpty(morehsvadj)) {
                Gson gson = new Gson();
                this.multiTextLayer = gson.fromJson(gson.fromJson(morehsvadj, JsonArray.class).toString(), new TypeToken<List<TextLayer>>() {
                }.getType());
            }
        }
        if (jsonObject.has("strokes")) {
            String morehsvadj = jsonObject.get("strokes").getAsJsonArray().toString();
            if (!TextUtils.isEmpty(morehsvadj)) {
                Gson gson = new Gson();
                // Same path as multiTextLayer; each element's "width" also maps by name and stays
                // 0 when absent.
                this.strokes = gson.fromJson(gson.fromJson(morehsvadj, JsonArray.class).toString(), new TypeToken<List<Stroke>>() {
                }.getType());
            }
        }
        if (jsonObject.has("charColors")) {
            String morehsvadj = jsonObject.get("charColors").getAsJsonArray().toString();
            if (!TextUtils.isEmpty(morehsvadj)) {
                Gson gson = new Gson();
                // Elements are read as strings, e.g. ["#ff0000","#00ff00"]; the parsed list
                // replaces the empty default entirely.
                this.charColors = gson.fromJson(gson.fromJson(morehsvadj, JsonArray.class).toString(), new TypeToken<List<String>>() {
                }.getType());
            }
        }
        if (jsonObject.has("fillGradients")) {
            String morehsvadj = jsonObject.get("fillGradients").getAsJsonArray().toString();
            if (!TextUtils.isEmpty(morehsvadj)) {
                Gson gson = new Gson();
                this.fillGradients = gson.fromJson(gson.fromJson(morehsvadj, JsonArray.class).toString(), new TypeToken<List<String>>() {
                }.getType());
            }
        }
        if (jsonObject.has("shadow")) {
            // getAsJsonObject throws if "shadow" is present but not an object.
            this.shadowConfig = new VideoTextEntity.ShadowConfig(jsonObject.get("shadow").getAsJsonObject());
        }
    }
    /**
     * One outline with color, alpha, width and offset; the empty constructor is the one Gson uses
     * from ColorText.
     */
    public static class Stroke {
        public String color = "";
        public int alpha = 255;
        public float width = 0;
        public List<Double> offset = new ArrayList<>();
        public Stroke(){}
        public Stroke(JsonObject jsonObject) {
            if (jsonObject.has("color")) {
                this.color = ModelUtils.getString(jsonObject.get("color"), "");
            }
            if (jsonObject.has("alpha")) {
                this.alpha = ModelUtils.getInt(jsonObject.get("alpha"), 255);
            }
            if (jsonObject.has("width")) {
                this.width = ModelUtils.getFloat(jsonObject.get("width"), 0);
            }
            if (jsonObject.has("offset")) {
                // This constructor needs "offset" as a string holding array text, e.g. "[1.5,-2]"
                // becoming [1.5, -2.0], whereas the Gson path in ColorText takes a real array.
                String morehsvadj = jsonObject.get("offset").getAsString();
                if (!TextUtils.isEmpty(morehsvadj)) {
                    Gson gson = new Gson();
                    this.offset = gson.fromJson(gson.fromJson(morehsvadj, JsonArray.class).toString(), new TypeToken<List<Double>>() {
                    }.getType());
                }
            }
        }
    }
    public static class TextLayer {
        public String color = "";
        public int alpha = 255;
        public List<Double> offset = new ArrayList<>();
        public TextLayer(){}
        public TextLayer(JsonObject jsonObject) {
            if (jsonObject.has("color")) {
                this.color = ModelUtils.getString(jsonObject.get("color"), "");
            }
            if (jsonObject.has("alpha")) {
                this.alpha = ModelUtils.getInt(jsonObject.get("alpha"), 255);
            }
            if (jsonObject.has("offset")) {
                // As in Stroke, offset is read with getAsString and parsed from its text, e.g.
                // "[0,3]" gives [0.0, 3.0].
                String morehsvadj = jsonObject.get("offset").getAsString();
                if (!TextUtils.isEmpty(morehsvadj)) {
                    Gson gson = new Gson();
                    this.offset = gson.fromJson(gson.fromJson(morehsvadj, JsonArray.class).toString(), new TypeToken<List<Double>>() {
                    }.getType());
                }
            }
        }
    }
}
