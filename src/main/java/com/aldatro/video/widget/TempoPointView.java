package com.aldatro.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A round tempo (beat) marker on the music track. It keeps the time it marks and the x position
 * it was placed at.
 */
public class TempoPointView extends View {
    private final double time;
    private final int centerX;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TempoPointView(Context context, double time, int centerX) {
        super(context);
        this.time = time;
        this.centerX = centerX;
        paint.setColor(Color.parseColor("#FFC300"));
        paint.setStyle(Paint.Style.FILL);
    }

    public double getTime() {
        return time;
    }

    public int getCenterX() {
        return centerX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
}
