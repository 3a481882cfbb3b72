/*
 * Wires MineFragment's view fields and click handling for one inflated layout. The constructor
 * looks up each required view by id, stores it in the fragment's fields, and routes taps on five
 * views to MineFragment.onViewClick. The clickable views are also kept here so unbind can detach
 * their listeners. unbind clears the fragment's fields as well and can succeed only once per
 * binding.
 */
package com.aldatro.video.ui.fragments.mine;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import binding.ClickListener;
import binding.ViewFinder;

public class MineFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first in unbind; a null value marks a binding that has
   * already been released.
   */
  private MineFragment target;

  /**
   * These view references exist only so unbind can remove the listener set on each clickable view.
   */
  private View settingView;

  private View rivWxView;

  private View loginView;

  private View vipView;

  private View reportView;

  @UiThread
  public MineFragment_ViewBinding(final MineFragment target, View source) {
    this.target = target;

    // The description string names the field and the handler method that depend on this id.
    View view = ViewFinder.findRequiredView(source, R.id.iv_setting, "field 'ivSetting' and method 'onViewClick'");
    target.ivSetting = ViewFinder.castView(view, R.id.iv_setting, "field 'ivSetting'", ImageView.class);
    settingView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    // Views without a click handler are looked up and cast to their type in one call.
    target.ivVipLogo = ViewFinder.findRequiredViewAsType(source, R.id.iv_vip_logo, "field 'ivVipLogo'", ImageView.class);
    view = ViewFinder.findRequiredView(source, R.id.riv_wx, "field 'rivWx' and method 'onViewClick'");
    target.rivWx = ViewFinder.castView(view, R.id.riv_wx, "field 'rivWx'", ImageView.class);
    rivWxView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.ivHeadDefault = ViewFinder.findRequiredViewAsType(source, R.id.iv_head_default, "field 'ivHeadDefault'", ImageView.class);
    view = ViewFinder.findRequiredView(source, R.id.tv_login, "field 'tvLogin' and method 'onViewClick'");
    target.tvLogin = ViewFinder.castView(view, R.id.tv_login, "field 'tvLogin'", TextView.class);
    loginView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.tvVipTips = ViewFinder.findRequiredViewAsType(source, R.id.tv_vip_tips, "field 'tvVipTips'", TextView.class);
    target.tvVipTitle = ViewFinder.findRequiredViewAsType(source, R.id.tv_vip_title, "field 'tvVipTitle'", TextView.class);
    view = ViewFinder.findRequiredView(source, R.id.ll_vip, "field 'llVip' and method 'onViewClick'");
    target.llVip = ViewFinder.castView(view, R.id.ll_vip, "field 'llVip'", LinearLayout.class);
    vipView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.viewpagertab = ViewFinder.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
    target.tvEdit = ViewFinder.findRequiredViewAsType(source, R.id.tv_edit, "field 'tvEdit'", TextView.class);
    target.viewpager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
    // The report view gets a listener but no field, so MineFragment reaches it only through its id
    // in onViewClick.
    view = ViewFinder.findRequiredView(source, R.id.iv_report, "method 'onViewClick'");
    reportView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read and nulled before anything is cleared, so a second unbind throws instead
    // of touching fields that are already null.
    MineFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivSetting = null;
    target.ivVipLogo = null;
    target.rivWx = null;
    target.ivHeadDefault = null;
    target.tvLogin = null;
    target.tvVipTips = null;
    target.tvVipTitle = null;
    target.llVip = null;
    target.viewpagertab = null;
    target.tvEdit = null;
    target.viewpager = null;

    // Removing the listeners stops the anonymous handlers, which hold the fragment, from calling
    // into a fragment whose view fields are now null.
    settingView.setOnClickListener(null);
    settingView = null;
    rivWxView.setOnClickListener(null);
    rivWxView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    vipView.setOnClickListener(null);
    vipView = null;
    reportView.setOnClickListener(null);
    reportView = null;
  }
}
