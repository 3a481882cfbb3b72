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

import e.b_2;
import e.c_2;

/**
 * Same pattern as SignActivity_ViewBinding. It binds UserFilterActivity's fields and sends
 * iv_close, btn_output and tv_reset to onViewClicked. These are the three ids its switch handles.
 */
public class UserFilterActivity_ViewBinding implements Unbinder {
  private UserFilterActivity target;

  private View ivCloseView;

  private View btnOutputView;

  private View tvResetView;

  @UiThread
  public UserFilterActivity_ViewBinding(UserFilterActivity target, View source) {
    this.target = target;

    target.bannerContainer = c_2.c(source, R.ViewIds.banner_container, "field 'bannerContainer'", FrameLayout.class);
    View view;
    // Kept in a field so unbind can remove the listener. The listener holds the activity through
    // the captured target parameter.
    view = c_2.b(source, R.ViewIds.iv_close, "field 'ivClose' and method 'onViewClicked'");
    target.ivClose = c_2.a(view, R.ViewIds.iv_close, "field 'ivClose'", ImageView.class);
    ivCloseView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = c_2.b(source, R.ViewIds.btn_output, "field 'btnOutput' and method 'onViewClicked'");
    target.btnOutput = c_2.a(view, R.ViewIds.btn_output, "field 'btnOutput'", Button.class);
    btnOutputView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.ivAdClose = c_2.c(source, R.ViewIds.iv_ad_close, "field 'ivAdClose'", ImageView.class);
    target.ivDefFilter = c_2.c(source, R.ViewIds.iv_def_filter, "field 'ivDefFilter'", ImageView.class);
    target.moveLayout = c_2.c(source, R.ViewIds.moveLayout, "field 'moveLayout'", MoveLayout.class);
    target.rlMainVideo = c_2.c(source, R.ViewIds.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    target.mGridView = c_2.c(source, R.ViewIds.mGridView, "field 'mGridView'", GridView.class);
    target.bubbleSeekBar = c_2.c(source, R.ViewIds.bubbleSeekBar, "field 'bubbleSeekBar'", BubbleSeekBar.class);
    view = c_2.b(source, R.ViewIds.tv_reset, "field 'tvReset' and method 'onViewClicked'");
    target.tvReset = c_2.a(view, R.ViewIds.tv_reset, "field 'tvReset'", TextView.class);
    tvResetView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UserFilterActivity target = this.target;
    // Calling unbind a second time throws. this.target is cleared before the fields.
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

    // Removing the listeners releases the activity reference the anonymous listeners keep.
    ivCloseView.setOnClickListener(null);
    ivCloseView = null;
    btnOutputView.setOnClickListener(null);
    btnOutputView = null;
    tvResetView.setOnClickListener(null);
    tvResetView = null;
  }
}
