/*
 * Shows a seek bar in the timeline edit view and keeps it in step both ways: user drags are stored
 * in seekValue and forwarded to the edit target's onProgressChanged, while each time update from
 * the editor context recomputes the bar position from the selected asset's keyframes. bindAsset
 * looks up the bar, so time updates move nothing until it has run once.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.widget.RelativeLayout;

import app.editor2.ViewUtils;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

public class BubbleSeekBarHandler<T extends BubbleSeekBarHandler.SeekProgressListener> extends TimelineEditHandler<T> {
    /**
     * Last progress given to bindAsset or set by the user; passed with the keyframes and current
     * time to ViewUtils.getSeekProgress.
     */
    private float seekValue;
    private IndicatorSeekBar bubbleSeekBar;

    public BubbleSeekBarHandler(EditorContext context, RelativeLayout layout, TimelinePresenter<T> presenter) {
        super(context, layout, presenter);
        // Time updates can arrive before bindAsset has run, which is why updateSeekBarProgress
        // checks both the asset and the bar.
        disposables.add(context.observeTime(this::updateSeekBarProgress));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_size_view;
    }

    private void updateSeekBarProgress(Long time) throws Throwable {
        MediaAsset asset = getSelectedAsset();
        // With no selected asset there are no keyframes to read, so the bar keeps its position.
        if (asset == null) return;
        if (bubbleSeekBar != null) {
            float seekProgress = ViewUtils.getSeekProgress(asset.keyframes, time, seekValue);
            bubbleSeekBar.setProgress(seekProgress);
        }
    }

    public interface SeekProgressListener extends EditorListener {
        void onProgressChanged(float progress);
    }

    @SuppressLint("SetTextI18n")
    public void bindAsset(SelectedAsset selectedAsset, float progress) {
        super.showEditView(selectedAsset);
        seekValue = progress;
        bubbleSeekBar = contentView.findViewById(R.id.bubbleSeekBar);
        // Set before the listener is attached, so this initial value never reaches onSeeking.
        bubbleSeekBar.setProgress(progress);
        bubbleSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Position changes made by code, such as the setProgress in updateSeekBarProgress,
                // are ignored here; otherwise they would overwrite seekValue and be echoed back to
                // the edit target.
                if (!seekParams.fromUser) {
                    return;
                }
                seekValue = seekParams.progressFloat;
                if (editTarget != null) {
                    editTarget.onProgressChanged(seekParams.progressFloat);
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                // Reported once per touch, at the start of a drag rather than on every progress
                // step.
                reportEdit("\u5927\u5c0f\u8bbe\u7f6e");
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });
    }


}
