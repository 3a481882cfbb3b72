/*
 * Runs the volume panel for a selected clip or attached music. bindAsset must be called first,
 * because it looks up the views, sets the seek bar and wires the listeners. Volume changes go to
 * the edit target, cast to VolumeCallback, together with the apply-all flag, when a drag ends or
 * when apply-all is toggled. Confirming only notifies the optional VolumeConfirmListener.
 */
package com.aldatro.video.ui.edit.handler;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.ui.template.model.TimeRange;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import editor.EditorContext;

import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * 弹层逻辑：音量
 * 主要管理选择音量弹层中的UI样式和交互逻辑处理
 */
public class VolumeSelectHandler<T extends VolumeSelectHandler.VolumeCallback> extends TimelineEditHandler<T> {
    /**
     * Percentage shown on the seek bar; bindAsset overwrites it with the value passed in.
     */
    private int volume = 100;
    private ImageView applyAllIcon;
    private boolean applyAll = false;

    private IndicatorSeekBar volumeSeekBar;

    private RelativeLayout applyAllLayout;
    private VolumeConfirmListener listener;


    public VolumeSelectHandler(EditorContext editorContext, RelativeLayout rootView, TimelinePresenter<T> editActionCallback) {
        super(editorContext, rootView, editActionCallback);
    }

    private void bindApplyAllClick() {
        applyAllIcon.setOnClickListener(this::onApplyAllClicked);
    }

    private void notifyVolumeChanged() {
        // Sends the seek bar's current progress, not the volume field, so a toggle reuses whatever
        // the user last set.
        if (editTarget != null) {
            ((VolumeCallback) editTarget).onVolumeChanged(volumeSeekBar.getProgress(), applyAll);
        }
    }

    private void onApplyAllClicked(View v) {
        applyAll = !applyAll;
        applyAllIcon.setSelected(applyAll);
        notifyVolumeChanged();
        getEventBus().post(new StartEvent());
    }

    @Override
    public void release() {
        // Cleared before the base release so the next showing opens in single-asset mode.
        applyAll = false; //重置
        super.release();
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof SelectedAsset) {
            SelectedAsset selectedAsset = ((SelectedAsset) event);
            // Closes the panel when the selection holds neither a media asset nor attached music.
            if (selectedAsset.selectedMediaAsset == null && selectedAsset.selectedAttachedMusic == null) {
                this.release();
            }
        }
    }

    protected void setupSeekBar() {
        // 初始化
        volumeSeekBar.setProgress(volume);
        volumeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
            }


            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                // The edit is reported as soon as a drag starts, before any value is sent.
                reportEdit("音量");
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Volume is sent only when the drag ends, so positions passed during the drag
                // never reach the target.
                if (null != editTarget) {
                    ((VolumeCallback) editTarget).onVolumeChanged(seekBar.getProgress(), applyAll);
                }
            }
        });
        // The indicator shows the progress with a percent sign, e.g. 75%.
        volumeSeekBar.setIndicatorTextFormat("${PROGRESS}%");
    }

    /**
     * 绑定选择素材
     */
    public void bindAsset(SelectedAsset asset, String title, int volume, TimeRange timeRange) {
        super.showEditView(asset);
        this.volume = volume;
        volumeSeekBar = contentView.findViewById(R.id.bubbleSeekBar);
        applyAllLayout = contentView.findViewById(R.id.rl_applyAll);
        applyAllIcon = contentView.findViewById(R.id.rb_use_for_all);
        if (getSelectedAsset() != null) {
            // setupSeekBar below sets the progress to the volume argument, so that value, not this
            // one, is what the bar ends up showing.
            volumeSeekBar.setProgress(getSelectedAsset().volume);
        }
        setCloseCallback(new EditCallback() {

            @Override
            public void onConfirm() {
                // Confirm only forwards to the listener; the volume itself was already delivered
                // while editing.
                if (listener != null) {
                    listener.onConfirm();
                }
            }

            @Override
            public void close() {

            }
        });
        setupSeekBar();
        bindApplyAllClick();
    }


    public void setListener(VolumeConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * 显示批量设置音量图标
     */
    public void showApplyAll() {
        // Requires bindAsset first, since applyAllLayout is looked up there.
        this.applyAllLayout.setVisibility(View.VISIBLE);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.popup_select_volume;
    }

    /**
     * Implemented by the edit target; it receives the chosen percentage and the current apply-all
     * flag.
     */
    public interface VolumeCallback extends EditorListener {
        void onVolumeChanged(int volume, boolean applyAll);
    }


    public interface VolumeConfirmListener {
        void onConfirm();
    }

}
