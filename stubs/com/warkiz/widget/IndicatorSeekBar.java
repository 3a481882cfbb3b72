// Stand-in for IndicatorSeekBar (com.github.warkiz.widget), not on Maven Central: a small working
// seek bar that draws a track and thumb, follows touch and reports to its OnSeekChangeListener
// each change of progress (as the real one, a setProgress that leaves the value unchanged reports nothing,
// and setMin/setMax clamp the progress without reporting); it starts at the layout's isb_min, isb_max
// and isb_progress.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0;
    private float max = 100;
    private float progress = 0;
    private int decimalScale = 1;
    private String indicatorTextFormat;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only isb_min, isb_max and isb_progress are read, unlike the library, which also reads
        // its colour, tick and indicator attributes. The track and thumb colours in onDraw are
        // therefore fixed.
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, com.douchuangzuo.ttcreate.R.styleable.IndicatorSeekBar);
        min = a.getFloat(com.douchuangzuo.ttcreate.R.styleable.IndicatorSeekBar_isb_min, 0);
        max = Math.max(min, a.getFloat(com.douchuangzuo.ttcreate.R.styleable.IndicatorSeekBar_isb_max, 100));
        progress = Math.max(min, Math.min(max, a.getFloat(com.douchuangzuo.ttcreate.R.styleable.IndicatorSeekBar_isb_progress, 0)));
        a.recycle();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public synchronized void setMax(float max) {
        this.max = Math.max(min, max);
        progress = Math.min(progress, this.max);
        invalidate();
    }

    public synchronized void setMin(float min) {
        this.min = Math.min(min, max);
        progress = Math.max(progress, this.min);
        invalidate();
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public void setDecimalScale(int scale) {
        this.decimalScale = scale;
    }

    public void setIndicatorTextFormat(String format) {
        this.indicatorTextFormat = format;
    }

    public synchronized void setProgress(float progress) {
        setProgressInternal(progress, false);
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public synchronized float getProgressFloat() {
        return java.math.BigDecimal.valueOf(progress).setScale(decimalScale, java.math.RoundingMode.HALF_UP).floatValue();
    }

    private void setProgressInternal(float value, boolean fromUser) {
        float last = progress;
        progress = Math.max(min, Math.min(max, value));
        if (listener != null && progress != last) {
            SeekParams params = new SeekParams(this);
            params.progress = getProgress();
            params.progressFloat = getProgressFloat();
            params.fromUser = fromUser;
            listener.onSeeking(params);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float fraction = width <= 0 ? 0 : (event.getX() - getPaddingLeft()) / width;
        float value = min + Math.max(0, Math.min(1, fraction)) * (max - min);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                setProgressInternal(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressInternal(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setProgressInternal(value, true);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(40 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float cy = getHeight() / 2f;
        float x = max > min ? left + (progress - min) / (max - min) * (right - left) : left;
        paint.setStrokeWidth(4);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, cy, right, cy, paint);
        paint.setColor(Color.rgb(255, 64, 129));
        canvas.drawLine(left, cy, x, cy, paint);
        canvas.drawCircle(x, cy, Math.min(getHeight() / 3f, 16), paint);
        if (indicatorTextFormat != null) {
            paint.setTextSize(24);
            String text = indicatorTextFormat.replace("${PROGRESS}", String.valueOf(getProgressFloat()))
                    .replace("${TICK_TEXT}", String.valueOf(getProgress()));
            canvas.drawText(text, x, Math.max(24, cy - 20), paint);
        }
    }
}
