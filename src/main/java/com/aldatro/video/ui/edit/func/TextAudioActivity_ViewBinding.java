/*
 * ButterKnife binding for TextAudioActivity. The constructor looks up each required view, assigns
 * the activity's fields and routes clicks on six views to onViewClick through debouncing
 * listeners. It keeps those six views so unbind can detach them. unbind nulls the fields and
 * listeners and may run only once.
 */
package com.aldatro.video.ui.edit.func;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsLiveWindow;

public class TextAudioActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null value marks the bindings as already released.
     */
    private TextAudioActivity target;

    /**
     * Held only so unbind can remove the click listeners set on them.
     */
    private View btnSubmitView;
    private View ivDeleteView;
    private View tvSelectedBgNameView;
    private View llSelectAudioView;
    private View llSelectAudioBgView;
    private View llRateView;

    @UiThread
    public TextAudioActivity_ViewBinding(TextAudioActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws an exception naming the field when an id is absent from the
        // layout, so any layout change must keep every id used below.
        target.etFeedContent = Utils.findRequiredViewAsType(source, R.id.et_feed_content, "field 'etFeedContent'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'onViewClick'");
        target.btnSubmit = Utils.castView(view, R.id.btn_submit, "field 'btnSubmit'", Button.class);
        btnSubmitView = view;
        // DebouncingOnClickListener ignores a click that follows another too quickly, so a fast
        // double tap on submit reaches onViewClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
        target.tvSelectedName = Utils.findRequiredViewAsType(source, R.id.tv_selected_name, "field 'tvSelectedName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_delete, "field 'ivDelete' and method 'onViewClick'");
        target.ivDelete = Utils.castView(view, R.id.iv_delete, "field 'ivDelete'", ImageView.class);
        ivDeleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_selected_bg_name, "field 'tvSelectedBgName' and method 'onViewClick'");
        target.tvSelectedBgName = Utils.castView(view, R.id.tv_selected_bg_name, "field 'tvSelectedBgName'", TextView.class);
        tvSelectedBgNameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
        target.mLiveWindow = Utils.findRequiredViewAsType(source, R.id.mLiveWindow, "field 'mLiveWindow'", NvsLiveWindow.class);
        target.tvRate = Utils.findRequiredViewAsType(source, R.id.tv_rate, "field 'tvRate'", TextView.class);
        // These three rows get only a click hook and no field, so nothing on the activity is
        // assigned for them.
        view = Utils.findRequiredView(source, R.id.ll_select_audio, "method 'onViewClick'");
        llSelectAudioView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_select_audio_bg, "method 'onViewClick'");
        llSelectAudioBgView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_rate, "method 'onViewClick'");
        llRateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Reading the target into a local before clearing it lets a second call fail fast instead
        // of touching views that were already nulled.
        TextAudioActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.etFeedContent = null;
        target.btnSubmit = null;
        target.tvSelectedName = null;
        target.ivDelete = null;
        target.tvSelectedBgName = null;
        target.mLiveWindow = null;
        target.tvRate = null;

        // Removing the listeners stops these views from calling into the released activity.
        btnSubmitView.setOnClickListener(null);
        btnSubmitView = null;
        ivDeleteView.setOnClickListener(null);
        ivDeleteView = null;
        tvSelectedBgNameView.setOnClickListener(null);
        tvSelectedBgNameView = null;
        llSelectAudioView.setOnClickListener(null);
        llSelectAudioView = null;
        llSelectAudioBgView.setOnClickListener(null);
        llSelectAudioBgView = null;
        llRateView.setOnClickListener(null);
        llRateView = null;
    }
}
