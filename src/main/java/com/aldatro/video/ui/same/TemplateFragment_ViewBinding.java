/*
 * Looks up the swipe layout, the grid and the refresh button by id in the fragment's view and
 * stores them in the fragment's fields; unbind sets those fields back to null.
 */
package com.aldatro.video.ui.same;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class TemplateFragment_ViewBinding implements Unbinder {
    private TemplateFragment target;

    @UiThread
    public TemplateFragment_ViewBinding(TemplateFragment target, View source) {
        this.target = target;

        target.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(source, R.id.mSwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
        target.btnRefresh = ViewFinder.findRequiredViewAsType(source, R.id.btn_refresh, "field 'btnRefresh'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TemplateFragment target = this.target;
        // A second call throws, since the first one clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSwipeRefreshLayout = null;
        target.rvSames = null;
        target.btnRefresh = null;
    }
}
