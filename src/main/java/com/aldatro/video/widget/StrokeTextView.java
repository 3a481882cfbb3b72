/*
 * When the stroke colour is not fully transparent, draws the text twice. The first pass runs the
 * base onDraw with the shared text paint switched to a round-joined stroke in the stroke colour.
 * The second pass draws normally, with the fill style and the original colours restored.
 */
package com.aldatro.video.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that draws an outline of the stroke colour behind its text.
 */
public class StrokeTextView extends AppCompatTextView {
    private int strokeColor = Color.TRANSPARENT;
    private float strokeWidth;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 3 * context.getResources().getDisplayMetrics().density;
    }

    /** Colour as "#rrggbb" or "#aarrggbb"; an empty string removes the outline. */
    public void setStrokeColor(String color) {
        strokeColor = TextUtils.isEmpty(color) ? Color.TRANSPARENT : Color.parseColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Color.alpha(strokeColor) != 0) {
            ColorStateList fill = getTextColors();
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The base draw reads the colour set through setTextColor. The saved ColorStateList is
            // put back afterwards, so state-dependent colours still apply.
            setTextColorQuietly(strokeColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            setTextColorQuietly(fill);
        }
        super.onDraw(canvas);
    }

    private boolean quiet;

    private void setTextColorQuietly(int color) {
        setTextColorQuietly(ColorStateList.valueOf(color));
    }

    private void setTextColorQuietly(ColorStateList colors) {
        quiet = true;
        setTextColor(colors);
        quiet = false;
    }

    /**
     * setTextColor normally invalidates. While quiet is set these calls are dropped, so drawing
     * does not schedule another draw in a loop.
     */
    @Override
    public void invalidate() {
        if (!quiet) {
            super.invalidate();
        }
    }
}
