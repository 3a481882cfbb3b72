/*
 * Edits the magnifier settings of the current VideoEffects: intensity, blur for effect types other
 * than the plain magnifier, and colour. Each control writes straight into the shared Magnifier
 * object and then passes it to editTarget through MagnifierListener.onMagnifierChanged.
 * showEditView loads the effects and binds the views before bindMagnifier runs, and bindMagnifier
 * relies on both.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import editor.EditorContext;
import app.ui.tools.SeekBarListenerAdapter;
import util.ColorUtils;

import timeline.EditorListener;
import timeline.TimelinePresenter;

public class MagnifierHandler<T extends MagnifierHandler.MagnifierListener> extends TimelineEditHandler<T> {
    private IndicatorSeekBar intensityBar, blurBar;
    private LinearLayout blurBarLayout;
    private CustomColorPickerView colorPicker;
    private VideoEffects effects;

    public MagnifierHandler(EditorContext editorContext, RelativeLayout contentView, TimelinePresenter<T> presenter) {
        super(editorContext, contentView, presenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.magnifier_edit;
    }

    private void bindMagnifier() {
        // Nothing is bound when the effect has no magnifier, and the controls keep their earlier
        // listeners.
        final VideoEffects.Magnifier magnifier = effects.magnifier;
        if (magnifier == null) {
            return;
        }
        // The model stores fractions and the bar shows percent: 0.35 shows as 35, and moving to 35
        // stores 0.35. The integer progress gives steps of 0.01.
        intensityBar.setProgress(magnifier.intensity * 100);
        intensityBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                magnifier.intensity = seekParams.progress / 100.0F;
                if (editTarget != null) {
                    ((MagnifierListener) editTarget).onMagnifierChanged(effects.magnifier);
                }
            }
        });
        // The blur row is hidden for the plain magnifier type; for other types it is shown and
        // wired in the same way as intensity.
        if (effects.type == VideoEffects.EffectsType.magnifier) {
            blurBarLayout.setVisibility(View.GONE);
        } else {
            blurBarLayout.setVisibility(View.VISIBLE);
            blurBar.setProgress(magnifier.blur * 100);
            blurBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
                @Override
                public void onSeeking(SeekParams seekParams) {
                    magnifier.blur = seekParams.progress / 100.0F;
                    if (editTarget != null) {
                        ((MagnifierListener) editTarget).onMagnifierChanged(effects.magnifier);
                    }
                }
            });
        }

        colorPicker.setIColorChangedCallbackListener(new CustomColorPickerView.ColorChangedCallback() {
            @Override
            public void onColorChanged(int mColor) {
                magnifier.color = ColorUtils.toHexColor(mColor);
                if (editTarget != null) {
                    ((MagnifierListener) editTarget).onMagnifierChanged(effects.magnifier);
                }
            }

            @Override
            public void onOtherColorSelected() {
                // The "other colour" choice stores the fixed value #00000000 in place of a picked
                // colour.
                magnifier.color = "#00000000";
                if (editTarget != null) {
                    ((MagnifierListener) editTarget).onMagnifierChanged(effects.magnifier);
                }
            }
        });
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);
        // Effects are fetched before the view check, and binding stops if there are none.
        effects = getEffects();
        if (contentView == null) {
            return;
        }
        if (getEffects() == null) {
            return;
        }
        intensityBar = contentView.findViewById(R.id.intensity_bar);
        blurBar = contentView.findViewById(R.id.blur_bar);
        blurBarLayout = contentView.findViewById(R.id.ll_blur_bar);
        colorPicker = contentView.findViewById(R.id.custom_cpv_color_picker);
        bindMagnifier();
    }

    /**
     * editTarget is cast to this interface on every change, so the target must implement it.
     */
    public interface MagnifierListener extends EditorListener {
        void onMagnifierChanged(VideoEffects.Magnifier magnifier);
    }

}
