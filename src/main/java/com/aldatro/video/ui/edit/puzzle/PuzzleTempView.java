/*
 * Draws a layout thumbnail. setRects and setColor store state and invalidate, and onDraw maps each
 * cell's fractions onto the view, inset by the stroke width, drawing a translucent fill and then
 * an outline.
 */
package com.aldatro.video.ui.edit.puzzle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.aldatro.video.ui.template.model.Rect;

/**
 * Thumbnail of a collage layout: each cell (given as fractions of the canvas) drawn as a framed
 * box in the current colour.
 */
public class PuzzleTempView extends View {
    /**
     * Never null, because setRects replaces null with an empty array, which draws nothing.
     */
    private Rect[][] rects = new Rect[0][];
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every cell so that onDraw does not allocate.
     */
    private final RectF cell = new RectF();

    public PuzzleTempView(Context context) {
        this(context, null);
    }

    public PuzzleTempView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * context.getResources().getDisplayMetrics().density);
        fillPaint.setStyle(Paint.Style.FILL);
        setColor(Color.BLACK);
    }

    public void setRects(Rect[][] rects) {
        this.rects = rects == null ? new Rect[0][] : rects;
        invalidate();
    }

    public void setColor(int color) {
        framePaint.setColor(color);
        fillPaint.setColor(color);
        // The alpha is set after setColor because setColor also sets alpha; 60 of 255 leaves the
        // fill about a quarter opaque.
        fillPaint.setAlpha(60);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawing area shrinks by one stroke width on each side so outlines on the outer edges
        // are not clipped.
        float inset = framePaint.getStrokeWidth();
        float w = getWidth() - inset * 2;
        float h = getHeight() - inset * 2;
        for (Rect[] row : rects) {
            if (row == null) {
                continue;
            }
            for (Rect r : row) {
                // Skips missing cells and cells without area, such as unused grid entries.
                if (r == null || r.width * r.height == 0) {
                    continue;
                }
                cell.set(inset + r.x * w, inset + r.y * h, inset + (r.x + r.width) * w, inset + (r.y + r.height) * h);
                // Each cell also shrinks by the stroke width, leaving a gap of two strokes between
                // neighbours; with a 3 px stroke on a 206 px view, a cell at x 0.5 starts at 3 +
                // 100 + 3 = 106 px.
                cell.inset(inset, inset);
                canvas.drawRect(cell, fillPaint);
                canvas.drawRect(cell, framePaint);
            }
        }
    }
}
