/*
 * Edits the keying settings of the selected timeline asset in two modes. In green-screen mode, a
 * checkbox and one threshold bar drive the effect. In picked-color mode, a color reported through
 * GBData sets the key color, and threshold and smoothing bars tune it. Every user change writes
 * into the asset's MediaAsset.Chroma and then calls refreshAsset and resetEditor so the timeline
 * re-renders. A null chroma means keying is off; green mode keeps greenChroma true and picked mode
 * keeps it false. showEditView binds every view and listener that the other methods use.
 */
package com.aldatro.video.ui.edit.handler;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.PickColorEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.data.GBData;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import app.ui.tools.SeekBarListenerAdapter;
import editor.EditorContext;
import timeline.TimelinePresenter;
import util.ColorUtils;
import util.KeyboardUtils;

public class ChromaKeyHandler<T> extends TimelineEditHandler<T> {

    private View pickView, resetView;
    private ImageView pickIcon;
    private TextView pickText;

    /**
     * Whether color-pick mode is on. The pick icon and text tint, the posted PickColorEvent and
     * the GBData callback all follow it.
     */
    private boolean picking = false;

    private View greenPanel, pickPanel;
    private RadioGroup modeGroup;
    private CheckBox greenChromaCheck;
    private IndicatorSeekBar strokeSeekBar, thresholdSeekBar, smoothingSeekBar;
    private ImageView colorPreview;

    public ChromaKeyHandler(EditorContext context, RelativeLayout parent, TimelinePresenter<T> owner) {
        super(context, parent, owner);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_colourtint;
    }

    /**
     * Flips pick mode. When it turns on, applyPickedColor is registered through
     * GBData.setiPointChange so each new point updates the asset. When it turns off, the callback
     * is cleared and later points no longer touch the asset.
     */
    private void onPickClicked(View v) {
        picking = !picking;
        refreshPickState();

        getEventBus().post(new PickColorEvent(picking));
        if (picking) {
            GBData.setiPointChange(() -> applyPickedColor());
        } else {
            GBData.setiPointChange(null);
        }
    }

    /**
     * Tints the pick icon and text with the primary color while picking, and white otherwise.
     */
    private void refreshPickState() {
        KeyboardUtils.tintImage(getActivity(), pickIcon, R.drawable.ic_pick_color, picking ? R.color.primaryColor : R.color.white);
        pickText.setTextColor(getActivity().getResources().getColor(picking ? R.color.primaryColor : R.color.white));
    }

    /**
     * Syncs the checkbox and its on/off label with greenChroma. A null chroma returns early and
     * leaves the checkbox unchanged. Callers must have a selected asset, because this method does
     * not check for one.
     */
    private void refreshChromaState() {
        if (getSelectedAsset().chroma == null) return;
        greenChromaCheck.setChecked(getSelectedAsset().chroma.greenChroma);
        greenChromaCheck.setText(greenChromaCheck.isChecked() ? "开启" : "关闭");
    }

    /**
     * rb_in shows the green-screen panel and rb_out shows the picked-color panel. Both threshold
     * bars mirror the same thresholdSensitivity field, so the bar coming into view is reloaded
     * from the asset.
     */
    private void onModeChanged(RadioGroup group, int checkId) {
        if (getSelectedAsset() == null) return;
        switch (checkId) {
            case R.id.rb_in:
                pickPanel.setVisibility(View.GONE);
                greenPanel.setVisibility(View.VISIBLE);
                if (getSelectedAsset().chroma != null) {
                    strokeSeekBar.setProgress(getSelectedAsset().chroma.thresholdSensitivity);
                }
                break;
            case R.id.rb_out:
                pickPanel.setVisibility(View.VISIBLE);
                greenPanel.setVisibility(View.GONE);
                if (getSelectedAsset().chroma != null) {
                    thresholdSeekBar.setProgress(getSelectedAsset().chroma.thresholdSensitivity);
                }
                break;
        }
    }

    private void onGreenChromaToggled(CompoundButton button, boolean checked) {
        MediaAsset asset = getSelectedAsset();
        // A change that only mirrors the asset (refreshChromaState) is no edit.
        if (asset == null || checked == (asset.chroma != null && asset.chroma.greenChroma)) return;
        reportEdit("抠像");
        // Turning on creates a chroma if needed. A stored threshold of 0 gets the default 1.5,
        // which is pushed to the stroke bar as well. Any other stored value is replaced by the
        // stroke bar's current position.
        if (checked) {
            greenChromaCheck.setText("开启");
            if (asset.chroma == null) asset.chroma = new MediaAsset.Chroma();
            asset.chroma.greenChroma = true;
            if (asset.chroma.thresholdSensitivity == 0f) {
                asset.chroma.thresholdSensitivity = 1.5f;
                strokeSeekBar.setProgress(1.5f);
            } else {
                asset.chroma.thresholdSensitivity = strokeSeekBar.getProgressFloat();
            }
        } else {
            // Turning off drops the whole chroma, including any picked color and smoothing.
            greenChromaCheck.setText("关闭");
            asset.chroma = null;
            strokeSeekBar.setProgress(0f);
        }
        getTimelineController().refreshAsset(asset);
        resetEditor();
    }

    /**
     * chroma is nulled before setChecked(false). The toggle listener then sees unchecked matching
     * no chroma and returns without reporting a second edit.
     */
    private void onResetClicked(View v) {
        if (getSelectedAsset() == null) return;
        reportEdit("抠像");
        getSelectedAsset().chroma = null;
        picking = false;
        colorPreview.setBackgroundColor(Color.WHITE);
        smoothingSeekBar.setProgress(0f);
        thresholdSeekBar.setProgress(0f);
        strokeSeekBar.setProgress(0f);
        greenChromaCheck.setChecked(false);
        greenChromaCheck.setText("关闭");
        refreshPickState();
        getEventBus().post(new PickColorEvent(picking));
        GBData.setiPointChange(null);
        getTimelineController().refreshAsset(getSelectedAsset());
        resetEditor();
    }

    /**
     * Reads the color first, then switches the asset to picked-color mode. It copies the pick
     * panel's smoothing and threshold bars into the chroma and stores the color converted by
     * ColorUtils.convert. The raw color fills the preview.
     */
    private void applyPickedColor() {
        int color = GBData.getColor();
        if (getSelectedAsset() == null) return;
        reportEdit("抠像");
        if (getSelectedAsset().chroma == null) {
            getSelectedAsset().chroma = new MediaAsset.Chroma();
        }
        getSelectedAsset().chroma.greenChroma = false;
        getSelectedAsset().chroma.smoothing = smoothingSeekBar.getProgressFloat();
        getSelectedAsset().chroma.thresholdSensitivity = thresholdSeekBar.getProgressFloat();
        getSelectedAsset().chroma.colorToReplace = ColorUtils.convert(color);
        colorPreview.setBackgroundColor(color);

        getTimelineController().refreshAsset(getSelectedAsset());
        resetEditor();
        // Unchecks the green checkbox; because greenChroma is already false, the toggle listener
        // returns early.
        refreshChromaState();
    }

    @Override
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);
        if (getSelectedAsset() == null) return;
        pickPanel = contentView.findViewById(R.id.ll_pick_main);
        greenPanel = contentView.findViewById(R.id.ll_green_main);
        modeGroup = contentView.findViewById(R.id.rg_function);
        greenChromaCheck = contentView.findViewById(R.id.rb_open);
        strokeSeekBar = contentView.findViewById(R.id.seekBarstroke);
        thresholdSeekBar = contentView.findViewById(R.id.seekbarStroke2);
        smoothingSeekBar = contentView.findViewById(R.id.seekbarShadow);
        resetView = contentView.findViewById(R.id.ll_reset);
        pickView = contentView.findViewById(R.id.ll_pick);
        pickIcon = contentView.findViewById(R.id.iv_pick);
        pickText = contentView.findViewById(R.id.tv_pick);
        colorPreview = contentView.findViewById(R.id.iv_color);
        // 抠绿功能
        modeGroup.setOnCheckedChangeListener(this::onModeChanged);
        greenChromaCheck.setOnCheckedChangeListener(this::onGreenChromaToggled);
        strokeSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams params) {
                // Only user drags edit the asset; progress set from code is ignored.
                if (!params.fromUser) return;
                if (getSelectedAsset() == null) return;
                // 抠绿未开启状态
                if (getSelectedAsset().chroma == null) {
                    if (params.progressFloat > 0f) {
                        getActivity().showToast("请先开启绿幕");
                    }
                    return;
                }
                // 抠绿正常修改另外两个参数
                getSelectedAsset().chroma.thresholdSensitivity = params.progressFloat;
                // Moving this bar forces greenChroma to true, even when the chroma came from a
                // picked color.
                getSelectedAsset().chroma.greenChroma = true;
                getTimelineController().refreshAsset(getSelectedAsset());
                resetEditor();
            }
        });
        // 取色功能阀值
        thresholdSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams params) {
                if (!params.fromUser) return;
                if (getSelectedAsset() == null) return;
                // 无色彩信息返回
                if (getSelectedAsset().chroma == null) {
                    // A drag ending at 0 changes nothing and shows no toast. Any other value snaps
                    // the bar back to 0.
                    if (params.progressFloat != 0f) {
                        thresholdSeekBar.setProgress(0f);
                        getActivity().showToast("请先吸色选择滤色");
                    }
                    return;
                }
                // 有色彩信息更新
                getSelectedAsset().chroma.thresholdSensitivity = params.progressFloat;
                // greenChroma is set false before refreshChromaState, so the unchecked box matches
                // the asset and the toggle listener reports no edit.
                if (getSelectedAsset().chroma.greenChroma) {
                    getSelectedAsset().chroma.greenChroma = false;
                    refreshChromaState();
                }
                getSelectedAsset().chroma.greenChroma = false;
                getTimelineController().refreshAsset(getSelectedAsset());
                resetEditor();
            }
        });
        // 取色功能柔和
        smoothingSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams params) {
                if (!params.fromUser) return;
                if (getSelectedAsset() == null) return;
                // 无色彩信息返回
                if (getSelectedAsset().chroma == null) {
                    if (params.progressFloat != 0f) {
                        smoothingSeekBar.setProgress(0f);
                        getActivity().showToast("请先吸色选择滤色");
                    }
                    return;
                }
                // 有色彩信息更新
                getSelectedAsset().chroma.smoothing = params.progressFloat;
                // Same switch out of green mode as the threshold bar, applied for smoothing.
                if (getSelectedAsset().chroma.greenChroma) {
                    getSelectedAsset().chroma.greenChroma = false;
                    refreshChromaState();
                }
                getSelectedAsset().chroma.greenChroma = false;
                getTimelineController().refreshAsset(getSelectedAsset());
                resetEditor();
            }
        });
        // 读取色彩信息
        if (getSelectedAsset().chroma != null) {
            // Both threshold bars load thresholdSensitivity; with no chroma, all three bars start
            // at 0.
            smoothingSeekBar.setProgress(getSelectedAsset().chroma.smoothing);
            thresholdSeekBar.setProgress(getSelectedAsset().chroma.thresholdSensitivity);
            strokeSeekBar.setProgress(getSelectedAsset().chroma.thresholdSensitivity);
        } else {
            smoothingSeekBar.setProgress(0f);
            thresholdSeekBar.setProgress(0f);
            strokeSeekBar.setProgress(0f);
        }
        resetView.setOnClickListener(this::onResetClicked);
        pickView.setOnClickListener(this::onPickClicked);
        // Confirming and closing both end pick mode, drop the GBData callback and post a false
        // PickColorEvent. After the panel goes, no picked point reaches the asset.
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                picking = false;
                GBData.setiPointChange(null);
                getEventBus().post(new PickColorEvent(false));
            }

            @Override
            public void close() {
                picking = false;
                GBData.setiPointChange(null);
                getEventBus().post(new PickColorEvent(false));
            }
        });
        refreshChromaState();
        // A valid, non-green chroma opens on the picked-color panel. Checking rb_out runs
        // onModeChanged, which swaps the panels and loads the threshold bar.
        if (getSelectedAsset().chroma != null && getSelectedAsset().chroma.valid()) {
            if (!getSelectedAsset().chroma.greenChroma) {
                modeGroup.check(R.id.rb_out);
            }
        }
    }
}
