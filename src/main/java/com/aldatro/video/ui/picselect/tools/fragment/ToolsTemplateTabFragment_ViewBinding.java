/*
 * Connects ToolsTemplateTabFragment's tab strip, view pager and refresh button fields to views in
 * the inflated layout, and disconnects them later. The constructor must run before those fields
 * are used, and unbind may run only once per binding, because the target reference is cleared on
 * the first call.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import butterknife.internal.Utils;

public class ToolsTemplateTabFragment_ViewBinding implements Unbinder {
  private ToolsTemplateTabFragment target;

  @UiThread
  public ToolsTemplateTabFragment_ViewBinding(ToolsTemplateTabFragment target, View source) {
    this.target = target;

    // The lookup fails unless a view with this id exists with the expected type, and the failure
    // names the field.
    target.viewpagertab = Utils.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
    target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
    target.btnRefresh = Utils.findRequiredViewAsType(source, R.id.btn_refresh, "field 'btnRefresh'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ToolsTemplateTabFragment target = this.target;
    // A second unbind finds target already null and throws, so the three fields are cleared
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewpagertab = null;
    target.viewpager = null;
    target.btnRefresh = null;
  }
}
