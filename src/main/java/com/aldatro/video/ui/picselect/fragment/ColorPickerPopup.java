/*
 * Shows a popup with a color picker and passes each color the picker reports to a listener set by
 * the caller, as a hex string. bindListeners uses the views that findViews stores, so findViews
 * has to run first. The OK button only closes the popup. Colors are delivered on every change, not
 * when the user confirms.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.widget.color.CustomColorPickerView;

import util.ColorUtils;

import app.popup.BasePopup;

public class ColorPickerPopup extends BasePopup {

    public interface ColorSelectListener{
        void onColorSelected(String color);
    }

    private CustomColorPickerView colorPicker;
    private ImageView okButton;
    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_pure_color_layout;
    }

    @Override
    protected void findViews(View anchor) {
        // A fully transparent ARGB mask, together with shouldDimBackground returning false, leaves
        // the content behind the popup fully visible.
        setMaskColor(Color.parseColor("#00000000"));
        okButton = anchor.findViewById(R.id.iv_ok);
        colorPicker = anchor.findViewById(R.id.custom_cpv_color_picker);
        colorPicker.setPickMode(true);
        colorPicker.hideBackButton();
    }

    @Override
    protected void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing needs no color handoff here, because notifyColor has already sent every
                // change as it happened.
                dismiss();
            }
        });
        colorPicker.setIColorChangedCallbackListener(new CustomColorPickerView.ColorChangedCallback() {
            @Override
            public void onColorChanged(int color) {
                notifyColor(color);
            }

            @Override
            public void onOtherColorSelected() {

            }
        });
    }

    @Override
    protected void onViewReady() {

    }

    public ColorPickerPopup(Context context) {
        super(context);
    }

    private void notifyColor(int color) {
        String colorVal = ColorUtils.toHexColor(color);
        // String.replace swaps every '#' for "#FF", so a value of "#12AB34" from toHexColor
        // reaches the listener as "#FF12AB34".
        colorVal = colorVal.replace("#","#FF");
        // With no listener set, the color is dropped and the popup still works.
        if (null != colorSelectListener) {
            colorSelectListener.onColorSelected(colorVal);
        }
    }

    private ColorSelectListener colorSelectListener;

    public void setColorSelectListener(ColorSelectListener colorSelectListener) {
        this.colorSelectListener = colorSelectListener;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }
}
