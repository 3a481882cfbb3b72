/*
 * Connects a colour picker and an opacity seek bar to a listener, reporting colours as NvsColor
 * float channels. A picked colour is forced fully opaque, parsed to NvsColor, cached in red, green
 * and blue, and then sent on. The special value 1 stands for transparent and is sent with alpha 0.
 * The opacity bar reuses the cached channels with its own alpha, so it always reports the last
 * picked colour. bind() must run before any callback, because it looks up the views that
 * applyColor uses.
 */
package app.ui.panels;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.ColorBean;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.meicam.sdk.NvsColor;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import app.editor2.ViewUtils;
import app.ui.tools.SeekBarListenerAdapter;
import log.Logger;
import util.ColorUtils;

import java.util.List;

public class ColorPickerPanel {
    protected JFTBaseActivity activity;
    private CustomColorPickerView colorPicker;
    /**
     * Channels of the last applied colour, reused by the opacity bar; they stay zero until a
     * colour is picked.
     */
    private float red, green, blue;
    private float alpha;
    private IndicatorSeekBar alphaSeekBar;
    private LinearLayout alphaBar;
    protected View root;
    private ColorChangeListener listener;
    private List<ColorBean> itemList;
    public interface ColorChangeListener {
        void onColorChanged(float red, float green, float blue, float alpha, List<ColorBean> itemList);
    }

    public ColorPickerPanel(JFTBaseActivity activity, View root, List<ColorBean> itemList, ColorChangeListener colorChangeListener) {
        this.activity = activity;
        this.root = root;
        this.itemList=itemList;
        this.listener = colorChangeListener;
    }

    private void applyColor(int color){
        try {
            // 1 marks the fully transparent choice
            int transparentColor = 1;
            // Value kept for the transparent choice; other colours replace it below.
            String colorStr = "#00000000";
            if (color != transparentColor) {
                Color.alpha(color);
                colorStr= ColorUtils.toHexColor(color);
                // Putting FF after '#' makes the colour opaque; for a six-digit result such as
                // #3366CC this gives #FF3366CC.
                colorStr = colorStr.replace("#", "#FF");
                alphaBar.setVisibility(View.GONE);
            } else {
                alphaBar.setVisibility(View.GONE);
            }
            NvsColor nvsColor = ViewUtils.parseNvsColor(colorStr);
            if (color == transparentColor) {
                // Alpha is forced to 0 for the transparent choice, while other colours keep the
                // alpha parsed from the FF prefix.
                nvsColor.a = 0;
                red = nvsColor.r;
                green = nvsColor.g;
                blue = nvsColor.b;
            } else {
                red = nvsColor.r;
                green = nvsColor.g;
                blue = nvsColor.b;
            }
            // Resets the opacity bar to full on each pick, matching the alpha just sent for opaque
            // colours.
            alphaSeekBar.setProgress(100);
            if (listener != null) {
                // Sends the picker's current item list.
                listener.onColorChanged(red, green, blue, nvsColor.a, colorPicker.getItemList());
            }
        } catch (Exception e) {
            Logger.logError("FontColorSet", e.getMessage());
        }
    }

    public void bind() {
        colorPicker = root.findViewById(R.id.custom_cpv_color_picker);
        if(itemList!=null){
            colorPicker.setItemList(itemList);
        }
        alphaSeekBar = root.findViewById(R.id.bubbleSeekBar);
        alphaBar = root.findViewById(R.id.ll_bubble_bar);
        alphaBar.setVisibility(View.GONE);
        TextView label = (TextView) root.findViewById(R.id.tv_type);
        // Opacity starts at 1 until the bar is moved.
        alpha = 1f;
        label.setText("透明度");
        alphaSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter(){
            @Override
            public void onSeeking(SeekParams params) {
                try {
                    alpha = params.progressFloat / 100f;
                    // Clamped so the bar's low end never reports full transparency; progress 0
                    // gives 0.01.
                    if (alpha <= 0.01) {
                        alpha = 0.01f;
                    }
                    if (listener != null) {
                        listener.onColorChanged(red, green, blue, alpha, colorPicker.getItemList());
                    }
                } catch (Exception e) {
                    Logger.logError("FontColorSet", e.getMessage());
                }
            }
        });
        colorPicker.setIColorChangedCallbackListener(new CustomColorPickerView.ColorChangedCallback() {
            @Override
            public void onColorChanged(int color) {
                applyColor(color);
            }

            @Override
            public void onOtherColorSelected() {
                // An other-colour choice is sent as the transparent marker 1.
                applyColor(1);
            }
        });
    }
}
