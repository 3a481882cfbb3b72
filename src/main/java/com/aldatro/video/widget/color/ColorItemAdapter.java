/*
 * Binds rows of up to three color strings to swatch slots and turns a tap on any slot into one
 * selection across every row. Strings starting with "#" are painted as solid colors and can be
 * marked chosen through choosePosition. "clear" shows a no-color icon, and other strings in the
 * first two slots swap the swatch for a ring view. onColorItemSelected resets choosePosition on
 * all rows, reports the tap through the picker's callback or switches the picker into pick mode,
 * and then redraws.
 */
package com.aldatro.video.widget.color;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.ColorBean;

import java.util.List;

class ColorItemAdapter extends RecyclerAdapter<ColorBean> {

    /**
     * Owning picker, used to reach its colorChangedCallback and to switch it into pick mode.
     */
    final CustomColorPickerView picker;

    ColorItemAdapter(CustomColorPickerView picker, Context context, List<ColorBean> list, int... layoutId) {
        super(context, list, layoutId);
        this.picker = picker;
    }

    @Override
    protected void convert(ViewHolder holder, final ColorBean itemBean) {
        // The loop only touches slots that exist; missing slots are hidden below by making their
        // containers INVISIBLE, which keeps their layout space.
        int len = itemBean.colors.size();
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                holder.setVisible(R.id.ll_color_one, true);
                holder.setVisible(R.id.c_ring_view_one, false);
                // Non-hex entries never show the selected-state background, since
                // onColorItemSelected records a choice only for hex strings.
                if (!itemBean.colors.get(0).startsWith("#")) {
                    if (itemBean.colors.get(0).equals("clear")) {
                        holder.setBackgroundRes(R.id.ll_color_one, R.drawable.icon_none);
                    } else {
                        holder.setVisible(R.id.ll_color_one, false);
                        holder.setVisible(R.id.c_ring_view_one, true);
                    }
                    holder.setVisible(R.id.ll_color_one_bg, false);
                } else {
                    holder.setBackgroundColor(R.id.ll_color_one, Color.parseColor(itemBean.colors.get(0)));
                    holder.setVisible(R.id.ll_color_one_bg, itemBean.choosePosition == 0);
                }
            }
            if (i == 1) {
                holder.setVisible(R.id.ll_color_two, true);
                holder.setVisible(R.id.c_ring_view_two, false);
                if (!itemBean.colors.get(1).startsWith("#")) {
                    if (itemBean.colors.get(1).equals("clear")) {
                        holder.setBackgroundRes(R.id.ll_color_two, R.drawable.icon_none);
                    } else {
                        holder.setVisible(R.id.ll_color_two, false);
                        holder.setVisible(R.id.c_ring_view_two, true);
                    }
                    holder.setVisible(R.id.ll_color_two_bg, false);
                } else {
                    holder.setBackgroundColor(R.id.ll_color_two, Color.parseColor(itemBean.colors.get(1)));
                    holder.setVisible(R.id.ll_color_two_bg, itemBean.choosePosition == 1);
                }
            }
            if (i == 2) {
                // The third slot has no ring view, so any non-hex value, not only "clear", gets
                // the no-color icon.
                if (!itemBean.colors.get(2).startsWith("#")) {
                    holder.setBackgroundRes(R.id.ll_color_three, R.drawable.icon_none);
                    holder.setVisible(R.id.ll_color_three_bg, false);
                } else {
                    holder.setBackgroundColor(R.id.ll_color_three, Color.parseColor(itemBean.colors.get(2)));
                    holder.setVisible(R.id.ll_color_three_bg, itemBean.choosePosition == 2);
                }
            }
        }

        holder.getView(R.id.rl_color_one).setVisibility(len > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.getView(R.id.rl_color_two).setVisibility(len > 1 ? View.VISIBLE : View.INVISIBLE);
        holder.getView(R.id.rl_color_three).setVisibility(len > 2 ? View.VISIBLE : View.INVISIBLE);
        // Fresh listeners are bound on every bind, each holding this row's bean, so a recycled
        // holder reports the bean it currently shows.
        holder.getView(R.id.rl_color_one).setOnClickListener(new FirstColorClickListener(this, itemBean));
        holder.getView(R.id.rl_color_two).setOnClickListener(new SecondColorClickListener(this, itemBean));
        holder.getView(R.id.rl_color_three).setOnClickListener(new ThirdColorClickListener(this, itemBean));
    }

    void onColorItemSelected(ColorBean itemBean, int position) {
        // Clearing every row first leaves at most one selected swatch in the whole list.
        for (ColorBean bean : getData()) {
            bean.choosePosition = -1;
        }
        if (itemBean.colors.get(position).startsWith("#")) {
            itemBean.choosePosition = position;
        } else {
            itemBean.choosePosition = -1;
        }
        if (picker.colorChangedCallback != null) {
            if (itemBean.colors.get(position).startsWith("#")) {
                picker.colorChangedCallback.onColorChanged(Color
                    .parseColor(itemBean.colors.get(position)));
            } else if (itemBean.colors.get(position).endsWith("take")) {
                // A value ending in "take" opens the custom picker, but only when a callback is
                // registered, since all three branches sit inside that null check.
                picker.setPickMode(true);
            } else {
                picker.colorChangedCallback.onOtherColorSelected();
            }
        }
        // A full refresh is needed because the previously selected swatch may be in any row.
        notifyDataSetChanged();
    }
}
