/*
 * Draws a fixed-size hue ring: a stroked circle shaded with a sweep gradient running from red
 * through magenta, blue, cyan, green and yellow back to red. The size, gradient and paint are all
 * set up once in the constructor, and onDraw only translates the canvas and draws.
 */
package com.aldatro.video.widget.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import display.DensityUtils;

/**
 * 色环图
 */
public class ColorPickerRingView extends View {

    private Paint ringPaint;
    private float ringRadius;

    private int viewHeight;
    private int viewWidth;

    private final int[] gradientColors;

    public ColorPickerRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewHeight = DensityUtils.dpToPx(context, 30.0f);
        viewWidth = DensityUtils.dpToPx(context, 30.0f);
        setMinimumHeight(viewHeight);
        setMinimumWidth(viewWidth);
        // 渐变色数组，起止色效果相同，没有亮度变化
        gradientColors = new int[] {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        /**
         * 颜色弧度渐变器参数：x圆心，y圆心，颜色数组，沿途颜色位置，根据坐标设置
         */
        SweepGradient sweepGradient = new SweepGradient(0, 0, gradientColors, null);
        // 画色环的笔刷
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(sweepGradient);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(20);
        // Takes half the stroke off the radius so the 20px stroke stays inside the view; for
        // example, a width of 90px gives 45 - 10 = 35.
        ringRadius = viewWidth / 2 - ringPaint.getStrokeWidth() * 0.5f;
     }

    @Override
    protected void onDraw(Canvas canvas) {
        // 坐标系移动到画布中央
        canvas.translate(viewWidth / 2, viewHeight / 2);
        // 绘制色环
        canvas.drawOval(new RectF(-ringRadius, -ringRadius, ringRadius,
                ringRadius), ringPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(viewWidth, viewHeight);
    }


}
