/*
 * Horizontal ruler whose value is changed by dragging: each pixel of finger movement shifts the
 * value by 1/unitWidth, clamped to minScale..maxScale. While the finger moves, onTouchEvent
 * updates currentScale and streams it to the listener. On release or cancel it rounds the value to
 * a whole unit and reports it through onChooseResult. onDraw draws only the marks visible around
 * the centre line, with a long labelled mark every tenth unit and the rounded value above the
 * indicator; all texts come from the formatter.
 */
package com.aldatro.video.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal ruler from minScale to maxScale (speed ruler: 10 .. 190, one unit per step). The
 * value under the centre line is currentScale; dragging moves the ruler, and on release it snaps
 * to a whole unit and reports the result. Labels and the value text come from the formatter.
 */
public class RulerView extends View {
    /**
     * This field is public, so it can be read or written directly; only setFirstScale and the
     * touch handling clamp it.
     */
    public float currentScale = 100;
    private float minScale = 10;
    private float maxScale = 190;
    private float unitWidth;
    private float lastX;
    /**
     * The default formatter keeps every interface default, so labels and the value are the integer
     * part of the scale.
     */
    private DisplayFormatter displayFormatter = new DisplayFormatter() {
    };
    private ChooseResultListener chooseResultListener;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Texts of the ruler: labels of the long marks and the chosen value. */
    public interface DisplayFormatter {
        /**
         * The defaults chain: formatValue calls formatScale, which calls formatLabel. Overriding
         * formatLabel alone therefore changes all three texts.
         */
        default String formatLabel(float scale) {
            return String.valueOf((int) scale);
        }

        default String formatScale(float scale) {
            return formatLabel(scale);
        }

        default String formatValue(float scale) {
            return formatScale(scale);
        }
    }

    public interface ChooseResultListener {
        void onChooseResult(float value);

        default void onTouchStart() {
        }

        default void onStart() {
        }

        default void onScrollStart() {
        }

        default void onScrolling(float value) {
        }

        default void onScroll(float value) {
        }
    }

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        unitWidth = 8 * density;
        linePaint.setColor(Color.parseColor("#99FFFFFF"));
        linePaint.setStrokeWidth(density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        indicatorPaint.setColor(Color.parseColor("#FF4A5B"));
        indicatorPaint.setStrokeWidth(2 * density);
    }

    public void setDisplayHandler(DisplayFormatter formatter) {
        // A null formatter keeps the current one; the view is redrawn either way.
        if (formatter != null) {
            this.displayFormatter = formatter;
        }
        invalidate();
    }

    public void setOnChooseResultListener(ChooseResultListener listener) {
        this.chooseResultListener = listener;
    }

    /** Places the ruler at the given value without telling the listener. */
    public void setFirstScale(float scale) {
        currentScale = clamp(scale);
        invalidate();
    }

    private float clamp(float scale) {
        return Math.max(minScale, Math.min(maxScale, scale));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Keeps a scrolling parent from taking over a drag that started here.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (chooseResultListener != null) {
                    chooseResultListener.onTouchStart();
                    chooseResultListener.onStart();
                    chooseResultListener.onScrollStart();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                lastX = event.getX();
                // Dragging right lowers the value. With unitWidth 8 dp at density 2 (16 px), a 32
                // px move to the right subtracts 2 units.
                currentScale = clamp(currentScale - dx / unitWidth);
                invalidate();
                if (chooseResultListener != null) {
                    chooseResultListener.onScrolling(currentScale);
                    chooseResultListener.onScroll(currentScale);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to the nearest whole unit, so 104.6 becomes 105; onChooseResult fires on
                // cancel as well as on release.
                currentScale = clamp(Math.round(currentScale));
                invalidate();
                if (chooseResultListener != null) {
                    chooseResultListener.onChooseResult(currentScale);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float textHeight = textPaint.getTextSize();
        // Leaves about one and a half text heights above for the value text and below for the mark
        // labels. Long marks span the gap between them, and short marks span half of it.
        float top = textHeight * 1.6f;
        float bottom = getHeight() - textHeight * 1.4f;
        float longMark = (bottom - top);
        float shortMark = longMark / 2;
        // Only units within half the view width of the current value are drawn. For example, a 400
        // px view with 16 px units reaches 12.5 units either side, widened to whole units and cut
        // to the range.
        int first = (int) Math.max(minScale, Math.floor(currentScale - centerX / unitWidth));
        int last = (int) Math.min(maxScale, Math.ceil(currentScale + centerX / unitWidth));
        for (int scale = first; scale <= last; scale++) {
            // Units are unitWidth apart and offset so that currentScale falls on centerX, even
            // while it is fractional during a drag.
            float x = centerX + (scale - currentScale) * unitWidth;
            boolean major = scale % 10 == 0;
            canvas.drawLine(x, bottom - (major ? longMark : shortMark), x, bottom, linePaint);
            if (major) {
                canvas.drawText(displayFormatter.formatScale(scale), x, getHeight() - textHeight * 0.3f, textPaint);
            }
        }
        canvas.drawLine(centerX, top - textHeight * 0.3f, centerX, bottom, indicatorPaint);
        canvas.drawText(displayFormatter.formatValue(Math.round(currentScale)), centerX, textHeight, textPaint);
    }
}
