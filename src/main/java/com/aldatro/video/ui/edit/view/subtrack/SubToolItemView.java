package com.aldatro.video.ui.edit.view.subtrack;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One item on a secondary timeline track (effect, music, sticker, text): an empty space as wide
 * as the item's start, then the item's own view as wide as its duration. Subclasses compute the
 * span in bindModel() into spanStart (start) and spanEnd (end), in microseconds, and build the centre view.
 *
 * @param <T> the model the item shows
 */
public abstract class SubToolItemView<T> extends LinearLayout {
    /** The model shown. */
    protected T model;
    /** Start and end of the item on the timeline, set by bindModel(). */
    protected long spanStart;
    protected long spanEnd;
    /** The span last laid out, read by the track to hide items outside the visible window. */
    public long startTime;
    public long endTime;
    private final View leftSpace;
    private View centerView;

    public SubToolItemView(Context context, T item) {
        super(context);
        this.model = item;
        setOrientation(HORIZONTAL);
        leftSpace = new View(context);
        addView(leftSpace, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    /** Computes spanStart and spanEnd from the model and sizes the item. */
    public abstract void bindModel();

    /** The view drawn over the item's duration. */
    public abstract View getCenterView();

    /** The model object this item stands for. */
    public Object getTagObject() {
        return model;
    }

    /** Builds the centre view on first use, then re-reads the model. */
    public void updateView() {
        if (centerView == null) {
            centerView = getCenterView();
            if (centerView != null) {
                addView(centerView, new LayoutParams(0, LayoutParams.MATCH_PARENT));
            }
        }
        bindModel();
        startTime = spanStart;
        endTime = spanEnd;
    }

    protected void setLeftSpaceWidth(int width) {
        LayoutParams params = (LayoutParams) leftSpace.getLayoutParams();
        params.width = Math.max(0, width);
        leftSpace.setLayoutParams(params);
    }

    protected void setCenterWidth(int width) {
        if (centerView == null) {
            return;
        }
        LayoutParams params = (LayoutParams) centerView.getLayoutParams();
        params.width = Math.max(0, width);
        centerView.setLayoutParams(params);
    }
}
