/*
 * Connects QuickShearActivity to its layout through ButterKnife. The constructor looks up each
 * view by id, assigns it to the activity field and, for ten views, also keeps the view locally and
 * routes its clicks through a debouncing listener to target.onViewClick. unbind reverses this: it
 * clears every activity field, detaches each stored click listener and drops its reference. The
 * constructor must run once after the layout is set, and unbind at most once afterwards.
 */
package com.aldatro.video.ui.quickshear;

import android.view.View;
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
import com.meicam.sdk.NvsLiveWindowExt;

public class QuickShearActivity_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null value is how a second unbind call is detected.
   */
  private QuickShearActivity target;

  /**
   * Each of these view fields is kept only so unbind can remove the click listener it was given.
   */
  private View closeView;

  private View outputView;

  private View playView;

  private View preView;

  private View nextView;

  private View multiSelectView;

  private View invalidContainerView;

  private View invalidView;

  private View deleteView;

  private View completedView;

  /**
   * Any id missing from source makes the findRequired calls throw, naming the field in the text
   * passed as the last argument, so the layout must contain every one of these views.
   */
  @UiThread
  public QuickShearActivity_ViewBinding(final QuickShearActivity target, View source) {
    this.target = target;

    // Views with no click handling are found and cast in one step.
    target.liveWindow = Utils.findRequiredViewAsType(source, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
    target.topView = Utils.findRequiredViewAsType(source, R.id.rl_top_head, "field 'topView'", RelativeLayout.class);
    // Reused for every clickable view: found, cast into the activity field, saved for unbind, then
    // given its listener.
    View view;
    view = Utils.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onViewClick'");
    target.ivClose = Utils.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
    closeView = view;
    // The debouncing listener ignores a quick repeat of a click, so a double tap does not run
    // onViewClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Every clickable view shares onViewClick, which has to tell them apart by the view it
        // receives.
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_output, "field 'btnOutput' and method 'onViewClick'");
    target.btnOutput = Utils.castView(view, R.id.btn_output, "field 'btnOutput'", TextView.class);
    outputView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.rlMainVideo = Utils.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    target.rlVideo = Utils.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
    target.tvCurrentTime = Utils.findRequiredViewAsType(source, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
    target.tvTotalTime = Utils.findRequiredViewAsType(source, R.id.tv_total_time, "field 'tvTotalTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_video_play, "field 'ivVideoPlay' and method 'onViewClick'");
    target.ivVideoPlay = Utils.castView(view, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
    playView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_recallPre, "field 'preImageView' and method 'onViewClick'");
    target.preImageView = Utils.castView(view, R.id.iv_recallPre, "field 'preImageView'", ImageView.class);
    preView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_recallNext, "field 'nextImageView' and method 'onViewClick'");
    target.nextImageView = Utils.castView(view, R.id.iv_recallNext, "field 'nextImageView'", ImageView.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    // Only the list reference is bound here; its adapter and layout manager are set elsewhere.
    target.listView = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'listView'", RecyclerView.class);
    target.rlOptionView = Utils.findRequiredViewAsType(source, R.id.rl_option, "field 'rlOptionView'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_multiSelect, "field 'multiSelectTextView' and method 'onViewClick'");
    target.multiSelectTextView = Utils.castView(view, R.id.tv_multiSelect, "field 'multiSelectTextView'", TextView.class);
    multiSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    // The invalid container is both a bound field and a click target, separate from the inner
    // llInvalidView below.
    view = Utils.findRequiredView(source, R.id.ll_invalidContainer, "field 'llInvalidContainerView' and method 'onViewClick'");
    target.llInvalidContainerView = Utils.castView(view, R.id.ll_invalidContainer, "field 'llInvalidContainerView'", LinearLayout.class);
    invalidContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.invalidTextView = Utils.findRequiredViewAsType(source, R.id.tv_invalid, "field 'invalidTextView'", TextView.class);
    target.rlSubOptionView = Utils.findRequiredViewAsType(source, R.id.rl_subOption, "field 'rlSubOptionView'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.ll_invalid, "field 'llInvalidView' and method 'onViewClick'");
    target.llInvalidView = Utils.castView(view, R.id.ll_invalid, "field 'llInvalidView'", LinearLayout.class);
    invalidView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_delete, "field 'llDeleteView' and method 'onViewClick'");
    target.llDeleteView = Utils.castView(view, R.id.ll_delete, "field 'llDeleteView'", LinearLayout.class);
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_completed, "field 'completedTextView' and method 'onViewClick'");
    target.completedTextView = Utils.castView(view, R.id.tv_completed, "field 'completedTextView'", TextView.class);
    completedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  /**
   * Subclasses overriding unbind must call super so these references are released.
   */
  @Override
  @CallSuper
  public void unbind() {
    QuickShearActivity target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so this binding keeps no hold on the activity.
    this.target = null;

    // Nulling the fields lets the activity's views be garbage-collected even if the activity
    // object outlives them.
    target.liveWindow = null;
    target.topView = null;
    target.ivClose = null;
    target.btnOutput = null;
    target.rlMainVideo = null;
    target.rlVideo = null;
    target.tvCurrentTime = null;
    target.tvTotalTime = null;
    target.ivVideoPlay = null;
    target.preImageView = null;
    target.nextImageView = null;
    target.listView = null;
    target.rlOptionView = null;
    target.multiSelectTextView = null;
    target.llInvalidContainerView = null;
    target.invalidTextView = null;
    target.rlSubOptionView = null;
    target.llInvalidView = null;
    target.llDeleteView = null;
    target.completedTextView = null;

    // Removing the listeners drops the inner classes that reference target, then the view
    // references are released.
    closeView.setOnClickListener(null);
    closeView = null;
    outputView.setOnClickListener(null);
    outputView = null;
    playView.setOnClickListener(null);
    playView = null;
    preView.setOnClickListener(null);
    preView = null;
    nextView.setOnClickListener(null);
    nextView = null;
    multiSelectView.setOnClickListener(null);
    multiSelectView = null;
    invalidContainerView.setOnClickListener(null);
    invalidContainerView = null;
    invalidView.setOnClickListener(null);
    invalidView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    completedView.setOnClickListener(null);
    completedView = null;
  }
}
