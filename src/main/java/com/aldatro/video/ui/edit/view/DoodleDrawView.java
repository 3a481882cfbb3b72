/*
 * Keeps every gesture as a Stroke object and, on each change, clears one offscreen bitmap and
 * replays all strokes into it in order; onDraw only copies that bitmap to the screen. Touch-down
 * creates a stroke from the current settings, adds it to the stroke list and empties the redo
 * list. Moves and the lift extend that same stroke. Undo and redo move strokes between the two
 * lists and repaint. Each repaint also refreshes every stroke's covered area, which saveToFile
 * joins to crop the saved picture.
 */
package com.aldatro.video.ui.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.aldatro.video.model.DoodlePaintBean;
import com.aldatro.video.ui.edit.data.DoodleUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Doodle layer over the preview. In paint mode (0) a finger draws with the paint of the chosen
 * bean (colour, width and alpha set here; arrow heads where the bean has them); with path mode 1
 * the bean's material pictures are stamped along the finger path. Eraser mode (1) wipes what was
 * drawn. Every stroke can be undone and redone; the result can be saved cropped to what was drawn.
 */
public class DoodleDrawView extends View {
    /**
     * Value of mode that makes new strokes erase; any other value paints.
     */
    private static final int MODE_ERASER = 1;
    /**
     * Value of pathMode that stamps material bitmaps along the path, used only when at least one
     * bitmap decoded.
     */
    private static final int PATH_MODE_MATERIAL = 1;

    /**
     * One gesture, with its paint and options fixed when it starts, so later setter calls leave
     * strokes already drawn unchanged.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint;
        final boolean eraser;
        final boolean leftArrow;
        final boolean rightArrow;
        /**
         * Snapshot of the decoded materials taken at touch-down; null means the path is stroked
         * with the paint.
         */
        final List<Bitmap> stamps;
        /**
         * Distance along the path between stamp centres.
         */
        final float spacing;
        /**
         * Rewritten by drawStroke or drawStamps on every repaint: the area covered, including
         * arrow heads or stamp size, for cropping in saveToFile.
         */
        final RectF bounds = new RectF();
        /**
         * first is the touch-down point and last the latest point; prev stays null until the first
         * move, so a plain tap gets no arrow heads.
         */
        PointF first;
        PointF prev;
        PointF last;

        Stroke(Paint paint, boolean eraser, boolean leftArrow, boolean rightArrow, List<Bitmap> stamps, float spacing) {
            this.paint = paint;
            this.eraser = eraser;
            this.leftArrow = leftArrow;
            this.rightArrow = rightArrow;
            this.stamps = stamps;
            this.spacing = spacing;
        }
    }

    public interface OnDrawCallback {
        void onDrawStart(PointF touchPoint);

        void onDrawMove(PointF touchPoint);

        void onDrawEnd();

        void onDrawing(Boolean drawing);

        void onUndoRedoChanged(boolean canUndo, boolean canRedo);
    }

    /**
     * Strokes replayed in this order on each repaint.
     */
    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Redo stack; its top is the most recently undone stroke.
     */
    private final List<Stroke> undone = new ArrayList<>();
    private DoodlePaintBean paintBean;
    private final List<Bitmap> materialBitmaps = new ArrayList<>();
    private int mode;
    private int pathMode;
    private int paintColor = Color.WHITE;
    private int paintAlpha = 255;
    private float strokeWidth = 5;
    private int eraserAlpha = 255;
    private float eraserSize = 20;
    private Stroke current;
    private OnDrawCallback onDrawCallback;
    private Bitmap layer;
    private Canvas layerCanvas;

    public DoodleDrawView(Context context, DoodlePaintBean paintBean) {
        super(context);
        setPaintBean(paintBean);
    }

    public void setOnDrawCallback(OnDrawCallback callback) {
        this.onDrawCallback = callback;
    }

    public void setPaintBean(DoodlePaintBean bean) {
        this.paintBean = bean;
        // Decodes every material file now; files that fail to decode are skipped, so the list can
        // be shorter than imgPaths or empty.
        materialBitmaps.clear();
        if (bean != null && bean.imgPaths != null) {
            for (String path : bean.imgPaths) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    materialBitmaps.add(bitmap);
                }
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPathMode(int pathMode) {
        this.pathMode = pathMode;
    }

    /** Colour as "#rrggbb" or "#aarrggbb". */
    public void setGesturePaintColor(String color) {
        try {
            paintColor = Color.parseColor(color);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            // keeps the previous colour
        }
    }

    /** Alpha in percent (0..100). */
    public void setGesturePaintAlpha(int alpha) {
        // Percent to 0..255 with integer maths, then clamped: 50 gives 50 * 255 / 100 = 127, 150
        // gives 382 and is clamped to 255.
        paintAlpha = Math.max(0, Math.min(255, alpha * 255 / 100));
    }

    public void setGesturePaintStrokeWidth(int width) {
        // Widths below 1 become 1.
        strokeWidth = Math.max(1, width);
    }

    public void setEraserPaintAlpha(int alpha) {
        eraserAlpha = Math.max(0, Math.min(255, alpha * 255 / 100));
    }

    public void setEraserPaintSize(int size) {
        eraserSize = Math.max(1, size);
    }

    /**
     * Only painting strokes count, so a drawing made only of eraser strokes reports false.
     */
    public boolean hasContent() {
        for (Stroke stroke : strokes) {
            if (!stroke.eraser) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the newest stroke onto the redo stack; listeners hear the undo state even when there
     * was nothing to undo.
     */
    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            redraw();
        }
        notifyUndoRedo();
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            redraw();
        }
        notifyUndoRedo();
    }

    /**
     * Drops all strokes, history and materials and frees the layer; the next repaint builds a new
     * layer.
     */
    public void release() {
        strokes.clear();
        undone.clear();
        materialBitmaps.clear();
        if (layer != null) {
            layer.recycle();
            layer = null;
            layerCanvas = null;
        }
    }

    private void notifyUndoRedo() {
        if (onDrawCallback != null) {
            onDrawCallback.onUndoRedoChanged(!strokes.isEmpty(), !undone.isEmpty());
        }
    }

    /**
     * Builds the paint for a stroke from the settings as they are at touch-down.
     */
    private Stroke newStroke() {
        boolean eraser = mode == MODE_ERASER;
        Paint paint;
        if (eraser) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(eraserSize);
            paint.setAlpha(eraserAlpha);
            // DST_OUT removes the layer's existing pixels where the eraser passes, scaled by
            // eraserAlpha, so only strokes earlier in the list are wiped.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            return new Stroke(paint, true, false, false, null, 0);
        }
        // The bean's paint is copied so the colour, alpha and width set below never change the
        // bean itself.
        paint = paintBean != null && paintBean.paint != null ? new Paint(paintBean.paint)
                : DoodleUtils.createNormalPaint("#ffffff", strokeWidth, null);
        paint.setColor(paintColor);
        // Set after setColor so the percent alpha replaces the alpha carried in the colour.
        paint.setAlpha(paintAlpha);
        paint.setStrokeWidth(strokeWidth);
        // Falls back to a stroked path when no material bitmap decoded.
        boolean material = pathMode == PATH_MODE_MATERIAL && !materialBitmaps.isEmpty();
        // Width 5 and offset 0 give spacing 20; the floor of 4 keeps the stamp loop moving forward
        // even when the offset is large and negative.
        float spacing = strokeWidth * 4 + (paintBean != null ? paintBean.offset : 0);
        return new Stroke(paint, false,
                paintBean != null && paintBean.leftArrow,
                paintBean != null && paintBean.rightArrow,
                material ? new ArrayList<>(materialBitmaps) : null, Math.max(4, spacing));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = newStroke();
                current.path.moveTo(point.x, point.y);
                current.first = point;
                current.last = point;
                strokes.add(current);
                // A new stroke ends the redo history.
                undone.clear();
                if (onDrawCallback != null) {
                    onDrawCallback.onDrawStart(point);
                    onDrawCallback.onDrawing(true);
                }
                redraw();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // Curves through the previous touch point to the midpoint of it and the new
                    // one, which smooths the line: last (0,0) and point (10,20) end the segment at
                    // (5,10).
                    current.path.quadTo(current.last.x, current.last.y,
                            (point.x + current.last.x) / 2, (point.y + current.last.y) / 2);
                    current.prev = current.last;
                    current.last = point;
                    redraw();
                    if (onDrawCallback != null) {
                        onDrawCallback.onDrawMove(point);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    // Reaches the lift point, which the midpoint curves stopped short of.
                    current.path.lineTo(point.x, point.y);
                    current.last = point;
                    current = null;
                    redraw();
                }
                if (onDrawCallback != null) {
                    onDrawCallback.onDrawing(false);
                    onDrawCallback.onDrawEnd();
                }
                // Undo state is reported once the gesture ends, not at touch-down.
                notifyUndoRedo();
                return true;
            default:
                return true;
        }
    }

    private void ensureLayer() {
        // Before layout the view has no size, so no layer exists and repaints only invalidate.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // A size change makes a new blank layer; the following replay redraws every stroke into
        // it.
        if (layer == null || layer.getWidth() != getWidth() || layer.getHeight() != getHeight()) {
            layer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layer);
        }
    }

    private void redraw() {
        ensureLayer();
        if (layerCanvas != null) {
            // Clears to transparent so strokes removed by undo vanish before the remaining ones
            // are replayed.
            layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (Stroke stroke : strokes) {
                drawStroke(layerCanvas, stroke);
            }
        }
        invalidate();
    }

    private void drawStroke(Canvas canvas, Stroke stroke) {
        if (stroke.stamps != null) {
            drawStamps(canvas, stroke);
            return;
        }
        canvas.drawPath(stroke.path, stroke.paint);
        // Arrow heads are three times the stroke width; the same margin is added to the bounds
        // below.
        float head = stroke.paint.getStrokeWidth() * 3;
        // End arrow points along the last step, from prev to last.
        if (stroke.rightArrow && stroke.prev != null) {
            Path arrow = DoodleUtils.createRightArrow(new Path(), stroke.prev.x, stroke.prev.y, stroke.last.x, stroke.last.y, head);
            canvas.drawPath(arrow, stroke.paint);
        }
        if (stroke.leftArrow && stroke.prev != null) {
            // Start arrow uses the point 10 px along the path, or the path's end if it is shorter,
            // as its tail and points back at the first point.
            PointF second = secondPoint(stroke);
            Path arrow = DoodleUtils.createRightArrow(new Path(), second.x, second.y, stroke.first.x, stroke.first.y, head);
            canvas.drawPath(arrow, stroke.paint);
        }
        stroke.path.computeBounds(stroke.bounds, true);
        // Grows the path's bounds by the head size on every side so arrow heads and stroke
        // thickness fall inside the crop.
        stroke.bounds.inset(-head, -head);
    }

    private static PointF secondPoint(Stroke stroke) {
        PathMeasure measure = new PathMeasure(stroke.path, false);
        float[] pos = new float[2];
        measure.getPosTan(Math.min(measure.getLength(), 10f), pos, null);
        return new PointF(pos[0], pos[1]);
    }

    private void drawStamps(Canvas canvas, Stroke stroke) {
        PathMeasure measure = new PathMeasure(stroke.path, false);
        float length = measure.getLength();
        float[] pos = new float[2];
        Matrix matrix = new Matrix();
        // Each stamp's longer side is scaled to six times the stroke width.
        float size = stroke.paint.getStrokeWidth() * 6;
        stroke.bounds.setEmpty();
        int index = 0;
        // Stamps sit at d = 0, spacing, 2 * spacing and so on up to the length, cycling through
        // the materials in order: length 50 and spacing 20 stamp at 0, 20 and 40.
        for (float d = 0; d <= length; d += stroke.spacing) {
            measure.getPosTan(d, pos, null);
            Bitmap bitmap = stroke.stamps.get(index++ % stroke.stamps.size());
            float scale = size / Math.max(bitmap.getWidth(), bitmap.getHeight());
            matrix.setScale(scale, scale);
            // Centres the scaled bitmap on the point on the path.
            matrix.postTranslate(pos[0] - bitmap.getWidth() * scale / 2, pos[1] - bitmap.getHeight() * scale / 2);
            canvas.drawBitmap(bitmap, matrix, stroke.paint);
            // Bounds grow by a square of the stamp size around each centre.
            stroke.bounds.union(pos[0] - size / 2, pos[1] - size / 2, pos[0] + size / 2, pos[1] + size / 2);
        }
    }

    /** The drawing alone, on a transparent bitmap of the view's size. */
    public Bitmap getBitMap() {
        // Repaints first so the layer and every stroke's bounds match the current strokes; before
        // layout a 1x1 blank bitmap is returned.
        redraw();
        if (layer == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        // Returns a separate immutable copy, so later repaints of the layer don't change it.
        return layer.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Writes the drawing, cropped to the area drawn on, as a PNG to the given file, and returns
     * that area in view pixels.
     */
    public RectF saveToFile(String filename) throws IOException {
        Bitmap full = getBitMap();
        RectF bounds = new RectF();
        for (Stroke stroke : strokes) {
            // Eraser strokes don't widen the crop.
            if (!stroke.eraser) {
                bounds.union(stroke.bounds);
            }
        }
        // Clips the area to the bitmap so strokes running off the view don't push the crop outside
        // it.
        bounds.intersect(0, 0, full.getWidth(), full.getHeight());
        // Left and top are cut down and right and bottom rounded up, so partly covered pixels are
        // kept: 10.6 to 40.2 gives left 10 and width 31.
        int left = (int) bounds.left;
        int top = (int) bounds.top;
        int width = Math.max(1, (int) Math.ceil(bounds.right) - left);
        int height = Math.max(1, (int) Math.ceil(bounds.bottom) - top);
        // Keeps the crop inside the bitmap after the rounding up.
        width = Math.min(width, full.getWidth() - left);
        height = Math.min(height, full.getHeight() - top);
        Bitmap cropped = Bitmap.createBitmap(full, left, top, width, height);
        try (FileOutputStream out = new FileOutputStream(filename)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new RectF(left, top, left + width, top + height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds the layer at the new size and replays the strokes.
        redraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layer != null) {
            canvas.drawBitmap(layer, 0, 0, null);
        }
    }
}
