/*
 * Binds SignActivity's layout views to its fields, sends clicks on the close, output and clean
 * views to the activity's single onViewClicked handler, and undoes all of it in unbind. The
 * constructor looks up each id under the given source view, checks it against the field's declared
 * type and stores it on the target. The three clickable views are also kept in this object's own
 * fields so that unbind can detach their listeners. unbind may run only once after construction,
 * because it clears target and a second call finds it null and throws.
 */
package com.aldatro.video.ui.img;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.widget.sign.LinePathView;
import com.aldatro.video.widget.sign.MoveLayout;
import com.widget.BubbleSeekBar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SignActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled; unbind sets this to null, which is how it detects being
   * called twice.
   */
  private SignActivity target;

  /**
   * Kept only so unbind can remove the click listener attached to the close view.
   */
  private View ivCloseView;

  /**
   * Kept only so unbind can remove the click listener attached to the output button.
   */
  private View btnOutputView;

  /**
   * Kept only so unbind can remove the click listener attached to the clean view.
   */
  private View ivCleanView;

  /**
   * Every lookup here is a required one: Butterknife throws IllegalStateException naming the field
   * if an id is missing from source or points at a view of another type, so a layout edit that
   * drops or retypes one of these ids fails at bind time, not later in use.
   */
  @UiThread
  public SignActivity_ViewBinding(SignActivity target, View source) {
    this.target = target;

    target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    View view;
    // A clickable view is fetched once, then cast for the field and also kept for listener
    // removal; the description names both the field and the handler so an error points at either
    // use.
    view = Utils.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onViewClicked'");
    target.ivClose = Utils.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
    ivCloseView = view;
    // The debouncing listener drops a repeat click that arrives before the previous one has been
    // dispatched, then forwards the view, so onViewClicked can tell the three views apart by id.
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
    // Views without a click binding are looked up and type-checked in a single call.
    target.ivAdClose = Utils.findRequiredViewAsType(source, R.id.iv_ad_close, "field 'ivAdClose'", ImageView.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'videoView'", RelativeLayout.class);
    target.linePath = Utils.findRequiredViewAsType(source, R.id.linePath, "field 'linePath'", LinePathView.class);
    target.moveLayout = Utils.findRequiredViewAsType(source, R.id.moveLayout, "field 'moveLayout'", MoveLayout.class);
    target.rlMainVideo = Utils.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.iv_clean, "field 'ivClean' and method 'onViewClicked'");
    target.ivClean = Utils.castView(view, R.id.iv_clean, "field 'ivClean'", ImageView.class);
    ivCleanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.rbShowRect = Utils.findRequiredViewAsType(source, R.id.rb_show_rect, "field 'rbShowRect'", ImageView.class);
    target.ivSignBg = Utils.findRequiredViewAsType(source, R.id.iv_sign_bg, "field 'ivSignBg'", ImageView.class);
    target.rlClipContainer = Utils.findRequiredViewAsType(source, R.id.rl_clip_container, "field 'rlClipContainer'", RelativeLayout.class);
    target.rlSignBgs = Utils.findRequiredViewAsType(source, R.id.rl_sign_bgs, "field 'rlSignBgs'", RelativeLayout.class);
    target.pagerTabStrip = Utils.findRequiredViewAsType(source, R.id.pagerTabStrip, "field 'pagerTabStrip'", PagerTabStrip.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    target.llPaintParams = Utils.findRequiredViewAsType(source, R.id.ll_paint_params, "field 'llPaintParams'", LinearLayout.class);
    target.rlColors = Utils.findRequiredViewAsType(source, R.id.rl_colors, "field 'rlColors'", RecyclerView.class);
    target.bubbleSeekBar = Utils.findRequiredViewAsType(source, R.id.bubbleSeekBar, "field 'bubbleSeekBar'", BubbleSeekBar.class);
    target.llTopSeekbar = Utils.findRequiredViewAsType(source, R.id.ll_top_seekbar, "field 'llTopSeekbar'", LinearLayout.class);
    target.rbImgs = Utils.findRequiredViewAsType(source, R.id.rb_imgs, "field 'rbImgs'", RadioButton.class);
    target.rbRemove = Utils.findRequiredViewAsType(source, R.id.rb_remove, "field 'rbRemove'", RadioButton.class);
    target.rbDuration = Utils.findRequiredViewAsType(source, R.id.rb_duration, "field 'rbDuration'", RadioButton.class);
    target.rgFunction = Utils.findRequiredViewAsType(source, R.id.rg_function, "field 'rgFunction'", RadioGroup.class);
    target.rvColorsShade = Utils.findRequiredViewAsType(source, R.id.rv_colors_shade, "field 'rvColorsShade'", RecyclerView.class);
    target.bubbleSeekBarShadeRadius = Utils.findRequiredViewAsType(source, R.id.bubbleSeekBar_shade_radius, "field 'bubbleSeekBarShadeRadius'", BubbleSeekBar.class);
    target.bubbleSeekBarShadeX = Utils.findRequiredViewAsType(source, R.id.bubbleSeekBar_shade_x, "field 'bubbleSeekBarShadeX'", BubbleSeekBar.class);
    target.bubbleSeekBarShadeY = Utils.findRequiredViewAsType(source, R.id.bubbleSeekBar_shade_y, "field 'bubbleSeekBarShadeY'", BubbleSeekBar.class);
    // rlPainShade, rlPainShade2 and vShadePreview are bound with no cast, so any View type at
    // those ids is accepted.
    target.rlPainShade = Utils.findRequiredView(source, R.id.rl_pain_shade, "field 'rlPainShade'");
    target.rlPainShade2 = Utils.findRequiredView(source, R.id.rl_pain_shade2, "field 'rlPainShade2'");
    target.circleShadeBg = Utils.findRequiredViewAsType(source, R.id.circle_shade_bg, "field 'circleShadeBg'", ImageView.class);
    target.lineShadeBg = Utils.findRequiredViewAsType(source, R.id.line_shade_bg, "field 'lineShadeBg'", ImageView.class);
    target.rvColorsShade2 = Utils.findRequiredViewAsType(source, R.id.rv_colors_shade2, "field 'rvColorsShade2'", RecyclerView.class);
    target.rlCircle = Utils.findRequiredViewAsType(source, R.id.rl_circle, "field 'rlCircle'", RelativeLayout.class);
    target.rlLine = Utils.findRequiredViewAsType(source, R.id.rl_line, "field 'rlLine'", RelativeLayout.class);
    target.vShadePreview = Utils.findRequiredView(source, R.id.v_shade_preview, "field 'vShadePreview'");
  }

  /**
   * Clears this.target before anything else so that a second call throws instead of running again,
   * then nulls every bound field so the activity stops holding its views.
   */
  @Override
  @CallSuper
  public void unbind() {
    SignActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bannerContainer = null;
    target.ivClose = null;
    target.btnOutput = null;
    target.ivAdClose = null;
    target.videoView = null;
    target.linePath = null;
    target.moveLayout = null;
    target.rlMainVideo = null;
    target.ivClean = null;
    target.rbShowRect = null;
    target.ivSignBg = null;
    target.rlClipContainer = null;
    target.rlSignBgs = null;
    target.pagerTabStrip = null;
    target.viewPager = null;
    target.llPaintParams = null;
    target.rlColors = null;
    target.bubbleSeekBar = null;
    target.llTopSeekbar = null;
    target.rbImgs = null;
    target.rbRemove = null;
    target.rbDuration = null;
    target.rgFunction = null;
    target.rvColorsShade = null;
    target.bubbleSeekBarShadeRadius = null;
    target.bubbleSeekBarShadeX = null;
    target.bubbleSeekBarShadeY = null;
    target.rlPainShade = null;
    target.rlPainShade2 = null;
    target.circleShadeBg = null;
    target.lineShadeBg = null;
    target.rvColorsShade2 = null;
    target.rlCircle = null;
    target.rlLine = null;
    target.vShadePreview = null;

    // The anonymous listeners hold a reference to the activity, so they are detached before the
    // stored views are dropped; nulling the field alone would leave each view still calling into
    // the activity.
    ivCloseView.setOnClickListener(null);
    ivCloseView = null;
    btnOutputView.setOnClickListener(null);
    btnOutputView = null;
    ivCleanView.setOnClickListener(null);
    ivCleanView = null;
  }
}
