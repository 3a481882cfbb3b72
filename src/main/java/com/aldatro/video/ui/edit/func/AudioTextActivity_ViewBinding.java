/*
 * Binds the text field and submit button of the text activity into its fields. It routes clicks on
 * the submit, copy and clean-time buttons to the activity's onViewClick, which switches on the
 * view id. The clickable views are kept in fields so unbind can detach their listeners and drop
 * every reference.
 */
package com.aldatro.video.ui.edit.func;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class AudioTextActivity_ViewBinding implements Unbinder {
    private AudioTextActivity target;

    private View submitView;

    private View copyView;

    private View cleanTimeView;

    @UiThread
    public AudioTextActivity_ViewBinding(AudioTextActivity target, View source) {
        this.target = target;

        target.etFeedContent = ViewFinder.findRequiredViewAsType(source, R.id.et_feed_content, "field 'etFeedContent'", EditText.class);
        // The submit view is found once and serves both as the typed btnSubmit field and as a
        // click source, so its listener is set on the same view the field holds.
        target.btnSubmit = ViewFinder.castView(submitView = ViewFinder.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'onViewClick'"), R.id.btn_submit, "field 'btnSubmit'", Button.class);
        submitView.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        // Copy and clean-time are needed only as click sources, so they are looked up as plain
        // views with no field in the activity.
        copyView = ViewFinder.findRequiredView(source, R.id.btn_copy, "method 'onViewClick'");
        copyView.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        cleanTimeView = ViewFinder.findRequiredView(source, R.id.btn_clean_time, "method 'onViewClick'");
        cleanTimeView.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AudioTextActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etFeedContent = null;
        target.btnSubmit = null;

        submitView.setOnClickListener(null);
        submitView = null;
        copyView.setOnClickListener(null);
        copyView = null;
        cleanTimeView.setOnClickListener(null);
        cleanTimeView = null;
    }
}
