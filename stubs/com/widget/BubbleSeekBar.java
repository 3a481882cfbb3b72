// Stand-in for BubbleSeekBar (com.xw.repo:bubbleseekbar, relocated to com.widget; not on Maven
// Central): a small working seek bar that draws a track, a thumb and the value bubble, follows touch
// and reports to its OnProgressChangedListener.
package com.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class BubbleSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0;
    private float max = 100;
    private float progress = 0;
    private boolean dragging;
    private OnProgressChangedListener listener;
    private CustomSectionTextArray sectionTextArray;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        // This stub passes attrs and defStyleAttr only to View and reads none of its own settings,
        // so min, max and progress set in the layout are ignored; the library reads its attributes
        // from the layout.
        super(context, attrs, defStyleAttr);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setCustomSectionTextArray(CustomSectionTextArray array) {
        this.sectionTextArray = array;
        invalidate();
    }

    public void setMax(float max) {
        this.max = Math.max(min, max);
        progress = Math.min(progress, this.max);
        invalidate();
    }

    public void setMin(float min) {
        this.min = Math.min(min, max);
        progress = Math.max(progress, this.min);
        invalidate();
    }

    public void setProgress(float progress) {
        update(progress, false);
        if (listener != null) {
            listener.onProgressFinished(this, getProgress(), getProgressFloat(), false);
        }
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public float getProgressFloat() {
        return Math.round(progress * 10) / 10f;
    }

    private void update(float value, boolean fromUser) {
        progress = Math.max(min, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), getProgressFloat(), fromUser);
            listener.onProgressUpdated(this, getProgress(), getProgressFloat(), fromUser);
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
                dragging = true;
                update(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                update(value, true);
                dragging = false;
                if (listener != null) {
                    listener.onProgressReleased(this, getProgress(), getProgressFloat());
                    listener.onProgressFinished(this, getProgress(), getProgressFloat(), true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** wrap_content takes a fixed height (40 dp plus padding) instead of all the room the parent offers. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(40 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + 16;
        float right = getWidth() - getPaddingRight() - 16;
        float cy = getHeight() / 2f;
        float x = max > min ? left + (progress - min) / (max - min) * (right - left) : left;
        paint.setStrokeWidth(4);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, cy, right, cy, paint);
        paint.setColor(Color.rgb(255, 64, 129));
        canvas.drawLine(left, cy, x, cy, paint);
        canvas.drawCircle(x, cy, dragging ? 16 : 12, paint);
        paint.setTextSize(22);
        if (sectionTextArray != null) {
            // The section count is fixed at 4 in this stub; the library passes its configured
            // section count to buildSectionText.
            SparseArray<String> texts = sectionTextArray.buildSectionText(4, new SparseArray<>());
            paint.setColor(Color.DKGRAY);
            for (int i = 0; i < texts.size(); i++) {
                float sx = left + texts.keyAt(i) * (right - left) / 4f;
                canvas.drawText(texts.valueAt(i), sx, cy + 36, paint);
            }
        } else if (dragging) {
            // This stub only draws the plain value above the thumb while dragging; the library
            // shows the value in a bubble that floats above the bar.
            canvas.drawText(String.valueOf(getProgressFloat()), x, Math.max(22, cy - 20), paint);
        }
    }

    /** Builds the labels of the sections under the bar, keyed by section index. */
    public interface CustomSectionTextArray {
        SparseArray<String> buildSectionText(int sectionCount, SparseArray<String> array);
    }

    /**
     * onProgressChanged and onProgressUpdated run on every change, onProgressReleased when the
     * finger lifts, onProgressFinished when a change has ended (after release or setProgress).
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void onProgressUpdated(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void onProgressReleased(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /**
     * Empty listener: onProgressCommitted and the three-argument onProgressFinished run on release,
     * onProgressSettled when a change has ended.
     */
    public abstract static class OnProgressChangedListenerAdapter implements OnProgressChangedListener {
        @Override
        public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }

        @Override
        public void onProgressUpdated(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }

        @Override
        public void onProgressReleased(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
            onProgressCommitted(bubbleSeekBar, progress, progressFloat);
            onProgressFinished(bubbleSeekBar, progress, progressFloat);
        }

        @Override
        public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
            onProgressSettled(bubbleSeekBar, progress, progressFloat, fromUser);
        }

        public void onProgressCommitted(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
        }

        public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
        }

        public void onProgressSettled(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }
    }
}
