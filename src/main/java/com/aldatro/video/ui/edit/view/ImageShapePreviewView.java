/*
 * Draws a preview of one shape module inside a margin of the view and leaves the drawing itself to
 * ImageShapeItemView.drawShape, passing this view's own stroke and fill paints.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.aldatro.video.model.ImageShapeModule;

/**
 * Sample of a shape in the shape list.
 */
public class ImageShapePreviewView extends View {
    /**
     * Null until setShapeModule is called; while null, onDraw draws nothing.
     */
    private ImageShapeModule shapeModule;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageShapePreviewView(Context context) {
        this(context, null);
    }

    public ImageShapePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setShapeModule(ImageShapeModule shapeModule) {
        this.shapeModule = shapeModule;
        // Asks for a redraw so the new shape shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shapeModule == null) {
            return;
        }
        // The margin is 20% of the shorter side, so a 100 x 60 view gets inset 12 and the shape
        // rect (12, 12, 88, 48).
        float inset = Math.min(getWidth(), getHeight()) * 0.2f;
        RectF rect = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        ImageShapeItemView.drawShape(canvas, shapeModule, rect, strokePaint, fillPaint);
    }
}
