/*
 * Binds the puzzle activity's layout views into fields of the target activity and sends clicks on
 * four of them (output button, play icon, resolution row, play-order row) to target.onViewClick.
 * The constructor lets the base binding run first, then looks up each required view in source and
 * stores it on the target. Each clickable view is also kept in a field of this binding so unbind
 * can take its listener off again. unbind clears the target's fields, detaches the four listeners
 * and then calls the base unbind; it works only once, since it nulls target.
 */
package com.aldatro.video.ui.edit.puzzle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.view.ResolutionView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.VipTipView;

import binding.ClickListener;
import binding.ViewFinder;

public class PuzzleActivity_ViewBinding extends BasePuzzleActivity_ViewBinding {
  /**
   * Holds the activity until unbind; a null value here marks the bindings as already cleared.
   */
  private PuzzleActivity target;

  /**
   * Clickable views are kept here, apart from the target's typed fields, so unbind can remove
   * their listeners.
   */
  private View btnOutputView;

  private View ivVideoPlayView;

  private View llResolutionView;

  private View llPlayOrderView;

  @UiThread
  public PuzzleActivity_ViewBinding(PuzzleActivity target, View source) {
    // The base binding runs first, so its bindings on the same target exist before this class adds
    // its own.
    super(target, source);

    this.target = target;

    target.ivClose = ViewFinder.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    View view;
    // The view is looked up once and reused: it is cast for the typed field and also used as the
    // click source.
    view = ViewFinder.findRequiredView(source, R.id.btn_output, "field 'btnOutput' and method 'onViewClick'");
    target.btnOutput = ViewFinder.castView(view, R.id.btn_output, "field 'btnOutput'", TextView.class);
    btnOutputView = view;
    // The anonymous listener captures target, so the view refers to the activity until unbind
    // removes the listener.
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.rlMainVideo = ViewFinder.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    target.rlVideo = ViewFinder.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
    target.bannerContainer = ViewFinder.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    target.tvCurrentTotal = ViewFinder.findRequiredViewAsType(source, R.id.tv_current_total, "field 'tvCurrentTotal'", TextView.class);
    target.tvCurrentTime = ViewFinder.findRequiredViewAsType(source, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
    view = ViewFinder.findRequiredView(source, R.id.iv_video_play, "field 'ivVideoPlay' and method 'onViewClick'");
    target.ivVideoPlay = ViewFinder.castView(view, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
    ivVideoPlayView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    // mPreviewView is bound as a plain View, with no type cast.
    target.mPreviewView = ViewFinder.findRequiredView(source, R.id.mPreviewView, "field 'mPreviewView'");
    target.rlEditParent = ViewFinder.findRequiredViewAsType(source, R.id.rl_edit_parent, "field 'rlEditParent'", RelativeLayout.class);
    target.mTimeLineEditorLayout = ViewFinder.findRequiredViewAsType(source, R.id.mTimeLineEditorLayout, "field 'mTimeLineEditorLayout'", TimelineEditorLayout.class);
    target.rlItemView = ViewFinder.findRequiredViewAsType(source, R.id.rl_item_view, "field 'rlItemView'", RelativeLayout.class);
    view = ViewFinder.findRequiredView(source, R.id.ll_resolution, "field 'llResolution' and method 'onViewClick'");
    target.llResolution = ViewFinder.castView(view, R.id.ll_resolution, "field 'llResolution'", LinearLayout.class);
    llResolutionView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.tvResolution = ViewFinder.findRequiredViewAsType(source, R.id.tv_resolution, "field 'tvResolution'", TextView.class);
    target.ivResolution = ViewFinder.findRequiredViewAsType(source, R.id.iv_resolution, "field 'ivResolution'", ImageView.class);
    target.vResolution = ViewFinder.findRequiredViewAsType(source, R.id.v_resolution, "field 'vResolution'", ResolutionView.class);
    target.menuRV = ViewFinder.findRequiredViewAsType(source, R.id.menuView, "field 'menuRV'", RecyclerView.class);
    target.layoutSort = ViewFinder.findRequiredViewAsType(source, R.id.layout_sort, "field 'layoutSort'", ViewGroup.class);
    target.ivOrder = ViewFinder.findRequiredViewAsType(source, R.id.iv_order, "field 'ivOrder'", ImageView.class);
    target.vipTipsView = ViewFinder.findRequiredViewAsType(source, R.id.vipTipsView, "field 'vipTipsView'", VipTipView.class);
    // ll_play_order is only given a click handler and has no field on the target, so this binding
    // holds the only reference to it.
    view = ViewFinder.findRequiredView(source, R.id.ll_play_order, "method 'onViewClick'");
    llPlayOrderView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A local copy keeps the activity usable while this.target is already null.
    PuzzleActivity target = this.target;
    // Calling unbind a second time lands here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivClose = null;
    target.btnOutput = null;
    target.rlMainVideo = null;
    target.rlVideo = null;
    target.bannerContainer = null;
    target.tvCurrentTotal = null;
    target.tvCurrentTime = null;
    target.ivVideoPlay = null;
    target.mPreviewView = null;
    target.rlEditParent = null;
    target.mTimeLineEditorLayout = null;
    target.rlItemView = null;
    target.llResolution = null;
    target.tvResolution = null;
    target.ivResolution = null;
    target.vResolution = null;
    target.menuRV = null;
    target.layoutSort = null;
    target.ivOrder = null;
    target.vipTipsView = null;

    // Removing the listeners drops the views' references to the activity through the captured
    // target.
    btnOutputView.setOnClickListener(null);
    btnOutputView = null;
    ivVideoPlayView.setOnClickListener(null);
    ivVideoPlayView = null;
    llResolutionView.setOnClickListener(null);
    llResolutionView = null;
    llPlayOrderView.setOnClickListener(null);
    llPlayOrderView = null;

    // The base class clears its own bindings last, after this subclass has finished.
    super.unbind();
  }
}
