/*
 * Binds the rvItems RecyclerView of a ToolsMyFragment from its root view and clears it again in
 * unbind. The constructor assigns the field from the view with id rv_items. unbind may run only
 * once, because a second call finds target null and throws IllegalStateException.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class ToolsMyFragment_ViewBinding implements Unbinder {
    private ToolsMyFragment target;

    @UiThread
    public ToolsMyFragment_ViewBinding(ToolsMyFragment target, View source) {
        this.target = target;

        target.rvItems = ViewFinder.findRequiredViewAsType(source, R.id.rv_items, "field 'rvItems'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ToolsMyFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvItems = null;
    }
}
