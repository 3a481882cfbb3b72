/*
 * Wires the views of FaceMagicActivity. The constructor looks up each view in source by id through
 * ViewFinder and stores it in the activity's matching field, and unbind clears those fields again.
 * target becomes null only in unbind, so a second unbind throws IllegalStateException instead of
 * running twice.
 */
package com.aldatro.video.ui.baidu;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import binding.ViewFinder;

public class FaceMagicActivity_ViewBinding implements Unbinder {
    private FaceMagicActivity target;

    @UiThread
    public FaceMagicActivity_ViewBinding(FaceMagicActivity target, View source) {
        this.target = target;

        target.viewpagertab = ViewFinder.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
        target.viewpager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
        target.bannerContainer = ViewFinder.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
        // ivAdClose is fetched as a plain View, so no type is requested for it.
        target.ivAdClose = ViewFinder.findRequiredView(source, R.id.iv_ad_close, "field 'ivAdClose'");
    }


    @Override
    @CallSuper
    public void unbind() {
        FaceMagicActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewpagertab = null;
        target.viewpager = null;
        target.bannerContainer = null;
        target.ivAdClose = null;
    }
}
