// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets; currentImage draws the layers' images and texts.
package org.libpag;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

public class PAGLayer {
    public static final int LayerTypeUnknown = 0;
    public static final int LayerTypeNull = 1;
    public static final int LayerTypeSolid = 2;
    public static final int LayerTypeText = 3;
    public static final int LayerTypeShape = 4;
    public static final int LayerTypeImage = 5;
    public static final int LayerTypePreCompose = 6;

    private final int layerType;
    private String layerName = "";
    private Matrix matrix = new Matrix();
    private boolean visible = true;
    private long startTime;
    protected long duration;
    private float frameRate = 30;
    private double progress;
    PAGComposition parent;
    int editableIndex = -1;
    /** Where the file places the layer in its parent; null: the parent's full size. */
    RectF frame;

    PAGLayer(int layerType, long duration) {
        this.layerType = layerType;
        this.duration = duration;
    }

    public int layerType() {
        return layerType;
    }

    public String layerName() {
        return layerName;
    }

    void setLayerName(String name) {
        layerName = name;
    }

    public Matrix matrix() {
        return new Matrix(matrix);
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = new Matrix(matrix);
    }

    public void resetMatrix() {
        matrix = new Matrix();
    }

    public boolean visible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int editableIndex() {
        return editableIndex;
    }

    public PAGComposition parent() {
        return parent;
    }

    public long duration() {
        return duration;
    }

    public float frameRate() {
        return frameRate;
    }

    public long startTime() {
        return startTime;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = Math.max(0, Math.min(1, progress));
    }

    /** Bounds in the parent's coordinates: the layer's place in the file, else the parent's full size. */
    public RectF getBounds() {
        if (frame != null) {
            return new RectF(frame);
        }
        return parent == null ? new RectF() : new RectF(0, 0, parent.width(), parent.height());
    }

    /** Draws what the layer shows at its place on the composition's canvas; other kinds show nothing. */
    void draw(Canvas canvas) {
    }
}
