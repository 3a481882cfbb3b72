/*
 * Assigns SelectSameActivity's tab strip and view pager fields from views found by id in source,
 * and clears both fields again in unbind.
 */
package com.aldatro.video.ui.same;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import binding.ViewFinder;

public class SelectSameActivity_ViewBinding implements Unbinder {
  private SelectSameActivity target;

  @UiThread
  public SelectSameActivity_ViewBinding(SelectSameActivity target, View source) {
    this.target = target;

    target.viewPagerTab = ViewFinder.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewPagerTab'", SmartTabLayout.class);
    target.viewPager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectSameActivity target = this.target;
    // target is nulled before the fields are cleared, so a second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPagerTab = null;
    target.viewPager = null;
  }
}
