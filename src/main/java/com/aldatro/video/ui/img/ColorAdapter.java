/*
 * Shows a horizontal row of color swatches and highlights the one last tapped. A pen flag decides
 * whether a tap sets linePath's pen color or its shadow color; ColorClickListener handles the tap
 * through the activity.
 */
package com.aldatro.video.ui.img;

import android.content.Context;
import android.graphics.Color;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;

import java.util.List;

class ColorAdapter extends RecyclerAdapter<String> {

    final boolean penMode;
    final SignActivity activity;
    /**
     * Adapter position of the highlighted swatch. -1 matches no row, so nothing is highlighted
     * until the first tap.
     */
    private int selectedPosition = -1;

    ColorAdapter(SignActivity signActivity, Context context, List<String> datas, int[] layoutResId, boolean penMode) {
        super(context, datas, layoutResId);
        this.activity = signActivity;
        this.penMode = penMode;
    }

    @Override
    protected void bindItem(ViewHolder holder, String item) {
        holder.setBackgroundColor(R.id.ll_color, Color.parseColor(item));
        holder.setVisible(R.id.ll_color_bg, holder.getPosition() == selectedPosition);
        // A fresh listener is made on each bind and keeps the holder, so the tap reads the row's
        // position when it happens.
        holder.getItemView().setOnClickListener(new ColorClickListener(this, holder, item));
    }

    static void setSelectedPosition(ColorAdapter editDelegate, int position) {
        editDelegate.selectedPosition = position;
    }

}
