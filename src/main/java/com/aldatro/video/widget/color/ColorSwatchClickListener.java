/*
 * Handles one swatch click. It marks the row as selected, writes the preset into the picker
 * through its static accessors and notifies both of its listeners. It then rebinds the list so the
 * selection frame moves.
 */
package com.aldatro.video.widget.color;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.base.basemodule.baseadapter.ViewHolder;

class ColorSwatchClickListener implements View.OnClickListener {
    final String colorValue;
    final ViewHolder holder;
    final ColorSwatchAdapter adapter;
    ColorSwatchClickListener(ColorSwatchAdapter colorSwatchAdapter, ViewHolder viewHolder, String colorS) {
         this.adapter = colorSwatchAdapter;
         this.holder=viewHolder;
         this.colorValue =colorS;
    }

    @Override
    public void onClick(View v) {
        // Reads the position at click time rather than keeping the one from bind time.
        ColorSwatchAdapter.setSelectedColor(adapter, holder.getItemPosition());
        // The picker's state and alpha gradient are written only when a colorChangeListener is
        // set; otherwise only the float callback hears about the click.
        if (ColorPickerView.getColorChangeListener(adapter.picker) != null) {
            // Saves only the first time in a run of preset clicks, so later clicks don't overwrite
            // the bar hue with a preset.
            if(!ColorPickerView.isFromPreset(adapter.picker)){
                ColorPickerView.setSavedRed(adapter.picker, ColorPickerView.getRed(adapter.picker));
                ColorPickerView.setSavedGreen(adapter.picker, ColorPickerView.getGreen(adapter.picker));
                ColorPickerView.setSavedBlue(adapter.picker, ColorPickerView.getBlue(adapter.picker));
            }
            ColorPickerView.setFromPreset(adapter.picker, true);
            int color = Color.parseColor(colorValue);
            // Pulls the channels out of the ARGB int; for example, #FF8000 gives 255, 128 and 0.
            int red = (color >> 16) & 0xFF;
            int green = (color >> 8) & 0xFF;
            int blue = color & 0xFF;
            ColorPickerView.setRed(adapter.picker, red);
            ColorPickerView.setGreen(adapter.picker, green);
            ColorPickerView.setBlue(adapter.picker, blue);
            int[] colors = new int[] {Color.argb(0, 0, 0, 0), Color.rgb(red, green, blue)};
            // 透明到当前颜色的渐变
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            ColorPickerView.getTransPreview(adapter.picker).setBackground(gradientDrawable);
            // The listener receives the parsed preset with its own alpha, not the alpha bar's
            // value.
            ColorPickerView.getColorChangeListener(adapter.picker).onColorChange(Color.parseColor(colorValue));
        }
        if (ColorPickerView.getColorCallback(adapter.picker) != null) {
            int color = Color.parseColor(colorValue);
            int red = (color >> 16) & 0xFF;
            int green = (color >> 8) & 0xFF;
            int blue = color & 0xFF;
            // A six-digit string parses as opaque, so a is 255 and is passed as 1.0.
            int a=(color>>24)&0xFF;
            ColorPickerView.getColorCallback(adapter.picker).onColorChanged(red/255f, green/255f, blue/255f,a/255f);
        }
        // Rebinding every row hides the old selection frame and shows the new one.
        adapter.notifyDataSetChanged();
    }
}
