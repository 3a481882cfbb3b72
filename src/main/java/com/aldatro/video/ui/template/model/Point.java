/*
 * Holds a float pair that toJson writes as [x, y], which the JsonArray constructor reads back.
 * Equality compares the exact float values.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Objects;

/**
 * A point, mostly in relative canvas units (0..1, centre 0.5, 0.5). Written as a two-item array.
 */
public class Point extends JsonModel<Point> {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point(double x, double y) {
        // Narrowing to float can lose precision, so 0.1 as a double is kept only as the nearest
        // float.
        this((float) x, (float) y);
    }

    /**
     * Reads [x, y]; anything shorter leaves the point at the origin.
     */
    public Point(JsonArray jsonArray) {
        if (jsonArray != null && jsonArray.size() >= 2) {
            // Items after the second are ignored; a non-numeric item throws, because no try
            // surrounds the read.
            x = jsonArray.get(0).getAsFloat();
            y = jsonArray.get(1).getAsFloat();
        }
    }

    @Override
    public JsonElement toJson() {
        JsonArray array = new JsonArray();
        array.add(x);
        array.add(y);
        return array;
    }

    @Override
    public void copyProperty(Point target) {
        if (target == null) {
            return;
        }
        target.x = x;
        target.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Point point = (Point) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f; hashCode boxes to
        // Float, which follows the same rules, so the two stay consistent.
        return Float.compare(point.x, x) == 0 && Float.compare(point.y, y) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    @Override
    public String toString() {
        return "Point{" + x + ", " + y + "}";
    }
}
