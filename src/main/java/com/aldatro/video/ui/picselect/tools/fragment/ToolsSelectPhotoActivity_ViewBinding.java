/*
 * Binds the fl_sure view of a ToolsSelectPhotoActivity and sends its clicks to onViewClick. The
 * constructor assigns flSure and installs a ClickListener that holds the activity. unbind, allowed
 * only once, clears the field and removes the listener so the view no longer calls into the
 * activity.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class ToolsSelectPhotoActivity_ViewBinding implements Unbinder {
    private ToolsSelectPhotoActivity target;

    private View flSureClickView;

    @UiThread
    public ToolsSelectPhotoActivity_ViewBinding(ToolsSelectPhotoActivity target, View source) {
        this.target = target;

        View view;
        view = ViewFinder.findRequiredView(source, R.id.fl_sure, "field 'flSure' and method 'onViewClick'");
        target.flSure = view;
        flSureClickView = view;
        view.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ToolsSelectPhotoActivity target = this.target;
        // A second call finds target already null and throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.flSure = null;

        flSureClickView.setOnClickListener(null);
        flSureClickView = null;
    }
}
