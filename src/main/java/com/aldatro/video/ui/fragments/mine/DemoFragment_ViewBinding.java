/*
 * Finds DemoFragment's SmartTabLayout and ViewPager by id in the root view and assigns them to its
 * fields. unbind nulls those fields and this object's stored target, so a second unbind throws
 * IllegalStateException.
 */
package com.aldatro.video.ui.fragments.mine;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import binding.ViewFinder;

public class DemoFragment_ViewBinding implements Unbinder {
    private DemoFragment target;


    @UiThread
    public DemoFragment_ViewBinding(DemoFragment target, View source) {
        this.target = target;


        target.viewpagertab = ViewFinder.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
        target.viewpager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DemoFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target first lets the check above catch any repeated unbind.
        this.target = null;


        target.viewpagertab = null;
        target.viewpager = null;
    }
}
