/*
 * Connects ToolsHomeFragment's annotated fields to views in its layout and sends clicks on the
 * settings and start views to the fragment's onViewClick. ButterKnife.bind in the fragment's
 * onCreateView creates this binding, and the fragment's onDestroyView calls unbind once.
 */
package com.aldatro.video.ui.fragments.home;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.widget.GXViewPagerIndicator;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ToolsHomeFragment_ViewBinding implements Unbinder {
  private ToolsHomeFragment target;

  private View flSettingView;

  private View flStartView;

  /**
   * Every lookup is required, so construction throws if the source view lacks any of these seven
   * ids.
   */
  @UiThread
  public ToolsHomeFragment_ViewBinding(final ToolsHomeFragment target, View source) {
    this.target = target;

    target.ivVip = Utils.findRequiredViewAsType(source, R.id.iv_vip, "field 'ivVip'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.fl_setting, "field 'flSetting' and method 'onViewClick'");
    target.flSetting = view;
    flSettingView = view;
    // Clicks pass through a debouncing listener before reaching onViewClick, which switches on the
    // view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.fl_start, "field 'flStart' and method 'onViewClick'");
    target.flStart = view;
    flStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", GXViewPagerIndicator.class);
    target.vpGrid = Utils.findRequiredViewAsType(source, R.id.rv_grid, "field 'vpGrid'", ViewPager.class);
    target.vpGridTop = Utils.findRequiredViewAsType(source, R.id.rv_grid_top, "field 'vpGridTop'", ViewPager.class);
    target.indicatorTop = Utils.findRequiredViewAsType(source, R.id.indicator_top, "field 'indicatorTop'", GXViewPagerIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ToolsHomeFragment target = this.target;
    // target is set to null first, so calling unbind twice throws rather than clearing a fragment
    // that has already been released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivVip = null;
    target.flSetting = null;
    target.flStart = null;
    target.indicator = null;
    target.vpGrid = null;
    target.vpGridTop = null;
    target.indicatorTop = null;

    // Only the two clickable views carry listeners that point back to the fragment, so only these
    // two are detached.
    flSettingView.setOnClickListener(null);
    flSettingView = null;
    flStartView.setOnClickListener(null);
    flStartView = null;
  }
}
