package com.aldatro.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * RelativeLayout laid over the video preview. Subclasses (drag and adjust layers) draw their own
 * frame in onDraw, so drawing is on; the frame can be shown or hidden.
 */
public class JYVideoRelativeLayout extends RelativeLayout {

    public JYVideoRelativeLayout(Context context) {
        this(context, null);
    }

    public JYVideoRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JYVideoRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /** Sizes the layout to the given content size. */
    public void setViewSize(Size size) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null || size == null) {
            return;
        }
        params.width = size.getWidth();
        params.height = size.getHeight();
        setLayoutParams(params);
    }

    public void setPaddingLeft(int padding) {
        setPadding(padding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public void setPaddingTop(int padding) {
        setPadding(getPaddingLeft(), padding, getPaddingRight(), getPaddingBottom());
    }

    public void setPaddingRight(int padding) {
        setPadding(getPaddingLeft(), getPaddingTop(), padding, getPaddingBottom());
    }

    public void setPaddingBottom(int padding) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), padding);
    }

    /** The frame is what onDraw paints: showing it turns drawing on. */
    public void showBorder() {
        setWillNotDraw(false);
        invalidate();
    }

    public void hideBorder() {
        setWillNotDraw(true);
        invalidate();
    }
}
