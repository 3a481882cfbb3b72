/*
 * Binds MaterialLibFragment's tab strip and view pager and sends clicks on the search view to its
 * onViewClick, undoing all of this on unbind.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import binding.ClickListener;
import binding.ViewFinder;

public class MaterialLibFragment_ViewBinding implements Unbinder {

    private MaterialLibFragment target;

    /**
     * Kept so that unbind can detach the click listener from the same view.
     */
    private View searchView;

    @UiThread
    public MaterialLibFragment_ViewBinding(final MaterialLibFragment target, View source) {
        this.target = target;

        target.viewpagertab = ViewFinder.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
        target.viewpager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
        View view;
        view = ViewFinder.findRequiredView(source, R.id.tv_search, "method 'onViewClick'");
        searchView = view;
        view.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);

            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        final MaterialLibFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.viewpagertab = null;
            target.viewpager = null;

            searchView.setOnClickListener(null);
            searchView = null;
        }
    }
}
