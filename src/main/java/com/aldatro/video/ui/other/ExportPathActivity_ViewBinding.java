/*
 * Fills ExportPathActivity's tab strip and view pager from the inflated layout when
 * ButterKnife.bind runs in onCreate, and clears both fields again on unbind.
 */
package com.aldatro.video.ui.other;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class ExportPathActivity_ViewBinding implements Unbinder {
    private ExportPathActivity target;

    @UiThread
    public ExportPathActivity_ViewBinding(ExportPathActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when an id is missing or has another view type, so a
        // mismatched layout fails at bind time.
        target.viewPagerTab = Utils.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewPagerTab'", SmartTabLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ExportPathActivity target = this.target;
        // A second unbind finds target already null and throws instead of clearing twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.viewPagerTab = null;
        target.viewPager = null;
    }
}
