/*
 * Binds NewVipActivity's annotated fields to views in its layout and sends clicks from seven of
 * those views to onViewClick through debouncing listeners. The constructor finds each view, casts
 * it to the field's type, and keeps the clickable ones in its own fields. unbind later uses those
 * fields to detach the listeners and clear all target fields. The target field is the marker for
 * being bound: after one unbind it is null, and a second unbind throws.
 */
package com.aldatro.video.widget;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

/**
 * One instance per bound activity. It has to be created on the UI thread, and it stays usable
 * until unbind is called.
 */
public class NewVipActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which makes a repeated unbind fail fast.
   */
  private NewVipActivity target;

  /**
   * The clickable views are kept here only so unbind can remove their listeners.
   */
  private View closeView;

  private View oneItemClickView;

  private View twoItemClickView;

  private View threeItemClickView;

  private View sureView;

  private View payWayView;

  private View agreementView;

  @UiThread
  public NewVipActivity_ViewBinding(final NewVipActivity target, View source) {
    this.target = target;

    View view;
    // ButterKnife's required lookups throw when the id is missing or the view has the wrong type.
    // The message text names the field that failed.
    target.previewListView = Utils.findRequiredViewAsType(source, R.id.rv_preview, "field 'previewListView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.iv_close, "field 'closeImageView' and method 'onViewClick'");
    target.closeImageView = Utils.castView(view, R.id.iv_close, "field 'closeImageView'", ImageView.class);
    closeView = view;
    // ButterKnife's debouncing listener drops a quick repeat click before it is re-enabled, so one
    // tap cannot start two payments from btn_sure.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.vs_1, "field 'oneItemView' and method 'onViewClick'");
    target.oneItemView = Utils.castView(view, R.id.vs_1, "field 'oneItemView'", VipDisplayItemView.class);
    oneItemClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.vs_2, "field 'twoItemView' and method 'onViewClick'");
    target.twoItemView = Utils.castView(view, R.id.vs_2, "field 'twoItemView'", VipDisplayItemView.class);
    twoItemClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.vs_3, "field 'threeItemView' and method 'onViewClick'");
    target.threeItemView = Utils.castView(view, R.id.vs_3, "field 'threeItemView'", VipDisplayItemView.class);
    threeItemClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    // The label view is bound for updates only and gets no click listener.
    target.payWayTextView = Utils.findRequiredViewAsType(source, R.id.tv_pay_way, "field 'payWayTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_sure, "field 'confirmButton' and method 'onViewClick'");
    target.confirmButton = Utils.castView(view, R.id.btn_sure, "field 'confirmButton'", Button.class);
    sureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_pay_way, "field 'payContainer' and method 'onViewClick'");
    target.payContainer = Utils.castView(view, R.id.rl_pay_way, "field 'payContainer'", RelativeLayout.class);
    payWayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_agreement, "field 'agreementLayout' and method 'onViewClick'");
    target.agreementLayout = Utils.castView(view, R.id.ll_agreement, "field 'agreementLayout'", LinearLayout.class);
    agreementView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NewVipActivity target = this.target;
    // A second unbind throws instead of doing nothing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the activity's references to the views after unbinding.
    target.previewListView = null;
    target.closeImageView = null;
    target.oneItemView = null;
    target.twoItemView = null;
    target.threeItemView = null;
    target.payWayTextView = null;
    target.confirmButton = null;
    target.payContainer = null;
    target.agreementLayout = null;

    // Removing the listeners breaks the view-to-binding link, so the detached views no longer
    // point back at the activity.
    closeView.setOnClickListener(null);
    closeView = null;
    oneItemClickView.setOnClickListener(null);
    oneItemClickView = null;
    twoItemClickView.setOnClickListener(null);
    twoItemClickView = null;
    threeItemClickView.setOnClickListener(null);
    threeItemClickView = null;
    sureView.setOnClickListener(null);
    sureView = null;
    payWayView.setOnClickListener(null);
    payWayView = null;
    agreementView.setOnClickListener(null);
    agreementView = null;
  }
}
