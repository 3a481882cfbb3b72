/*
 * Binds MaterialImageTabFragment's tab strip and pager fields to views in the inflated layout and
 * routes clicks on the search view to the fragment's onViewClick. unbind reverses this once,
 * clearing the fields and the click listener; a second call throws.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import binding.ViewFinder;
import binding.ClickListener;

public class MaterialImageTabFragment_ViewBinding implements Unbinder {
    private MaterialImageTabFragment target;
    /**
     * Kept so unbind can detach its click listener.
     */
    private View searchView;


    @UiThread
    public MaterialImageTabFragment_ViewBinding(final MaterialImageTabFragment target, View source) {
        this.target = target;

        target.viewpagertab = ViewFinder.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
        target.viewpager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);

        searchView = ViewFinder.findRequiredView(source, R.id.tv_search, "method 'onViewClick'");
        searchView.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });


    }


    @Override
    @CallSuper
    public void unbind() {
        MaterialImageTabFragment target = this.target;
        if (target != null) {
            // Clearing target first marks the binding as used, so any later call falls through to
            // the exception.
            this.target = null;
            target.viewpagertab = null;
            target.viewpager = null;

            this.searchView.setOnClickListener(null);
            this.searchView = null;

            return;
        }
        // Reached only when an earlier unbind has already cleared target.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
