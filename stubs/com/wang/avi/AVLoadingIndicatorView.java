// Stand-in for AVLoadingIndicatorView (com.wang.avi, not on Maven Central): a working spinning
// loading indicator with show() and hide().
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        // The colour is always white and the layout's indicator name and colour attributes are not
        // read, unlike the library, which draws the named indicator in the colour given.
        paint.setColor(Color.WHITE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(oval, angle, 270, false, paint);
        if (getVisibility() == VISIBLE) {
            angle = (angle + 12) % 360;
            postInvalidateDelayed(40);
        }
    }
}
