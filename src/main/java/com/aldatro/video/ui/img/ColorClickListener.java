/*
 * Handles a tap on a ColorAdapter swatch. It records the tapped row as selected and sends the
 * parsed color to linePath, as the pen color or as the shadow color depending on the adapter's pen
 * flag. It then rebinds all rows so only the new row shows the highlight.
 */
package com.aldatro.video.ui.img;

import android.graphics.Color;
import android.view.View;

import com.base.basemodule.baseadapter.ViewHolder;

/**
 * 笔刷调色盘 点击监听
 */
class ColorClickListener implements View.OnClickListener {
    final ColorAdapter adapter;
    final ViewHolder holder;
    final String color;

    ColorClickListener(ColorAdapter adapter, ViewHolder holder, String color) {
        this.adapter = adapter;
        this.holder = holder;
        this.color = color;
    }

    @Override
    public void onClick(View v) {
        // The position comes from the holder at tap time, not from when the row was bound.
        ColorAdapter.setSelectedPosition(adapter, holder.getPosition());
        if (adapter.penMode) {
            adapter.activity.linePath.setPenColor(Color.parseColor(color));
            ColorAdapter.setSelectedPosition(adapter, holder.getPosition());
            adapter.notifyDataSetChanged();
        } else {
            adapter.activity.linePath.setShadowColor(Color.parseColor(color));
            adapter.activity.linePath.refreshShadow();
        }
        adapter.notifyDataSetChanged();
    }
}
