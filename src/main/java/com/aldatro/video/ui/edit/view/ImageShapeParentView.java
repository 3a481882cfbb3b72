/*
 * Holds only ImageShapeItemView children and tracks which one is selected. Each child reports its
 * touch-down through a listener that calls select, which moves the selection and tells the
 * callback. The paint setters edit the selected child's module in place and invalidate it.
 * saveImage draws each child in turn onto one bitmap, turning off its selection frame just while
 * it is drawn.
 */
package com.aldatro.video.ui.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.aldatro.video.model.ImageShapeModule;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Layer over the picture that holds the shapes the user places. Choosing a shape adds it in the
 * middle, selected; the paint setters change the selected shape; tapping outside every shape
 * clears the selection. The shapes can be saved as one picture cropped to the area they cover.
 */
public class ImageShapeParentView extends FrameLayout {
    /**
     * The selected child, or null; the only shape the paint setters change.
     */
    private ImageShapeItemView selected;
    private Callback callback;

    public interface Callback {
        void onShapeSelected(ImageShapeItemView itemView);
    }

    public ImageShapeParentView(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean hasShapes() {
        return getChildCount() > 0;
    }

    /** Adds a new shape with a copy of the module's settings and selects it. */
    public void selectShape(ImageShapeModule module) {
        if (module == null) {
            return;
        }
        // Copies the settings so edits to the new shape never reach the module passed in.
        ImageShapeModule copy = new ImageShapeModule();
        copy.mode = module.mode;
        copy.alpha = module.alpha;
        copy.strokeWidth = module.strokeWidth;
        copy.strokeGapWidth = module.strokeGapWidth;
        copy.strokeColor = module.strokeColor;
        copy.fillColor = module.fillColor;
        ImageShapeItemView item = new ImageShapeItemView(getContext(), copy);
        // New shapes are 120 dp square.
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size);
        addView(item, params);
        // Centred only once this view has a size; before layout the new shape stays at the
        // top-left corner.
        if (getWidth() > 0) {
            item.setX((getWidth() - size) / 2f);
            item.setY((getHeight() - size) / 2f);
        }
        item.setOnTouchedListener(() -> select(item));
        select(item);
    }

    private void select(ImageShapeItemView item) {
        if (selected != null) {
            selected.setShapeSelected(false);
        }
        selected = item;
        if (item != null) {
            item.setShapeSelected(true);
            // Brings the selected shape to the top of the drawing order, above the others, so it
            // also gets touches first where shapes overlap.
            item.bringToFront();
        }
        if (callback != null) {
            callback.onShapeSelected(item);
        }
    }

    public void setGesturePaintColor(String color) {
        if (selected != null) {
            selected.getShapeModule().strokeColor = color;
            selected.invalidate();
        }
    }

    public void setGesturePaintFillColor(String color) {
        if (selected != null) {
            selected.getShapeModule().fillColor = color;
            selected.invalidate();
        }
    }

    /** Opacity from 0 to 1. */
    public void setGesturePaintAlpha(float alpha) {
        if (selected != null) {
            // Stored as a percent: 0.5 becomes 50, which drawShape clamps to 0..100.
            selected.getShapeModule().alpha = alpha * 100;
            selected.invalidate();
        }
    }

    public void setGesturePaintSize(float size) {
        if (selected != null) {
            selected.getShapeModule().strokeWidth = size;
            selected.invalidate();
        }
    }

    public void setGesturePaintLine(float gap) {
        if (selected != null) {
            selected.getShapeModule().strokeGapWidth = gap;
            selected.invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shapes consume their own touches, so a touch-down reaching this view started outside
        // every shape and clears the selection.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && selected != null) {
            select(null);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Writes the shapes, cropped to the area they cover, as a PNG to the given file and returns
     * that area in this view's pixels.
     */
    public RectF saveImage(String path) throws IOException {
        RectF bounds = new RectF();
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is expected to be a shape view; the cast fails on anything else.
            ImageShapeItemView item = (ImageShapeItemView) getChildAt(i);
            bounds.union(item.getX(), item.getY(), item.getX() + item.getWidth(), item.getY() + item.getHeight());
        }
        // Clips to this view so shapes dragged partly off it don't enlarge the picture.
        bounds.intersect(0, 0, getWidth(), getHeight());
        // Rounds the size, with at least 1 px so an empty layer still gives a valid bitmap.
        int width = Math.max(1, Math.round(bounds.width()));
        int height = Math.max(1, Math.round(bounds.height()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Maps the area's top-left corner to the bitmap's origin.
        canvas.translate(-bounds.left, -bounds.top);
        for (int i = 0; i < getChildCount(); i++) {
            ImageShapeItemView item = (ImageShapeItemView) getChildAt(i);
            // Hides the dashed selection frame while drawing so it is not saved, then turns it
            // back on.
            item.setDrawFrame(false);
            canvas.save();
            // draw() paints in the child's own coordinates, so the canvas is moved to the child's
            // position first.
            canvas.translate(item.getX(), item.getY());
            item.draw(canvas);
            canvas.restore();
            item.setDrawFrame(true);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the clipped area as floats, before the size rounding above.
        return bounds;
    }
}
