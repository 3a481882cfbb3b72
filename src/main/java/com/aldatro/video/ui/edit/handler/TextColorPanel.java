/*
 * Lets the user pick a text color and set its opacity, and sends the result to the listener as
 * float RGBA parts. A color picked in the picker is made opaque, split into red, green and blue
 * fields, and the slider is reset to full. The "other color" choice is passed on as the value 1;
 * it yields black at 0.1 alpha and hides the slider. When the slider moves, the stored RGB is
 * resent with the new alpha, so `showEditView` must run first to find the views and install both
 * callbacks.
 */
package com.aldatro.video.ui.edit.handler;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.meicam.sdk.NvsColor;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import app.editor2.ViewUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import editor.EditorContext;
import log.Logger;
import app.ui.tools.SeekBarListenerAdapter;
import util.ColorUtils;

public class TextColorPanel<T extends TextColorPanel.ColorListener> extends TimelineEditHandler<T> {
    private IndicatorSeekBar alphaSeekBar;
    private LinearLayout barLayout;
    /**
     * Last picked RGB, reused on each move of the opacity slider.
     */
    private float red, green, blue, alpha;

    @Override
    protected int getLayoutResId() {
        return R.layout.custome_color_choose_layout;
    }

    public interface ColorListener extends EditorListener {
        void onColorChanged(float red, float green, float blue, float alpha);
    }

    public TextColorPanel(EditorContext editorContext, RelativeLayout editLayout, TimelinePresenter<T> editTarget) {
        super(editorContext, editLayout, editTarget);
    }

    private void applyColor(int color) {
        try {
            String colorString = "#FF000000";
            // The value 1 comes only from the "other color" callback; every real pick takes this
            // branch.
            if (color != 1) {
                Color.alpha(color);
                colorString = ColorUtils.toHexColor(color);
                // Inserts FF right after '#' so the parsed color is fully opaque; opacity is set
                // only through the slider.
                colorString = colorString.replace("#", "#FF");
                barLayout.setVisibility(View.VISIBLE);
            } else {
                barLayout.setVisibility(View.INVISIBLE);
            }
            NvsColor nvsColor = ViewUtils.parseNvsColor(colorString);
            if (color == 1) {
                // The "other color" case keeps the default black string but sends it at 0.1 alpha.
                nvsColor.a = (float) 0.1;
                red = nvsColor.r;
                green = nvsColor.g;
                blue = nvsColor.b;
            } else {
                red = nvsColor.r;
                green = nvsColor.g;
                blue = nvsColor.b;
            }
            // Every pick resets the slider to full, although the listener gets the parsed alpha,
            // not the slider value.
            alphaSeekBar.setProgress(100);
            if (editTarget != null) {
                ((ColorListener) editTarget).onColorChanged(red, green, blue, nvsColor.a);
            }
        } catch (Exception e) {
            Logger.logError("FontColorSet", e.getMessage());
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        CustomColorPickerView colorPickerView = this.contentView.findViewById(R.id.custom_cpv_color_picker);
        alphaSeekBar = this.contentView.findViewById(R.id.bubbleSeekBar);
        barLayout = this.contentView.findViewById(R.id.ll_bubble_bar);
        TextView type = this.contentView.findViewById(R.id.tv_type);
        alpha = 1;
        type.setText("透明度");
        alphaSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                super.onStartTrackingTouch(seekBar);
                reportEdit("颜色透明度");
            }

            @Override
            public void onSeeking(SeekParams seekParams) {
                try {
                    // Slider progress 0–100 maps to 0–1, with a floor of 0.01. For example, 50
                    // gives 0.5, while 0 gives 0.01, so the text never becomes fully transparent.
                    alpha = seekParams.progressFloat / 100.0f;
                    if (alpha <= 0.01) {
                        alpha = 0.01f;
                    }
                    if (editTarget != null) {
                        ((ColorListener) editTarget).onColorChanged(red, green, blue, alpha);
                    }
                } catch (Exception e) {
                    Logger.logError("FontColorSet", e.getMessage());
                }
            }
        });
        colorPickerView.setIColorChangedCallbackListener(new CustomColorPickerView.ColorChangedCallback() {
            @Override
            public void onColorChanged(int color) {
                applyColor(color);
            }

            @Override
            public void onOtherColorSelected() {
                applyColor(1);
            }
        });
    }

}
