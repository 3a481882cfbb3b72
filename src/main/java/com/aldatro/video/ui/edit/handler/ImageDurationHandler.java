/*
 * Drives the panel that sets how long an image asset is shown. The pending duration is kept in
 * seconds and can be changed three ways: by dragging a ruler scaled in hundredths of a second, by
 * picking in a scale popup, or by typing in a number dialog. Each way updates the label and keeps
 * the ruler in step. Assets are changed only when the panel's confirm callback calls cropDuration,
 * which updates the selected image or every image asset and then refreshes the timeline.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshTimeEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.InfinityRulerView;

import app.editor2.ViewUtils;

import app.popup.ScalePopup;

import log.Logger;

import editor.EditorContext;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import util.FloatFormatter;

/**
 * 图片时长操作面板
 */

public class ImageDurationHandler<T> extends TimelineEditHandler<T> {
    private TextView timeText;
    private ImageView clearIcon;
    /**
     * When true, confirming writes the duration to every image asset instead of only the selected
     * one; showEditView resets it to false.
     */
    private boolean applyAll = false;
    private View applyAllView;

    private InfinityRulerView ruler;
    /**
     * Pending duration in seconds; it is only written to assets when the panel is confirmed.
     */
    private double duration = 0d;
    private ExitInputDialog inputDialog;
    private DurationConfirmListener durationListener;

    public ImageDurationHandler(EditorContext editorContext, RelativeLayout rootView, TimelinePresenter<T> editActionCallback) {
        super(editorContext, rootView, editActionCallback);
    }

    /**
     * 配置时长
     */
    @SuppressLint("SetTextI18n")
    private void cropDuration(double time) {
        // Without a selected asset nothing is changed, even in apply-all mode.
        if (getSelectedAsset() == null) {
            return;
        }

        reportEdit("裁剪时长");
        // In apply-all mode only IMAGE assets receive the new duration, so other media keep their
        // lengths.
        if (applyAll) {
            for (MediaAsset asset : getComposition().getAssets()) {
                if (asset.getMediaType() == MediaAsset.MediaType.IMAGE) {
                    asset.range.setDuration(time);
                }
            }
        } else {
            getSelectedAsset().range.setDuration(time);
        }
        // A registered listener replaces the whole follow-up; the timeline refresh and event below
        // run only when none is set.
        if (durationListener != null) {
            durationListener.onConfirm();
        } else {
            getTimelineController().refreshTimeline();
            refreshItemViews();
            RefreshTimeEvent refreshTimeEvent = new RefreshTimeEvent();
            refreshTimeEvent.currentTime = getCurrentTime();
            // Seconds are converted to microseconds, e.g. 12.5 s becomes 12,500,000.
            refreshTimeEvent.duration = (long) (getTimelineController().getTimelineDurationSeconds() * 1000000.0);
            getEventBus().post(refreshTimeEvent);
            if (this.timelineLayout != null) {
                this.timelineLayout.showSlideFor(getSelectedAsset());
            }
        }
    }

    private void updateRuler() {
        // The ruler works in hundredths of a second: 2.35 s becomes scale 235.
        float value = Math.round(this.duration * 100);
        this.ruler.setCenterScale(value);

    }

    private void initRuler() {
        updateRuler();
        this.ruler.setValueChanged(new InfinityRulerView.ValueChangedListener() {
            @Override
            public void onValueChangeEnd() {

            }

            @Override
            public void onValueChanged(float value) {
                // Converts back to seconds at two decimals: a ruler value of 235.4 rounds to 235
                // and gives 2.35 s.
                duration = Math.round(value) / 100d;
                timeText.setText("当前选择：" + FloatFormatter.format(duration, 2) + "秒");
            }

        });
        this.ruler.setOnValueHandlerListener(new InfinityRulerView.ValueHandlerListener() {
            @Override
            public InfinityRulerView.ValueResult checkMinValue(float oldValue) {
                // Reports 1 (0.01 s at this scale) as the minimum, flagged when the old value is
                // already at or below it.
                return new InfinityRulerView.ValueResult(1, oldValue <= 1);
            }

            @Override
            public InfinityRulerView.ValueResult checkMaxValue(float oldValue) {
                return null;
            }
        });
    }

    private void onToggleApplyAll(View view) {
        this.applyAll = !applyAll;
        this.clearIcon.setImageResource(this.applyAll ? R.drawable.icon_checkbox_selected : R.drawable.icon_checkbox_default);
    }

    public void setDurationListener(DurationConfirmListener durationListener) {
        this.durationListener = durationListener;
    }

    private void onOpenEditor(View view) {

        if (picker != null) {
            picker.showAtBottom(R.layout.activity_veditor);
        }

    }

    /**
     * Popup opened by tapping the time label; as a field initializer it calls getActivity() while
     * this handler is being constructed.
     */
    private ScalePopup picker = new ScalePopup(getActivity(), new ScalePopup.ScaleListener() {

        @Override
        public void onScaleSelected(float scale) {
            // The popup's scale is taken directly as seconds, then mirrored to the ruler.
            duration = scale;
            timeText.setText("当前选择：" + FloatFormatter.format(duration, 2) + "秒");

            updateRuler();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onConfirm() {
            inputDialog = new ExitInputDialog(getActivity(), new ExitInputDialog.InputCallback() {
                @SuppressLint("SetTextI18n")
                @Override
                public void sure(String content) {
                    // An empty entry leaves the duration untouched.
                    if (TextUtils.isEmpty(content)) {
                        return;
                    }
                    try {
                        // Non-numeric text throws here before the assignment, so the error is only
                        // logged and the previous duration stays.
                        duration = Float.parseFloat(content);
                        timeText.setText("当前选择：" + FloatFormatter.format(duration, 2) + "秒");
                        updateRuler();
                    } catch (Exception e) {
                        Logger.error(logTag, e.getMessage());
                    }
                }

                @Override
                public void cancel() {

                }
            }, ExitInputDialog.DialogMode.INPUT, false);
            inputDialog.setTitleText("设置图片展示时长");
            inputDialog.setContentInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The dialog is prefilled with the asset's stored duration, not the pending value.
            if (getSelectedAsset() != null) {
                inputDialog.setContent("" + FloatFormatter.format(getSelectedAsset().range.duration, 2));
            }
            inputDialog.show();
        }
    });

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        // Closes the panel when a selection event arrives while the current asset is still part of
        // the composition.
        if (event instanceof SelectedAsset && getSelectedAsset() != null
                && getComposition().getAssets().contains(getSelectedAsset())) {
            this.release();
        }
    }


    @Override
    @SuppressLint("SetTextI18n")
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);

        applyAll = false; //默认为单一模式

        timeText = contentView.findViewById(R.id.tv_select_time);
        clearIcon = contentView.findViewById(R.id.iv_clear);
        applyAllView = contentView.findViewById(R.id.ll_apply_to_all);
        ruler = contentView.findViewById(R.id.ir_time);
        if (getSelectedAsset() != null) {
            // Seeds the pending duration from the asset; with no selection the previous value is
            // kept.
            duration = getSelectedAsset().range.duration;
            timeText.setText("当前选择：" + FloatFormatter.format(getSelectedAsset().range.duration, 2) + "秒");
        }

        applyAllView.setOnClickListener(this::onToggleApplyAll);
        timeText.setOnClickListener(this::onOpenEditor);

        ViewUtils.addClickEffect(timeText);

        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                // This is where the pending duration is written to assets.
                cropDuration(duration);
            }

            @Override
            public void close() {

            }
        });
        // Runs last because it needs the ruler looked up above and the seeded duration.
        initRuler();

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_image_duration_crop;
    }

    /**
     * Only valid after showEditView has bound applyAllView; INVISIBLE keeps its space in the
     * layout.
     */
    public void hideApplyAll() {
        applyAllView.setVisibility(View.INVISIBLE);
    }

    /**
     * When set through setDurationListener, its onConfirm replaces the built-in timeline refresh
     * after a duration change.
     */
    public interface DurationConfirmListener extends EditorListener {
        void onConfirm();
    }
}
