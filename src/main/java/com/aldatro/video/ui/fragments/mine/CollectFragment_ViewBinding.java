/*
 * Finds CollectFragment's RecyclerView and empty-state TextView by id in the root view, with no
 * click bindings. unbind nulls both fields and this object's target, so calling it twice throws
 * IllegalStateException.
 */
package com.aldatro.video.ui.fragments.mine;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class CollectFragment_ViewBinding implements Unbinder {
    private CollectFragment target;


    @UiThread
    public CollectFragment_ViewBinding(CollectFragment target, View source) {
        this.target = target;


        target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
        target.tvNoCollected = ViewFinder.findRequiredViewAsType(source, R.id.tv_no_collected, "field 'tvNoCollected'", TextView.class);

    }

    @Override
    @CallSuper
    public void unbind() {
        CollectFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields lets the check above reject a repeated call.
        this.target = null;


        target.rvSames = null;
        target.tvNoCollected = null;

    }
}
