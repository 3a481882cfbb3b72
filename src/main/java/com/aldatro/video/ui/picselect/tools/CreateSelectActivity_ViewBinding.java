/*
 * Wires the activity's views and click handlers to a root view and later releases them. The
 * constructor looks up each required view by id and stores it in the activity's fields. It
 * attaches click listeners to the three tab frames and the back frame, and each listener calls
 * onViewClick. It keeps its own references to those four views so unbind can detach their
 * listeners. unbind clears the activity fields and the listeners, and it may run only once.
 */
package com.aldatro.video.ui.picselect.tools;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class CreateSelectActivity_ViewBinding implements Unbinder {
  /**
   * Cleared to null by unbind, which marks the bindings as released.
   */
  private CreateSelectActivity target;

  private View viewFlEmo;

  private View viewFlProduct;

  private View viewFlCreate;

  /**
   * The back frame has no field on the activity, so this reference is the only handle unbind has
   * for removing its listener.
   */
  private View viewFlBack;

  @UiThread
  public CreateSelectActivity_ViewBinding(final CreateSelectActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method for the error raised when the id is absent
    // from the layout.
    view = ViewFinder.findRequiredView(source, R.id.fl_emo, "field 'flEmo' and method 'onViewClick'");
    target.flEmo = ViewFinder.castView(view, R.id.fl_emo, "field 'flEmo'", FrameLayout.class);
    viewFlEmo = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.fl_product, "field 'flProduct' and method 'onViewClick'");
    target.flProduct = ViewFinder.castView(view, R.id.fl_product, "field 'flProduct'", FrameLayout.class);
    viewFlProduct = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.fl_create, "field 'flCreate' and method 'onViewClick'");
    target.flCreate = ViewFinder.castView(view, R.id.fl_create, "field 'flCreate'", FrameLayout.class);
    viewFlCreate = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.vEmoBg = ViewFinder.findRequiredView(source, R.id.v_emo_bg, "field 'vEmoBg'");
    target.vProductBg = ViewFinder.findRequiredView(source, R.id.v_product_bg, "field 'vProductBg'");
    target.vCreateBg = ViewFinder.findRequiredView(source, R.id.v_create_bg, "field 'vCreateBg'");
    target.viewPager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    // Only a click listener is bound here; no activity field receives this view.
    view = ViewFinder.findRequiredView(source, R.id.fl_back, "method 'onViewClick'");
    viewFlBack = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateSelectActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flEmo = null;
    target.flProduct = null;
    target.flCreate = null;
    target.vEmoBg = null;
    target.vProductBg = null;
    target.vCreateBg = null;
    target.viewPager = null;

    // Listeners are removed so the views no longer call back into the released activity.
    viewFlEmo.setOnClickListener(null);
    viewFlEmo = null;
    viewFlProduct.setOnClickListener(null);
    viewFlProduct = null;
    viewFlCreate.setOnClickListener(null);
    viewFlCreate = null;
    viewFlBack.setOnClickListener(null);
    viewFlBack = null;
  }
}
