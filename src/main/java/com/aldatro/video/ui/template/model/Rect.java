/*
 * Axis-aligned rectangle stored as a top-left corner (x, y) plus width and height. It can be built
 * from a center and a size, hit-tested against points, compared by value, and converted to and
 * from Gson arrays. Output uses the nested form [[x, y], [width, height]], optionally divided by a
 * scale; parsing accepts that form or a flat four-number array.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import log.Logger;

import java.util.Objects;

public class Rect extends JsonModel<Rect> {
    public float x = 0.0f;
    public float y = 0.0f;
    public float width = 1f;
    public float height = 1f;

    public Rect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Centers the rectangle on the point: center (10, 10) with size 4x6 gives x = 8, y = 7, width
     * 4, height 6.
     */
    public Rect(Point center, Size size) {
        this.x = (float) (center.x - size.w / 2f);
        this.y = (float) (center.y - size.h / 2f);
        this.width = (float) size.w;
        this.height = (float) size.h;
    }

    public Rect() {
    }

    public Point center() {
        return new Point(x + width / 2f, y + height / 2f);
    }

    /**
     * Edges count as inside: with x = 0 and width 10, a point at x = 10 passes and one at 10.01
     * does not.
     */
    public boolean contain(Point point) {
        double x = point.x - this.x;
        double y = point.y - this.y;
        return x <= width && y <= height && x >= 0 && y >= 0;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Rect rect = (Rect) o;
        // Float.compare makes NaN equal to NaN and 0.0f different from -0.0f, which matches how
        // hashCode boxes the same four floats.
        return Float.compare(rect.x, x) == 0 && Float.compare(rect.y, y) == 0 && Float.compare(rect.width, width) == 0 && Float.compare(rect.height, height) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, width, height);
    }

    @Override
    public JsonElement toJson() {
        JsonArray jsonArray = new JsonArray();
        JsonArray pointJson = new JsonArray();
        pointJson.add(x);
        pointJson.add(y);
        jsonArray.add(pointJson);

        JsonArray sizeJson = new JsonArray();
        sizeJson.add(width);
        sizeJson.add(height);
        jsonArray.add(sizeJson);

        return jsonArray;
    }

    /**
     * Divides every value by scale before writing the same nested layout as toJson, so scale 2
     * turns [[10, 20], [40, 60]] into [[5, 10], [20, 30]].
     */
    public JsonArray toJsonWithScale(float scale){
        JsonArray jsonArray = new JsonArray();
        JsonArray pointJson = new JsonArray();
        pointJson.add(x / scale);
        pointJson.add(y / scale);
        jsonArray.add(pointJson);

        JsonArray sizeJson = new JsonArray();
        sizeJson.add(width / scale);
        sizeJson.add(height / scale);
        jsonArray.add(sizeJson);

        return jsonArray;
    }

    public String toString() {
        return "Rect{" +
                "x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    /**
     * Copies this rectangle's values into the given one, not the other way round; a null target is
     * ignored.
     */
    @Override
    public void copyProperty(Rect rect) {
        if (rect == null) {
            return;
        }

        rect.x = x;
        rect.y = y;
        rect.height = height;
        rect.width = width;

    }

    /**
     * Accepts [[x, y], [w, h]] or [x, y, w, h]. Any other shape, or an inner pair whose size is
     * not two, leaves those fields at the 0, 0, 1, 1 defaults. An exception is logged as a
     * warning, and fields already set keep their values.
     */
    public Rect(JsonElement json) {
        try {
            JsonArray jsonArray = json.getAsJsonArray();
            if (jsonArray.size() == 2) {

                JsonArray pointJson = jsonArray.get(0).getAsJsonArray();
                if (pointJson.size() == 2) {
                    x = ModelUtils.getFloat(pointJson.get(0), 0f);
                    y = ModelUtils.getFloat(pointJson.get(1), 0f);
                }

                JsonArray sizeJson = jsonArray.get(1).getAsJsonArray();
                if (sizeJson.size() == 2) {
                    width = ModelUtils.getFloat(sizeJson.get(0), 0f);
                    height = ModelUtils.getFloat(sizeJson.get(1), 0f);
                }

            }

            if (jsonArray.size() == 4){
                x = ModelUtils.getFloat(jsonArray.get(0), 0f);
                y = ModelUtils.getFloat(jsonArray.get(1), 0f);
                width = ModelUtils.getFloat(jsonArray.get(2), 0f);
                height = ModelUtils.getFloat(jsonArray.get(3), 0f);
            }
        }catch (Exception e){
            Logger.warn(Rect.class.getName(), e.getMessage());
        }

    }
}
