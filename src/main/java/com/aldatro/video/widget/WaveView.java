/*
 * Keeps the latest 200 amplitude samples in a ring buffer and draws them as vertical bars, with
 * the oldest on the left and the newest against the right edge.
 */
package com.aldatro.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Live recording waveform: each sample added scrolls in from the right as a vertical bar whose
 * height follows its amplitude.
 */
public class WaveView extends View {
    private static final int MAX_SAMPLES = 200;
    private final short[] samples = new short[MAX_SAMPLES];
    private int count;
    private int head;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#FF4A5B"));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Adds one amplitude sample and redraws. */
    public void addSample(short sample) {
        // head is the next slot to write, so once 200 samples are held each new one overwrites the
        // oldest. postInvalidate lets samples arrive from a thread other than the UI thread.
        samples[head] = sample;
        head = (head + 1) % MAX_SAMPLES;
        if (count < MAX_SAMPLES) {
            count++;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0 || getWidth() == 0) {
            return;
        }
        float step = getWidth() / (float) MAX_SAMPLES;
        paint.setStrokeWidth(Math.max(1f, step * 0.6f));
        float mid = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Starts at the oldest sample, head - count, with MAX_SAMPLES added so the modulo
            // never gets a negative number. For example, head 3 and count 200 start at slot 3.
            int index = (head - count + i + MAX_SAMPLES) % MAX_SAMPLES;
            float amp = Math.abs(samples[index]) / (float) Short.MAX_VALUE;
            float half = Math.max(1f, amp * mid);
            float x = getWidth() - (count - i) * step + step / 2;
            canvas.drawLine(x, mid - half, x, mid + half, paint);
        }
    }
}
