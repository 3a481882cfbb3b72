/*
 * Connects FaceMagicFragment's swipe-refresh layout and grid to views found by id in source, and
 * clears both fields on unbind. The fragment calls unbind from onDestroyView. Because target is
 * nulled on the first call, a second unbind throws IllegalStateException.
 */
package com.aldatro.video.ui.baidu;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class FaceMagicFragment_ViewBinding implements Unbinder {
    private FaceMagicFragment target;

    @UiThread
    public FaceMagicFragment_ViewBinding(FaceMagicFragment target, View source) {
        this.target = target;

        target.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(source, R.id.mSwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
    }


    @Override
    @CallSuper
    public void unbind() {
        FaceMagicFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSwipeRefreshLayout = null;
        target.rvSames = null;
    }
}
