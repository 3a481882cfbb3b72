/*
 * Looks up the fragment's swipe-refresh layout and list view from a root view and stores them in
 * its fields; unbind later clears them again.
 */
package com.aldatro.video.ui.edit.func;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class AudioSelectFragment_ViewBinding implements Unbinder {
    private AudioSelectFragment target;

    @UiThread
    public AudioSelectFragment_ViewBinding(AudioSelectFragment target, View source) {
        this.target = target;

        // Both lookups are required, so a layout missing either id fails at bind time instead of
        // leaving a null field.
        target.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(source, R.id.mSwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AudioSelectFragment target = this.target;
        // Unbinding twice throws because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSwipeRefreshLayout = null;
        target.rvSames = null;
    }
}
