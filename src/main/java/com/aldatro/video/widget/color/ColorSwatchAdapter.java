/*
 * Binds the preset colour strings to swatch rows. Each row is filled with its parsed colour, shows
 * its selection frame only when it is at the selected position, and gets a click listener that
 * holds the row's colour.
 */
package com.aldatro.video.widget.color;

import android.content.Context;
import android.graphics.Color;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;

import java.util.List;

class ColorSwatchAdapter extends RecyclerAdapter<String> {
    final ColorPickerView picker;
    /**
     * Holds an adapter position, with -1 meaning that no swatch is selected yet.
     */
    private int selectedColor = -1;

    ColorSwatchAdapter(ColorPickerView colorPickerView, Context context, List<String> colors, int... itemLayoutIds) {
        super(context, colors,itemLayoutIds);
        this.picker = colorPickerView;
    }


    @Override
    protected void convert(ViewHolder holder, String colorS) {
        // Color.parseColor throws IllegalArgumentException on an unparsable string.
        holder.setBackgroundColor(R.id.ll_color, Color.parseColor(colorS));
        holder.setVisible(R.id.ll_color_bg,holder.getItemPosition()==selectedColor);
        holder.getConvertView().setOnClickListener(new ColorSwatchClickListener(ColorSwatchAdapter.this,holder,colorS));
    }

    final static void setSelectedColor(ColorSwatchAdapter adapter, int selectedColor){
        adapter.selectedColor=selectedColor;
    }
}
