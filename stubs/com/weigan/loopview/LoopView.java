// Stand-in for LoopView (com.weigan.loopview, not on Maven Central): a working wheel picker that
// shows its items, scrolls by drag and reports the item that settles in the centre.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import wheel.WheelScrollListener;
import wheel.WheelSelectListener;

public class LoopView extends View {
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 2;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<>();
    private int selected;
    private int centerTextColor = Color.BLACK;
    private int outerTextColor = Color.GRAY;
    private float downY;
    private int downSelected;
    private WheelSelectListener listener;
    private WheelScrollListener scrollListener;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        selected = Math.min(selected, Math.max(0, this.items.size() - 1));
        invalidate();
    }

    public void setInitPosition(int position) {
        if (position >= 0 && position < items.size()) {
            selected = position;
        }
        invalidate();
    }

    public int getSelectedItem() {
        return selected;
    }

    public void setListener(WheelSelectListener listener) {
        this.listener = listener;
    }

    public void setOnItemScrollListener(WheelScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setOuterTextColor(int color) {
        outerTextColor = color;
        invalidate();
    }

    private int itemHeight() {
        return Math.max(1, getHeight() / 5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        int itemHeight = itemHeight();
        int dy = (int) (downY - event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downSelected = selected;
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, itemHeight, 0);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The selection stops at the first and last item, while the library's wheel loops
                // past the ends by default. There is also no fling: the wheel settles where the
                // finger lifts.
                selected = Math.max(0, Math.min(items.size() - 1, downSelected + Math.round(dy / (float) itemHeight)));
                if (scrollListener != null) {
                    scrollListener.onScrolling(this, SCROLL_STATE_DRAGGING, dy, selected * itemHeight);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selected = Math.max(0, Math.min(items.size() - 1, downSelected + Math.round(dy / (float) itemHeight)));
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(this, SCROLL_STATE_DRAGGING, SCROLL_STATE_IDLE, itemHeight, selected * itemHeight);
                }
                if (listener != null) {
                    listener.onSelected(selected);
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        paint.setTextSize(itemHeight * 0.5f);
        for (int offset = -2; offset <= 2; offset++) {
            int index = selected + offset;
            if (index < 0 || index >= items.size()) {
                continue;
            }
            paint.setColor(offset == 0 ? centerTextColor : outerTextColor);
            float y = getHeight() / 2f + offset * itemHeight + itemHeight * 0.18f;
            canvas.drawText(items.get(index), getWidth() / 2f, y, paint);
        }
    }
}
