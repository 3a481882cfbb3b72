/*
 * Holds a picture collage layout as plain data: the layout's shapes and three spacing values, and
 * for each shape its outline, its centre, the picture placed in it and how that picture is moved,
 * turned, scaled and flipped. The types only store values through getters and setters and compute
 * nothing, so any meaning of the numbers comes from the code that reads them. A layout holds its
 * ShapeModes, and each ShapeMode holds one Path of points.
 */
package com.aldatro.video.model;

import com.aldatro.video.ui.template.model.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture collage layout (from puzzles.json): one shape per picture, the padding between and
 * around the shapes and their corner radius. Shape coordinates are fractions of the canvas.
 */
public class PuzzleImgModel {
    /**
     * Starts as an empty list and has no setter, so a new layout has zero shapes rather than null.
     * getShapeModes returns this same list, so callers add or remove shapes through it.
     */
    private List<ShapeMode> shapeModes = new ArrayList<>();
    private float innerPadding;
    private float outPadding;
    private float corners;

    public List<ShapeMode> getShapeModes() {
        return shapeModes;
    }

    public float getInnerPadding() {
        return innerPadding;
    }

    public void setInnerPadding(float innerPadding) {
        this.innerPadding = innerPadding;
    }

    public float getOutPadding() {
        return outPadding;
    }

    public void setOutPadding(float outPadding) {
        this.outPadding = outPadding;
    }

    public float getCorners() {
        return corners;
    }

    public void setCorners(float corners) {
        this.corners = corners;
    }

    /**
     * The outline of a shape, as its corner points.
     */
    public static class Path {
        /**
         * Starts empty with no setter; getPoints returns this same list, so the outline is built
         * by adding points to it.
         */
        private List<Point> points = new ArrayList<>();

        public List<Point> getPoints() {
            return points;
        }
    }

    /**
     * One shape of the layout and the picture placed in it, with the picture's transform.
     */
    public static class ShapeMode {
        private Path path;
        private Point center;
        /**
         * Stays null until setFilePath is called, so a shape may have no picture.
         */
        private String filePath;
        private float rotation;
        /**
         * Defaults to 1 so a new shape keeps its picture at its own size; rotation, offsets and
         * flips default to 0 and false, so a new shape leaves its picture untransformed.
         */
        private float scaleX = 1;
        private float offsetX;
        private float offsetY;
        private boolean flipX;
        private boolean flipY;

        public Path getPath() {
            return path;
        }

        public void setPath(Path path) {
            this.path = path;
        }

        public Point getCenter() {
            return center;
        }

        public void setCenter(Point center) {
            this.center = center;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public float getRotation() {
            return rotation;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public float getScaleX() {
            return scaleX;
        }

        public void setScaleX(float scaleX) {
            this.scaleX = scaleX;
        }

        public float getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(float offsetX) {
            this.offsetX = offsetX;
        }

        public float getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(float offsetY) {
            this.offsetY = offsetY;
        }

        public boolean getFlipX() {
            return flipX;
        }

        public void setFlipX(boolean flipX) {
            this.flipX = flipX;
        }

        public boolean getFlipY() {
            return flipY;
        }

        public void setFlipY(boolean flipY) {
            this.flipY = flipY;
        }
    }
}
