/*
 * Reads a puzzle layout from JSON into a ragged array of rows of immutable cell rects plus a
 * play-order int, and writes the same shape back in toJson. getTempRectRealSize counts the cells
 * that have area, and copyProperty hands another Puzzle the same layout in fresh row arrays.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The collage layout of a puzzle video: a grid of cells (tempViewRect, rows of rects given as
 * fractions of the canvas; an empty cell has no area) and the play order of the cells' videos
 * (a MediaAssetsComposition.PlayerMode value: normal 0 or order 1).
 */
public class Puzzle extends JsonModel<Puzzle> {
    /**
     * Never null: it starts as an empty grid and setTempViewRect turns null into one, so the loops
     * in this class skip that check. A row inside it may still be null.
     */
    private PuzzleRect[][] tempViewRect = new PuzzleRect[0][];
    private int playOrder;

    public Puzzle() {
    }

    public Puzzle(JsonObject json) {
        // 0 is the fallback handed to ModelUtils for a missing playOrder.
        playOrder = ModelUtils.getInt(json.get("playOrder"), 0);
        // A missing or non-array tempViewRect keeps the empty grid. A row or cell that is not
        // itself an array makes Gson's getAsJsonArray throw.
        if (json.has("tempViewRect") && json.get("tempViewRect").isJsonArray()) {
            JsonArray rows = json.get("tempViewRect").getAsJsonArray();
            tempViewRect = new PuzzleRect[rows.size()][];
            for (int i = 0; i < rows.size(); i++) {
                JsonArray row = rows.get(i).getAsJsonArray();
                tempViewRect[i] = new PuzzleRect[row.size()];
                for (int j = 0; j < row.size(); j++) {
                    tempViewRect[i][j] = new PuzzleRect(row.get(j).getAsJsonArray());
                }
            }
        }
    }

    /**
     * Returns the live array, so edits to it change this Puzzle and what toJson writes.
     */
    public PuzzleRect[][] getTempViewRect() {
        return tempViewRect;
    }

    public void setTempViewRect(PuzzleRect[][] tempViewRect) {
        this.tempViewRect = tempViewRect == null ? new PuzzleRect[0][] : tempViewRect;
    }

    /**
     * The number of cells that have an area.
     */
    public int getTempRectRealSize() {
        int count = 0;
        for (PuzzleRect[] row : tempViewRect) {
            if (row == null) continue;
            for (PuzzleRect rect : row) {
                // A cell counts when width times height is non-zero. For example, rows
                // [[0,0,0.5,1],[0.5,0,0.5,1]] and [[0,0,0,0]] give 2.
                if (rect != null && rect.width() * rect.height() != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    public void setPlayOrder(int playOrder) {
        this.playOrder = playOrder;
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("playOrder", playOrder);
        JsonArray rows = new JsonArray();
        for (PuzzleRect[] row : tempViewRect) {
            JsonArray cells = new JsonArray();
            if (row != null) {
                for (PuzzleRect rect : row) {
                    // A null cell is written as [0,0,0,0], which reads back as a cell with no
                    // area. A null row is written as an empty row.
                    cells.add(rect == null ? new PuzzleRect(0, 0, 0, 0).toJson() : rect.toJson());
                }
            }
            rows.add(cells);
        }
        json.add("tempViewRect", rows);
        return json;
    }

    @Override
    public void copyProperty(Puzzle target) {
        if (target == null) return;
        target.playOrder = playOrder;
        PuzzleRect[][] copy = new PuzzleRect[tempViewRect.length][];
        for (int i = 0; i < tempViewRect.length; i++) {
            // Each row is cloned so target can swap cells without touching this grid. The rects
            // themselves are shared, and all their fields are final.
            copy[i] = tempViewRect[i] == null ? null : tempViewRect[i].clone();
        }
        target.tempViewRect = copy;
    }

    /**
     * One cell: its left, top, width and height as fractions of the canvas. Immutable.
     */
    public static final class PuzzleRect {
        private final float x;
        private final float y;
        private final float width;
        private final float height;

        public PuzzleRect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Reads [x, y, width, height].
         */
        public PuzzleRect(JsonArray array) {
            // The array needs at least four numeric entries or Gson throws; entries past the
            // fourth are ignored.
            this(array.get(0).getAsFloat(), array.get(1).getAsFloat(),
                    array.get(2).getAsFloat(), array.get(3).getAsFloat());
        }

        public float x() {
            return x;
        }

        public float y() {
            return y;
        }

        public float width() {
            return width;
        }

        public float height() {
            return height;
        }

        public JsonArray toJson() {
            JsonArray array = new JsonArray();
            array.add(x);
            array.add(y);
            array.add(width);
            array.add(height);
            return array;
        }
    }
}
