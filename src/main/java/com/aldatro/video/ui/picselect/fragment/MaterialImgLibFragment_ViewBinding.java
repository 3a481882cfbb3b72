/*
 * Binds MaterialImgLibFragment's recycler, refresh layout and empty-text view from the inflated
 * layout, and clears those fields again on unbind.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.widget.RecyclerPreloadView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import binding.ViewFinder;

public class MaterialImgLibFragment_ViewBinding implements Unbinder {

    private MaterialImgLibFragment target;

    @UiThread
    public MaterialImgLibFragment_ViewBinding(MaterialImgLibFragment target, View source) {
        this.target = target;

        target.mRecyclerView = ViewFinder.findRequiredViewAsType(source, R.id.picture_recycler, "field 'mRecyclerView'", RecyclerPreloadView.class);
        target.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(source, R.id.refreshLayout, "field 'mSwipeRefreshLayout'", RefreshLayout.class);
        target.tvEmpty = ViewFinder.findRequiredViewAsType(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        final MaterialImgLibFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.mRecyclerView = null;
            target.mSwipeRefreshLayout = null;
            target.tvEmpty = null;
        }
    }
}
