/*
 * Draws a collage layout as outlines. buildPath turns a shape's fractional corner points into a
 * closed polygon at a given size. onDraw strokes every shape of the model, inset by the stroke
 * width. The drag and switch views call the same buildPath, so all three place a shape on the same
 * pixels.
 */
package com.aldatro.video.ui.edit.puzzleimg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.ui.template.model.Point;

import java.util.List;

/**
 * Thumbnail of a picture collage layout: the outline of each shape, in the line colour.
 */
public class PuzzleImgLayoutView extends View {
    private PuzzleImgModel model;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PuzzleImgLayoutView(Context context) {
        this(context, null);
    }

    public PuzzleImgLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(1.5f * context.getResources().getDisplayMetrics().density);
        linePaint.setColor(Color.parseColor("#343434"));
    }

    /**
     * A null model makes onDraw draw nothing.
     */
    public void setModel(PuzzleImgModel model) {
        this.model = model;
        invalidate();
    }

    /** Colour as "#rrggbb". */
    public void setLineColor(String color) {
        // A null or empty colour keeps the current one; Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        if (!TextUtils.isEmpty(color)) {
            linePaint.setColor(Color.parseColor(color));
            invalidate();
        }
    }

    /** The outline of a shape (corner points as fractions) scaled to the given size. */
    static Path buildPath(PuzzleImgModel.ShapeMode shape, float width, float height) {
        Path path = new Path();
        // A null shape or shape path gives an empty path, so callers draw nothing and get empty
        // bounds.
        if (shape == null || shape.getPath() == null) {
            return path;
        }
        List<Point> points = shape.getPath().getPoints();
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (i == 0) {
                // Fractions scale by the size; for example, point (0.5, 0.25) on 400 by 200 lands
                // at 200,50.
                path.moveTo(p.x * width, p.y * height);
            } else {
                path.lineTo(p.x * width, p.y * height);
            }
        }
        // Joins the last point back to the first, so the outline is a closed polygon.
        path.close();
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (model == null) {
            return;
        }
        // Shifts the drawing by one stroke width and shrinks it by two, so strokes on the edges
        // are not cut off. A 100 px view with a 3 px stroke draws its shapes over 94 px, starting
        // at x 3.
        float inset = linePaint.getStrokeWidth();
        canvas.save();
        canvas.translate(inset, inset);
        for (PuzzleImgModel.ShapeMode shape : model.getShapeModes()) {
            canvas.drawPath(buildPath(shape, getWidth() - inset * 2, getHeight() - inset * 2), linePaint);
        }
        canvas.restore();
    }
}
