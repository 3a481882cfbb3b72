/*
 * Holds a timeline row's scale and reports its horizontal scroll position as a time.
 * onScrollChanged divides the scroll offset by pixelPerMicrosecond, which initView loads from
 * ScreenUtils, and passes the result to a ScrollCallback if one is set. A visibility flag for a
 * left view is kept and applied only when that view reference is present.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsMultiThumbnailSequenceView;

/**
 * 简化的时间线缩略图视图
 */
public class SimpleTimelineThumbView extends LinearLayout {

    private long startTime = 0;
    private LeftViewCallback leftViewCallback;
    private NvsMultiThumbnailSequenceView thumbnailView;
    private ScrollCallback scrollCallback;
    private View leftVolumeView;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * The value 1 lasts only until initView replaces it with the value from ScreenUtils, and every
     * constructor runs initView.
     */
    private double pixelPerMicrosecond = 1;
    private boolean leftVolumeVisible = false;

    // ==================== Constructor ====================

    public SimpleTimelineThumbView(Context context) {
        super(context);
        initView();
    }

    public SimpleTimelineThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SimpleTimelineThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    // ==================== Initialization ====================

    /**
     * 初始化视图
     */
    private void initView() {
        // Turns off the over-scroll edge effect when scrolling past either end.
        setOverScrollMode(OVER_SCROLL_NEVER);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        pixelPerMicrosecond = ScreenUtils.getPixelPerMicrosecond(getContext());
        offsetX = 0;
        offsetY = 0;
    }

    // ==================== Getters ====================

    public NvsMultiThumbnailSequenceView getMultiThumbnailSequenceView() {
        return thumbnailView;
    }

    public double getPixelPerMicrosecond() {
        return pixelPerMicrosecond;
    }

    // ==================== Scroll Handling ====================

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        // Converts pixels to microseconds, rounding half up through floor(x + 0.5). Example: at
        // 0.0001 px/µs, scrollX 25 gives 250,000 µs, and scrollX 0 gives 0.
        long scrollTime = (long) Math.floor((scrollX / pixelPerMicrosecond) + 0.5d);
        if (scrollCallback != null) {
            scrollCallback.onScroll(scrollTime);
        }
    }

    public void setM_scrollchangeListener(ScrollCallback listener) {
        this.scrollCallback = listener;
    }

    // ==================== Left Volume View ====================

    public void setShowLeftVolumeView(boolean show) {
        // The flag is stored even without a view; visibility only changes when leftVolumeView is
        // non-null.
        this.leftVolumeVisible = show;
        if (leftVolumeView != null) {
            leftVolumeView.setVisibility(this.leftVolumeVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setmILeftViewCallback(LeftViewCallback callback) {
        this.leftViewCallback = callback;
    }

    public LeftViewCallback getILeftViewCallback() {
        return leftViewCallback;
    }

    // ==================== Callback Interfaces ====================

    /**
     * 缩略图滚动回调
     */
    public interface ScrollCallback {
        /**
         * 滚动时回调
         * @param time 当前滚动到的时间位置
         */
        void onScroll(long time);
    }

    /**
     * 左侧视图回调
     */
    public interface LeftViewCallback {
    }
}
