/*
 * Binds the voice grid fragment's swipe layout and recycler view from the given root view when
 * constructed, and clears both on unbind. target is set to null before the fields are cleared, so
 * calling unbind again throws IllegalStateException instead of touching the fragment a second
 * time.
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

public class TextReadSelectFragment_ViewBinding implements Unbinder {
    private TextReadSelectFragment target;

    @UiThread
    public TextReadSelectFragment_ViewBinding(TextReadSelectFragment target, View source) {
        this.target = target;

        target.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(source, R.id.mSwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        // Each lookup is required, so a layout without rv_sames fails here rather than leaving the
        // field null.
        target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TextReadSelectFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSwipeRefreshLayout = null;
        target.rvSames = null;
    }
}
