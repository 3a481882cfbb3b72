// Stand-in for the CirclePercentView widget library (com.widget, not served): a working ring that
// shows a download or progress percentage.
package com.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CirclePercentView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float percentage;

    public CirclePercentView(Context context) {
        this(context, null);
    }

    public CirclePercentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** Percentage from 0 to 100. */
    public void setPercentage(float percentage) {
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.argb(96, 255, 255, 255));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(255, 64, 129));
        canvas.drawArc(oval, -90, percentage * 3.6f, false, paint);
    }
}
