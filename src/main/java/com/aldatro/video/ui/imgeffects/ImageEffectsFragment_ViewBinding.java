/*
 * Connects ImageEffectsFragment to its layout. The constructor finds the refresh layout and the
 * recycler view in the fragment's root view and assigns them to the fragment, and unbind sets both
 * back to null. A binding can be unbound once; calling unbind again throws IllegalStateException
 * because target has already been set to null.
 */
package com.aldatro.video.ui.imgeffects;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class ImageEffectsFragment_ViewBinding implements Unbinder {
    private ImageEffectsFragment target;

    @UiThread
    public ImageEffectsFragment_ViewBinding(ImageEffectsFragment target, View source) {
        this.target = target;

        target.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(source,
                R.id.mSwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.rvSames = ViewFinder.findRequiredViewAsType(source,
                R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ImageEffectsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any later call stop at the check above.
        this.target = null;

        target.mSwipeRefreshLayout = null;
        target.rvSames = null;
    }
}
