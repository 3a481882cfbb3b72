/*
 * Binds the home screen's views to HomeFragment fields and sends clicks on five views to its
 * onViewClick, in the ButterKnife generated-binding style. The constructor looks up each view in
 * the source hierarchy when the binding is created, and unbind later clears the fields and
 * listeners. These two steps must happen in that order, once each.
 */
package com.aldatro.video.ui.fragments.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.airbnb.lottie.LottieAnimationView;
import com.douchuangzuo.ttcreate.R;
import com.widget.GXViewPagerIndicator;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class HomeFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind runs; a null value afterwards marks the binding as cleared.
   */
  private HomeFragment target;

  /**
   * The clickable views are kept here, not only in the fragment, so unbind can detach their
   * listeners; btn_output and iv_course have no fragment field at all.
   */
  private View ivVipView;

  private View ivArrowRightView;

  private View llChuangzuoView;

  private View btnOutputView;

  private View ivCourseView;

  @UiThread
  public HomeFragment_ViewBinding(final HomeFragment target, View source) {
    this.target = target;

    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'ivLogo'", ImageView.class);
    View view;
    // findRequiredView throws if the id is absent from source, so a layout missing any bound id
    // fails at bind time rather than later with a null field.
    view = Utils.findRequiredView(source, R.id.iv_vip, "field 'ivVip' and method 'onViewClick'");
    target.ivVip = Utils.castView(view, R.id.iv_vip, "field 'ivVip'", ImageView.class);
    ivVipView = view;
    // The debouncing listener filters rapid repeat clicks before forwarding them to onViewClick,
    // which must tell the views apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_arrow_right, "field 'ivArrowRight' and method 'onViewClick'");
    target.ivArrowRight = Utils.castView(view, R.id.iv_arrow_right, "field 'ivArrowRight'", ImageView.class);
    ivArrowRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.tvDraftsSize = Utils.findRequiredViewAsType(source, R.id.tv_drafts_size, "field 'tvDraftsSize'", TextView.class);
    target.rvDrafts = Utils.findRequiredViewAsType(source, R.id.rv_drafts, "field 'rvDrafts'", RecyclerView.class);
    target.llDaogao = Utils.findRequiredViewAsType(source, R.id.ll_caogao, "field 'llDaogao'", LinearLayout.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", GXViewPagerIndicator.class);
    target.vpGrid = Utils.findRequiredViewAsType(source, R.id.rv_grid, "field 'vpGrid'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.ll_chuangzuo, "field 'llChuangzuo' and method 'onViewClick'");
    // Stored as a plain View, so no cast is needed.
    target.llChuangzuo = view;
    llChuangzuoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.animationView = Utils.findRequiredViewAsType(source, R.id.animationView, "field 'animationView'", LottieAnimationView.class);
    view = Utils.findRequiredView(source, R.id.btn_output, "method 'onViewClick'");
    btnOutputView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_course, "method 'onViewClick'");
    ivCourseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeFragment target = this.target;
    // target is nulled before anything else, so a second call throws instead of touching the
    // fragment again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's fields drops its references to the views of this hierarchy.
    target.ivLogo = null;
    target.ivVip = null;
    target.ivArrowRight = null;
    target.tvDraftsSize = null;
    target.rvDrafts = null;
    target.llDaogao = null;
    target.indicator = null;
    target.vpGrid = null;
    target.llChuangzuo = null;
    target.animationView = null;

    // Removing the listeners breaks the path from each view back to the fragment through the
    // anonymous listener classes.
    ivVipView.setOnClickListener(null);
    ivVipView = null;
    ivArrowRightView.setOnClickListener(null);
    ivArrowRightView = null;
    llChuangzuoView.setOnClickListener(null);
    llChuangzuoView = null;
    btnOutputView.setOnClickListener(null);
    btnOutputView = null;
    ivCourseView.setOnClickListener(null);
    ivCourseView = null;
  }
}
