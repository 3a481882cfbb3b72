/*
 * Binds UserFilterActivity's views to its @BindView fields and sends clicks on close, output and
 * reset to its onViewClicked handler, which tells them apart by id. The constructor throws if any
 * id is missing or has the wrong view type. The three clickable views are kept here so unbind can
 * detach their listeners. unbind clears target first, so a second call throws.
 */
package com.aldatro.video.ui.img.views;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.widget.sign.MoveLayout;
import com.widget.BubbleSeekBar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class UserFilterActivity_ViewBinding implements Unbinder {
  private UserFilterActivity target;

  private View ivCloseView;

  private View btnOutputView;

  /**
   * Kept only so unbind can remove the listener set on the reset text view.
   */
  private View tvResetView;

  /**
   * Runs once per activity, after its layout is set; the anonymous listeners capture target, so
   * they keep the activity reachable until unbind clears them.
   */
  @UiThread
  public UserFilterActivity_ViewBinding(UserFilterActivity target, View source) {
    this.target = target;

    target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onViewClicked'");
    target.ivClose = Utils.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
    ivCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_output, "field 'btnOutput' and method 'onViewClicked'");
    target.btnOutput = Utils.castView(view, R.id.btn_output, "field 'btnOutput'", Button.class);
    btnOutputView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.ivAdClose = Utils.findRequiredViewAsType(source, R.id.iv_ad_close, "field 'ivAdClose'", ImageView.class);
    target.ivDefFilter = Utils.findRequiredViewAsType(source, R.id.iv_def_filter, "field 'ivDefFilter'", ImageView.class);
    target.moveLayout = Utils.findRequiredViewAsType(source, R.id.moveLayout, "field 'moveLayout'", MoveLayout.class);
    target.rlMainVideo = Utils.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    target.mGridView = Utils.findRequiredViewAsType(source, R.id.mGridView, "field 'mGridView'", GridView.class);
    target.bubbleSeekBar = Utils.findRequiredViewAsType(source, R.id.bubbleSeekBar, "field 'bubbleSeekBar'", BubbleSeekBar.class);
    // The reset text is clickable like the two buttons; the activity's switch maps its id to
    // resetFilters.
    view = Utils.findRequiredView(source, R.id.tv_reset, "field 'tvReset' and method 'onViewClicked'");
    target.tvReset = Utils.castView(view, R.id.tv_reset, "field 'tvReset'", TextView.class);
    tvResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  /**
   * Nulls the ten bound fields so the activity no longer holds its views, after marking this
   * binding as used up.
   */
  @Override
  @CallSuper
  public void unbind() {
    UserFilterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bannerContainer = null;
    target.ivClose = null;
    target.btnOutput = null;
    target.ivAdClose = null;
    target.ivDefFilter = null;
    target.moveLayout = null;
    target.rlMainVideo = null;
    target.mGridView = null;
    target.bubbleSeekBar = null;
    target.tvReset = null;

    // Listeners are detached before the stored views are dropped, so no view keeps calling into
    // the activity.
    ivCloseView.setOnClickListener(null);
    ivCloseView = null;
    btnOutputView.setOnClickListener(null);
    btnOutputView = null;
    tvResetView.setOnClickListener(null);
    tvResetView = null;
  }
}
