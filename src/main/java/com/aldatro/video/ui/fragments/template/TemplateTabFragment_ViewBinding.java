/*
 * Connects TemplateTabFragment's view fields to the views of its inflated layout and disconnects
 * them again. The constructor looks up each view by id and casts it to the field's type. unbind
 * then nulls those fields and its own target reference.
 */
package com.aldatro.video.ui.fragments.template;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import binding.ViewFinder;

public class TemplateTabFragment_ViewBinding implements Unbinder {
    private TemplateTabFragment target;
    
    @UiThread
    public TemplateTabFragment_ViewBinding(TemplateTabFragment target, View source) {
        this.target = target;
        // findRequiredViewAsType looks the view up under source by id and casts it, with the
        // quoted field name describing it when that step fails.
        target.viewpagertab = ViewFinder.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
        target.viewpager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
        target.bannerContainer = ViewFinder.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
        target.ivAdClose = ViewFinder.findRequiredView(source, R.id.iv_ad_close, "field 'ivAdClose'");
        target.btnRefresh = ViewFinder.findRequiredViewAsType(source, R.id.btn_refresh, "field 'btnRefresh'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TemplateTabFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target before the fields makes a second unbind call hit the check above and
        // throw.
        this.target = null;
        
        target.viewpagertab = null;
        target.viewpager = null;
        target.bannerContainer = null;
        target.ivAdClose = null;
        target.btnRefresh = null;
    }
}
