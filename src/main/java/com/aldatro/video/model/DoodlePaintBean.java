/*
 * Describes one doodle stroke. It holds either a path drawn with a paint, possibly as an eraser,
 * or a list of bitmaps placed at points with scale and angle. The list fields start empty, but the
 * list constructor stores its argument as given, so passing null leaves materialPath null.
 */
package com.aldatro.video.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class DoodlePaintBean {


    public List<MaterialPath> materialPath = new ArrayList<>();
    public Path path;
    public Paint paint;
    public boolean isEraser;
    public boolean leftArrow;
    public boolean rightArrow;
    public List<String> imgPaths = new ArrayList<>();
    public int order;
    public float offset;


    public DoodlePaintBean() {

    }

    public DoodlePaintBean(Path path, Paint paint, boolean isEraser) {
        this.path = path;
        this.paint = paint;
        this.isEraser = isEraser;
    }


    public DoodlePaintBean(List<MaterialPath> instances, Paint paint) {
        this.materialPath = instances;
        this.paint = paint;
    }


    public static class MaterialPath {
        public PointF point;
        public float scale;
        public float angle;
        public Bitmap bitmap;
    }

}
