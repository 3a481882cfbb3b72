/*
 * Draws a small dot for each progress range of a ProgressLayer at that range's start on a
 * horizontal time axis, and enlarges the dots whose time window contains a given time. buildPoints
 * rebuilds the dots and the pointRanges map, which links each dot to a hit window in seconds, then
 * calls highlightAt. highlightAt rescales every dot and reports the matched range, or null, to the
 * SelectListener.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.ProgressLayer;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.utils.ScreenUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import display.DensityUtils;

/**
 * 时间进度光标点表
 */
public class ProgressPointView extends FrameLayout {
    /**
     * Dot side in pixels; the one-argument constructor replaces it with 4dp in pixels, while the
     * other constructors keep 40.
     */
    private int pointSize= 40;
    private Map<ImageView, TimeRange> pointRanges = new HashMap<>();
    private SelectListener progressCallback;
    /**
     * Shared by all instances and written only by the one-argument constructor.
     */
    public static double pointWidthSeconds=0.0f;
    /**
     * This instance's point width on the time axis, in seconds, used for its hit windows.
     */
    private double pointWidthSecs;
    public ProgressPointView(@NonNull Context context) {
        super(context);
      // The assignment inside the argument sets pointSize first, so the width comes from the 4dp
      // size; dividing by 1,000,000 gives seconds, the scale buildPoints uses for start times.
      pointWidthSeconds=  ScreenUtils.unscaleToLong(pointSize=DensityUtils.dpToPx(context,4f),getContext())/1000000d;
      pointWidthSecs = pointWidthSeconds;

        // Lets dots stay visible where they reach past this layout's edges, such as a dot scaled
        // to 1.6x.
        setClipChildren(false);
    }

    public ProgressPointView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // pointSize is still 40 here, so the window width is derived from 40 pixels.
        pointWidthSecs = ScreenUtils.unscaleToLong(pointSize, getContext()) / 1000000d;
    }

    public ProgressPointView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pointWidthSecs = ScreenUtils.unscaleToLong(pointSize, getContext()) / 1000000d;
    }

    private ImageView createPointView() {
        ImageView img = new ImageView(getContext());
        img.setImageResource(R.drawable.progress_point_shape);
        return img;
    }

    /**
     * 按进度层各段的起始时间生成光标点，起始时间不超过1秒的段不生成
     */
    public void buildPoints(ProgressLayer progressLayer,long currentPoint,long mEffectInPoint) {
        // Clears both the dots and their windows so no stale range can still be matched.
        removeAllViews();
        pointRanges.clear();
        // With no layer the view stays empty and highlightAt is not called, so the listener hears
        // nothing.
        if (progressLayer == null) {
            return;
        }
        List<ProgressLayer.ProgressRange> ranges = progressLayer.getProgressRanges();
        for (ProgressLayer.ProgressRange range : ranges) {
            if(range.getStartTime(mEffectInPoint) <= 1000000) {
                continue;
            }
            int startMargin = ScreenUtils.scaleToInt(range.getStartTime(mEffectInPoint), getContext());
            ImageView img = createPointView();
            // The tag lets highlightAt get the ProgressRange back from the dot.
            img.setTag(range);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pointSize, pointSize);
            // Centres the dot on the start: a start at 300 px with pointSize 40 gives leftMargin
            // 280.
            lp.leftMargin = startMargin - pointSize / 2;
            // Centres vertically; before the first layout getHeight() is 0, so the dot sits half
            // above the top edge.
            lp.topMargin = getHeight() / 2 - pointSize / 2;
            addView(img, lp);
            // Hit window centred on the start in seconds. For example, start 3,000,000 with
            // pointWidthSecs 0.2 gives TimeRange(2.9, 0.2).
            pointRanges.put(img, new TimeRange((range.getStartTime(mEffectInPoint) / 1000000d - pointWidthSecs / 2), pointWidthSecs));
        }

        // Applies the current time to the new dots and reports the match.
        highlightAt(currentPoint);
    }

    public void highlightAt(long time) {
        // While hidden, nothing is rescaled and the listener is not called.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        // Stays null when no window contains the time; if several do, the last one in HashMap
        // order is reported.
        ProgressLayer.ProgressRange highLightRange = null;

        for (Map.Entry<ImageView, TimeRange> entry : pointRanges.entrySet()) {
            ImageView img = entry.getKey();
            TimeRange range = entry.getValue();
            if (range.contains(time)) {
                highLightRange = (ProgressLayer.ProgressRange) img.getTag();
                // Both branches set the same drawable, so only the 1.6x or 1x scale marks the
                // highlight.
                img.setScaleY(1.6f);
                img.setScaleX(1.6f);
                img.setImageResource(R.drawable.progress_point_shape);
            } else {
                img.setScaleY(1);
                img.setScaleX(1);
                img.setImageResource(R.drawable.progress_point_shape);
            }
        }
        // Fires on every visible call, even when the highlighted range has not changed.
        if (this.progressCallback != null) {
            progressCallback.onPointSelected(highLightRange);
        }
    }

    public interface SelectListener {
        void onPointSelected(ProgressLayer.ProgressRange progress);
    }

    public void setProgressPointCallback(SelectListener callback){
        this.progressCallback=callback;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

    }

}
