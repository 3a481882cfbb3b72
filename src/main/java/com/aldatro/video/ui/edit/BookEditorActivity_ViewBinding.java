/*
 * Binds the book editor screen's views and click handlers to its activity, on top of the shared
 * editor views bound by the base class. The constructor first lets the base bind, then fills this
 * activity's fields and gives six views a debounced listener that forwards to the activity's
 * onViewClick. unbind clears this class's fields, detaches those listeners, and then hands over to
 * the base class, which clears the shared fields. Each binding can be unbound only once.
 */
package com.aldatro.video.ui.edit;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.TransformView;
import com.aldatro.video.widget.dragview.CropView;
import com.meicam.sdk.NvsLiveWindowExt;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BookEditorActivity_ViewBinding extends BaseEditorActivity_ViewBinding {
  /**
   * Separate from the base class's own target field. Each level clears its own copy, and this one
   * is cleared before super.unbind runs.
   */
  private BookEditorActivity target;

  /**
   * Keeps the clickable views themselves so that unbind can still detach their listeners after the
   * activity's fields have been nulled.
   */
  private View btnOutputView;

  private View ivVideoPlayView;

  private View llBackFuncView;

  private View ivRecallNextView;

  private View ivAddView;

  private View ivRecallPreView;

  @UiThread
  public BookEditorActivity_ViewBinding(final BookEditorActivity target, View source) {
    // The base binds the shared views first. liveWindow, rlDragParent, dragLayout, cropView and
    // the two centre views are looked up again below, with the same source and id, so the fields
    // get the same view a second time.
    super(target, source);

    this.target = target;

    // Reused for each clickable view. The view is found as a plain View, cast for the field, kept
    // for unbind, and then given a listener.
    View view;
    target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_output, "field 'btnOutput' and method 'onViewClick'");
    // The cast is checked after the lookup, so a btn_output that is not a Button fails during
    // binding rather than at first use.
    target.btnOutput = Utils.castView(view, R.id.btn_output, "field 'btnOutput'", Button.class);
    btnOutputView = view;
    // Every listener here forwards to the same onViewClick, so the activity must tell the views
    // apart by v's id. The debouncing base ignores further clicks until a reset it posts to the
    // main thread has run.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.rlMainVideo = Utils.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    target.rlVideo = Utils.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
    target.liveWindow = Utils.findRequiredViewAsType(source, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
    target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    target.tvCurrentTotal = Utils.findRequiredViewAsType(source, R.id.tv_current_total, "field 'tvCurrentTotal'", TextView.class);
    target.tvCurrentTime = Utils.findRequiredViewAsType(source, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_video_play, "field 'ivVideoPlay' and method 'onViewClick'");
    target.ivVideoPlay = Utils.castView(view, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
    ivVideoPlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.rlBottomAction = Utils.findRequiredViewAsType(source, R.id.rl_bottom_action, "field 'rlBottomAction'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.ll_back_func, "field 'llBackFunc' and method 'onViewClick'");
    // llBackFunc is kept as a plain View, so no cast is needed.
    target.llBackFunc = view;
    llBackFuncView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.mPreviewView = Utils.findRequiredView(source, R.id.mPreviewView, "field 'mPreviewView'");
    target.rlEditParent = Utils.findRequiredViewAsType(source, R.id.rl_edit_parent, "field 'rlEditParent'", RelativeLayout.class);
    target.rlEditParent2 = Utils.findRequiredViewAsType(source, R.id.rl_edit_parent2, "field 'rlEditParent2'", RelativeLayout.class);
    target.mTimeLineEditorLayout = Utils.findRequiredViewAsType(source, R.id.mTimeLineEditorLayout, "field 'mTimeLineEditorLayout'", TimelineEditorLayout.class);
    target.mBookPageRecyclerView = Utils.findRequiredViewAsType(source, R.id.mBookPageRecyclerView, "field 'mBookPageRecyclerView'", RecyclerView.class);
    target.rlDragParent = Utils.findRequiredViewAsType(source, R.id.rl_drag_parent, "field 'rlDragParent'", TransformView.class);
    target.dragLayout = Utils.findRequiredViewAsType(source, R.id.dragLayout, "field 'dragLayout'", DragLayout.class);
    target.cropView = Utils.findRequiredViewAsType(source, R.id.crop_view, "field 'cropView'", CropView.class);
    target.tvOOMTips = Utils.findRequiredViewAsType(source, R.id.tv_oom_tips, "field 'tvOOMTips'", TextView.class);
    target.rlYCenter = Utils.findRequiredView(source, R.id.rl_y_center, "field 'rlYCenter'");
    target.rlXCenter = Utils.findRequiredView(source, R.id.rl_x_center, "field 'rlXCenter'");
    target.rlTipLayout = Utils.findRequiredView(source, R.id.rl_tip_layout, "field 'rlTipLayout'");
    view = Utils.findRequiredView(source, R.id.iv_recallPre, "field 'ivRecallPre' and method 'onViewClick'");
    target.ivRecallPre = Utils.castView(view, R.id.iv_recallPre, "field 'ivRecallPre'", ImageView.class);
    ivRecallPreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_recallNext, "field 'ivRecallNext' and method 'onViewClick'");
    target.ivRecallNext = Utils.castView(view, R.id.iv_recallNext, "field 'ivRecallNext'", ImageView.class);
    ivRecallNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    // iv_add only gets a click handler and is not written to any activity field, so ivAddView is
    // its only handle.
    view = Utils.findRequiredView(source, R.id.iv_add, "method 'onViewClick'");
    ivAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    BookEditorActivity target = this.target;
    // Throwing before anything is cleared means a double unbind leaves the listeners in place and
    // reports the misuse.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Also nulls fields the base binding set. super.unbind clears those shared fields again, and
    // they stay null.
    target.ivClose = null;
    target.btnOutput = null;
    target.rlMainVideo = null;
    target.rlVideo = null;
    target.liveWindow = null;
    target.bannerContainer = null;
    target.tvCurrentTotal = null;
    target.tvCurrentTime = null;
    target.ivVideoPlay = null;
    target.rlBottomAction = null;
    target.llBackFunc = null;
    target.mPreviewView = null;
    target.rlEditParent = null;
    target.rlEditParent2 = null;
    target.mTimeLineEditorLayout = null;
    target.mBookPageRecyclerView = null;
    target.rlDragParent = null;
    target.dragLayout = null;
    target.cropView = null;
    target.tvOOMTips = null;
    target.rlYCenter = null;
    target.rlXCenter = null;
    target.rlTipLayout = null;
    target.ivRecallPre = null;
    target.ivRecallNext = null;

    // Each anonymous listener holds the final target. Removing it stops these views from keeping
    // the activity reachable.
    btnOutputView.setOnClickListener(null);
    btnOutputView = null;
    ivVideoPlayView.setOnClickListener(null);
    ivVideoPlayView = null;
    llBackFuncView.setOnClickListener(null);
    llBackFuncView = null;
    ivRecallPreView.setOnClickListener(null);
    ivRecallPreView = null;
    ivRecallNextView.setOnClickListener(null);
    ivRecallNextView = null;
    ivAddView.setOnClickListener(null);
    ivAddView = null;

    // Runs last, after this class has finished its own clearing. The base checks its own target
    // and throws if that was already cleared.
    super.unbind();
  }
}
