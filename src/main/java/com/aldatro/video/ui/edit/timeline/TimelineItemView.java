/*
 * Hosts the editor timeline's per-type item tracks: it inflates one layout holding a separate
 * track for each of eight item types, plus a container and two scroll views that callers reach
 * through getters. Callers size all tracks together with setItemWidth, pick one track with
 * getItemLayout to add item views into, and choose which track shows with showItemType.
 * releaseAllItemViews walks every track and asks each ItemView found to update its layout widths.
 */
package com.aldatro.video.ui.edit.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.EnumCenterItemType;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.edit.view.ObservableScrollView;

public class TimelineItemView extends FrameLayout {

    /**
     * One track per item type; getItemLayout, setItemWidth, showItemType and releaseAllItemViews
     * each cover all eight.
     */
    private LinearLayout textLayout;
    private LinearLayout shapeLayout;
    private LinearLayout effectLayout;
    private LinearLayout stickerLayout;
    private LinearLayout musicLayout;
    private LinearLayout mosaicLayout;
    private LinearLayout pInPLayout;
    /**
     * Parent of the tracks; showItemType hides it only for MainView.
     */
    private RelativeLayout itemContainer;
    private LinearLayout watermarkLayout;
    private ObservableScrollView observableScrollView;
    private ScrollView scrollView;

    public TimelineItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    public TimelineItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TimelineItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    private void initView() {
        // The null root drops the inflated root's own XML layout params, so addView below gives it
        // FrameLayout defaults (match parent in both directions).
        ViewGroup layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.time_line_item_view_layout, null);
        // Clipping is turned off here and on this view so item content can draw outside the track
        // bounds.
        layout.setClipChildren(false);

        textLayout = layout.findViewById(R.id.ll_center_item_txt);
        effectLayout = layout.findViewById(R.id.ll_center_item_effect);
        stickerLayout = layout.findViewById(R.id.ll_center_item_sticker);
        mosaicLayout = layout.findViewById(R.id.ll_center_item_mosaic);
        watermarkLayout = layout.findViewById(R.id.ll_center_item_watermarking);
        musicLayout = layout.findViewById(R.id.ll_center_item_music);
        pInPLayout = layout.findViewById(R.id.ll_center_item_p_in_p);
        shapeLayout = layout.findViewById(R.id.ll_center_item_shape);
        itemContainer = layout.findViewById(R.id.rl_item_view);
        observableScrollView = layout.findViewById(R.id.rl_content_items2);
        scrollView = layout.findViewById(R.id.mScrollView2);
        addView(layout);
        setClipChildren(false);
    }

    /**
     * Depth-first walk that calls updateLayoutWidths on every ItemView under the given group.
     */
    private void releaseItemViews(ViewGroup parent) {
        int childCount = parent.getChildCount();
        if (childCount <= 0) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            View childAt = parent.getChildAt(i);
            // An ItemView's own children are not searched; any other ViewGroup is searched
            // recursively.
            if (childAt instanceof ItemView) {
                ((ItemView) childAt).updateLayoutWidths();
            } else if (childAt instanceof ViewGroup) {
                releaseItemViews((ViewGroup) childAt);
            }
        }
    }

    private void setLayoutWidth(LinearLayout layout, int width) {
        // The cast requires each track's parent to be a RelativeLayout, as it is in the inflated
        // layout; any other parent would throw ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.width = width;
        layout.setLayoutParams(params);
    }

    /**
     * Gives all eight tracks the same pixel width, whether they are visible or not.
     */
    public void setItemWidth(int w) {
        setLayoutWidth(musicLayout, w);
        setLayoutWidth(textLayout, w);
        setLayoutWidth(pInPLayout, w);
        setLayoutWidth(effectLayout, w);
        setLayoutWidth(stickerLayout, w);
        setLayoutWidth(shapeLayout, w);
        setLayoutWidth(mosaicLayout, w);
        setLayoutWidth(watermarkLayout, w);
    }

    /**
     * Returns the track that items of the given type belong in; MainView, and any type without a
     * case, gets null, so callers must check before adding views.
     */
    public ViewGroup getItemLayout(EnumCenterItemType type) {
        switch (type) {
            case PInPView:
                return pInPLayout;
            case MusicView:
                return musicLayout;
            case BitmapView:
                return stickerLayout;
            case EffectView:
                return effectLayout;
            case MosaicView:
                return mosaicLayout;
            case ShaperView:
                return shapeLayout;
            case TextEmojiView:
                return textLayout;
            case WatermarkingView:
                return watermarkLayout;
            default:
                return null;
        }
    }

    /**
     * Covers the same eight tracks as setItemWidth, in a different order that does not affect the
     * result.
     */
    public void releaseAllItemViews() {
        releaseItemViews(textLayout);
        releaseItemViews(effectLayout);
        releaseItemViews(stickerLayout);
        releaseItemViews(mosaicLayout);
        releaseItemViews(musicLayout);
        releaseItemViews(pInPLayout);
        releaseItemViews(shapeLayout);
        releaseItemViews(watermarkLayout);
    }

    /**
     * Shows at most one track. For MusicView only musicLayout is visible and the container stays
     * shown; for MainView every track and the container are hidden.
     */
    public void showItemType(EnumCenterItemType type) {
        textLayout.setVisibility(type == EnumCenterItemType.TextEmojiView ? VISIBLE : GONE);
        effectLayout.setVisibility(type == EnumCenterItemType.EffectView ? VISIBLE : GONE);
        stickerLayout.setVisibility(type == EnumCenterItemType.BitmapView ? VISIBLE : GONE);
        mosaicLayout.setVisibility(type == EnumCenterItemType.MosaicView ? VISIBLE : GONE);
        musicLayout.setVisibility(type == EnumCenterItemType.MusicView ? VISIBLE : GONE);
        pInPLayout.setVisibility(type == EnumCenterItemType.PInPView ? VISIBLE : GONE);
        shapeLayout.setVisibility(type == EnumCenterItemType.ShaperView ? VISIBLE : GONE);
        watermarkLayout.setVisibility(type == EnumCenterItemType.WatermarkingView ? VISIBLE : GONE);
        itemContainer.setVisibility(type == EnumCenterItemType.MainView ? GONE : VISIBLE);
    }

    /**
     * Both scroll views come from the inflated layout and exist once construction has finished.
     */
    public ObservableScrollView getObservableScrollView() {
        return observableScrollView;
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
