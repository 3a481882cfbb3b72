/*
 * Binds the cover editor screen's views to its activity, on top of the shared editor views set by
 * the base class. The constructor lets the base bind first, then looks up the rest of the layout's
 * views by id. Four of them (play, finish, delete and the cover image) get a debounced listener
 * that calls the activity's onViewClick. unbind nulls every field set here, removes those four
 * listeners, and then calls the base unbind. Like the other bindings, it may be unbound only once
 * and must be built on the UI thread.
 */
package com.aldatro.video.ui.edit;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.view.ObservableScrollView;
import com.aldatro.video.ui.edit.view.ResolutionView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CoverActivity_ViewBinding extends BaseEditorActivity_ViewBinding {
  /**
   * Own reference to the activity, typed as CoverActivity. It is independent of the base's target,
   * and each is cleared by its own unbind.
   */
  private CoverActivity target;

  /**
   * Only views that have listeners are kept here. unbind needs them to remove the listeners once
   * the activity's fields are null.
   */
  private View ivVideoPlayView;

  private View btnFinishView;

  private View btnDeleteView;

  private View ivCoverImageView;

  @UiThread
  public CoverActivity_ViewBinding(final CoverActivity target, View source) {
    // liveWindow, cropView, rlDragParent, dragLayout and the two centre views come from the base
    // constructor and are not looked up again in this class.
    super(target, source);

    this.target = target;

    // Holds each clickable view between its lookup, its cast, and the listener being attached.
    View view;
    target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    // Here btn_output must be a TextView and gets no click handler from this binding.
    target.btnOutput = Utils.findRequiredViewAsType(source, R.id.btn_output, "field 'btnOutput'", TextView.class);
    target.rlMainVideo = Utils.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    target.rlVideo = Utils.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
    target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    target.tvCurrentTotal = Utils.findRequiredViewAsType(source, R.id.tv_current_total, "field 'tvCurrentTotal'", TextView.class);
    target.tvCurrentTime = Utils.findRequiredViewAsType(source, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_video_play, "field 'ivVideoPlay' and method 'onViewClick'");
    // castView checks the type after the plain lookup and fails during binding if iv_video_play is
    // not an ImageView.
    target.ivVideoPlay = Utils.castView(view, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
    ivVideoPlayView = view;
    // Forwards to onViewClick, which is shared with the other three listeners, so the activity has
    // to branch on v's id. Repeated taps are filtered by the debouncing base before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.rlBottomAction = Utils.findRequiredViewAsType(source, R.id.rl_bottom_action, "field 'rlBottomAction'", RecyclerView.class);
    target.mPreviewView = Utils.findRequiredView(source, R.id.mPreviewView, "field 'mPreviewView'");
    target.rlEditParent = Utils.findRequiredViewAsType(source, R.id.rl_edit_parent, "field 'rlEditParent'", RelativeLayout.class);
    target.rlEditParent2 = Utils.findRequiredViewAsType(source, R.id.rl_edit_parent2, "field 'rlEditParent2'", RelativeLayout.class);
    target.mTimeLineEditorLayout = Utils.findRequiredViewAsType(source, R.id.mTimeLineEditorLayout, "field 'mTimeLineEditorLayout'", TimelineEditorLayout.class);
    target.tvOOMTips = Utils.findRequiredViewAsType(source, R.id.tv_oom_tips, "field 'tvOOMTips'", TextView.class);
    target.rlTipLayout = Utils.findRequiredView(source, R.id.rl_tip_layout, "field 'rlTipLayout'");
    // The undo and redo views are bound as plain fields, without click handlers from this class.
    target.ivRecallPre = Utils.findRequiredViewAsType(source, R.id.iv_recallPre, "field 'ivRecallPre'", ImageView.class);
    target.ivRecallNext = Utils.findRequiredViewAsType(source, R.id.iv_recallNext, "field 'ivRecallNext'", ImageView.class);
    target.llBottomAction = Utils.findRequiredViewAsType(source, R.id.ll_bottom_action, "field 'llBottomAction'", LinearLayout.class);
    target.nsViewAbove = Utils.findRequiredViewAsType(source, R.id.ns_view_above, "field 'nsViewAbove'", NestedScrollView.class);
    target.rlItemView = Utils.findRequiredViewAsType(source, R.id.rl_item_view, "field 'rlItemView'", RelativeLayout.class);
    // The field name and the id differ here: mScrollView is read from mScrollView2, and the next
    // field is read from rl_content_items2.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.mScrollView2, "field 'mScrollView'", ScrollView.class);
    target.observableScrollViewItems = Utils.findRequiredViewAsType(source, R.id.rl_content_items2, "field 'observableScrollViewItems'", ObservableScrollView.class);
    // The seven centre item rows are required lookups, so the layout must contain all of them, or
    // binding throws.
    target.llMusic = Utils.findRequiredViewAsType(source, R.id.ll_center_item_music, "field 'llMusic'", LinearLayout.class);
    target.llTxt = Utils.findRequiredViewAsType(source, R.id.ll_center_item_txt, "field 'llTxt'", LinearLayout.class);
    target.llPIp = Utils.findRequiredViewAsType(source, R.id.ll_center_item_p_in_p, "field 'llPIp'", LinearLayout.class);
    target.llEffect = Utils.findRequiredViewAsType(source, R.id.ll_center_item_effect, "field 'llEffect'", LinearLayout.class);
    target.llSticker = Utils.findRequiredViewAsType(source, R.id.ll_center_item_sticker, "field 'llSticker'", LinearLayout.class);
    target.llShape = Utils.findRequiredViewAsType(source, R.id.ll_center_item_shape, "field 'llShape'", LinearLayout.class);
    target.llMosaic = Utils.findRequiredViewAsType(source, R.id.ll_center_item_mosaic, "field 'llMosaic'", LinearLayout.class);
    target.vResolution = Utils.findRequiredViewAsType(source, R.id.v_resolution, "field 'vResolution'", ResolutionView.class);
    target.rlPickColor = Utils.findRequiredViewAsType(source, R.id.rl_pick_color, "field 'rlPickColor'", FrameLayout.class);
    target.ivPickCircle = Utils.findRequiredViewAsType(source, R.id.iv_pick_circle, "field 'ivPickCircle'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_finish, "field 'btnFinish' and method 'onViewClick'");
    // btnFinish and btnDelete are stored as plain Views, with no cast, and each also gets a
    // listener.
    target.btnFinish = view;
    btnFinishView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_delete, "field 'btnDelete' and method 'onViewClick'");
    target.btnDelete = view;
    btnDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.rgFunction = Utils.findRequiredViewAsType(source, R.id.rg_function, "field 'rgFunction'", RadioGroup.class);
    // The cover image field is read from the iv_image id and is also clickable.
    view = Utils.findRequiredView(source, R.id.iv_image, "field 'ivCoverImage' and method 'onViewClick'");
    target.ivCoverImage = Utils.castView(view, R.id.iv_image, "field 'ivCoverImage'", ImageView.class);
    ivCoverImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.viewCenterPosition = Utils.findRequiredView(source, R.id.view_center_position, "field 'viewCenterPosition'");
  }

  @Override
  public void unbind() {
    CoverActivity target = this.target;
    // A repeated unbind throws here, before any field or listener is changed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls each field the constructor assigned in this class. The shared fields are left to the
    // base unbind.
    target.ivClose = null;
    target.btnOutput = null;
    target.rlMainVideo = null;
    target.rlVideo = null;
    target.bannerContainer = null;
    target.tvCurrentTotal = null;
    target.tvCurrentTime = null;
    target.ivVideoPlay = null;
    target.rlBottomAction = null;
    target.mPreviewView = null;
    target.rlEditParent = null;
    target.rlEditParent2 = null;
    target.mTimeLineEditorLayout = null;
    target.tvOOMTips = null;
    target.rlTipLayout = null;
    target.ivRecallPre = null;
    target.ivRecallNext = null;
    target.llBottomAction = null;
    target.nsViewAbove = null;
    target.rlItemView = null;
    target.mScrollView = null;
    target.observableScrollViewItems = null;
    target.llMusic = null;
    target.llTxt = null;
    target.llPIp = null;
    target.llEffect = null;
    target.llSticker = null;
    target.llShape = null;
    target.llMosaic = null;
    target.vResolution = null;
    target.rlPickColor = null;
    target.ivPickCircle = null;
    target.btnFinish = null;
    target.btnDelete = null;
    target.rgFunction = null;
    target.ivCoverImage = null;
    target.viewCenterPosition = null;

    // Removing the listeners releases the anonymous objects that captured the activity, so these
    // views no longer reach it.
    ivVideoPlayView.setOnClickListener(null);
    ivVideoPlayView = null;
    btnFinishView.setOnClickListener(null);
    btnFinishView = null;
    btnDeleteView.setOnClickListener(null);
    btnDeleteView = null;
    ivCoverImageView.setOnClickListener(null);
    ivCoverImageView = null;

    // Called after this class's own clearing, as the base's CallSuper annotation asks. The base
    // then clears the shared fields and its own target.
    super.unbind();
  }
}
