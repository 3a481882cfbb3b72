/*
 * Shows the gradient color palette, in which up to three rows can be selected at once. The
 * selection is kept as position strings and toggled by ShadowColorClickListener, which also edits
 * linePath's gradient colors.
 */
package com.aldatro.video.ui.img;

import android.content.Context;
import android.graphics.Color;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;

import java.util.ArrayList;
import java.util.List;

class ShadowColorAdapter extends RecyclerAdapter<String> {
    final SignActivity activity;
    /**
     * Selected rows are stored as strings, so row 4 is stored as "4". bindItem shows the highlight
     * for every row whose string is present.
     */
    private List<String> selectedColors = new ArrayList<>();

    ShadowColorAdapter(SignActivity signActivity, Context context, List<String> datas, int... layoutResId) {
        super(context, datas, layoutResId);
        this.activity = signActivity;
    }

    @Override
    protected void bindItem(ViewHolder holder, String item) {
        holder.setBackgroundColor(R.id.ll_color, Color.parseColor(item));
        holder.setVisible(R.id.ll_color_bg, this.selectedColors.contains("" + holder.getPosition()));
        holder.getItemView().setOnClickListener(new ShadowColorClickListener(this, holder, item));
    }


    /**
     * Returns the field itself, not a copy, so the click listener's add and remove calls change
     * what the next bind shows.
     */
    List getSelectedColors(){

        return this.selectedColors;
    }
}
