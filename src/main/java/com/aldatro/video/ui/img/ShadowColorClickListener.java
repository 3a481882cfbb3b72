/*
 * Toggles one gradient color on tap. The row's position string and its parsed color are added to,
 * or removed from, two parallel collections: the adapter's selection and linePath's shadow color
 * list. The list is then written back, shading is enabled or disabled from the activity's mode,
 * and the preview and rows are refreshed. Any exception, such as an unparseable color, is logged
 * and the tap has no further effect.
 */
package com.aldatro.video.ui.img;

import android.graphics.Color;
import android.view.View;

import com.base.basemodule.baseadapter.ViewHolder;

import java.util.List;

import log.Logger;

/**
 * 阴影选择
 */
class ShadowColorClickListener implements View.OnClickListener {
    final ShadowColorAdapter adapter;
    final ViewHolder holder;
    final String color;

    ShadowColorClickListener(ShadowColorAdapter shadowColorAdapter, ViewHolder viewHolder, String apinkColor) {
        this.adapter = shadowColorAdapter;
        this.holder = viewHolder;
        this.color = apinkColor;
    }


    @Override
    public void onClick(View v) {
        try {
            final List<Integer> shadowColors = adapter.activity.linePath.getShadowColors();
            if (adapter.getSelectedColors().contains("" + holder.getPosition())) {
                adapter.getSelectedColors().remove(""+holder.getPosition());
                // Integer.valueOf makes this call remove(Object), so it drops the first equal
                // color value rather than the element at that index.
                shadowColors.remove(Integer.valueOf(Color.parseColor(color)));
            } else {
                // A fourth selection is refused with a toast, and nothing else changes.
                if (adapter.getSelectedColors().size() >= 3) {
                    adapter.activity.showToast("最多选中3个颜色");
                    return;
                }
                adapter.getSelectedColors().add("" + holder.getPosition());
                shadowColors.add(Integer.valueOf(Color.parseColor(color)));
            }

            adapter.activity.linePath.setShadowColors(shadowColors);
            if (!adapter.activity.isLineMode()) {
                adapter.activity.linePath.enableShading();
            } else {
                adapter.activity.linePath.disableShading();
            }
            adapter.activity.refreshGradientPreview();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.error(adapter.activity.tag, e);
        }
    }
}
