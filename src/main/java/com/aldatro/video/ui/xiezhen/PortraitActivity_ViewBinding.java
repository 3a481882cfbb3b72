/*
 * Binds PortraitActivity's tab layout and view pager from the given root view, failing if either
 * id is missing or has the wrong type. unbind nulls both fields and the target reference, so
 * calling it twice throws IllegalStateException.
 */
package com.aldatro.video.ui.xiezhen;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import butterknife.internal.Utils;

public class PortraitActivity_ViewBinding implements Unbinder {
  private PortraitActivity target;

  @UiThread
  public PortraitActivity_ViewBinding(PortraitActivity target, View source) {
    this.target = target;

    target.viewpagertab = Utils.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
    target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PortraitActivity target = this.target;
    // A null target means these bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewpagertab = null;
    target.viewpager = null;
  }
}
