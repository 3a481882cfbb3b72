/*
 * Connects TemplateActivity to its layout. The constructor first lets BaseTempActivity_ViewBinding
 * bind the inherited views. It then finds each required view under source by id, casts it to its
 * field's type and assigns it to the activity. Only the output button and the video play icon get
 * listeners, and both forward to the same onViewClick. unbind() may run once: it nulls the
 * activity's fields, detaches both listeners and then lets the superclass release its bindings.
 */
package com.aldatro.video.ui.template;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.wang.avi.AVLoadingIndicatorView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Looks up the views of TemplateActivity, stores them in its fields and wires two click handlers;
 * unbind() undoes all of it.
 */
public class TemplateActivity_ViewBinding extends BaseTempActivity_ViewBinding {
  /**
   * Non-null from construction until the first unbind(); unbind() uses null here to detect a
   * second call.
   */
  private TemplateActivity target6;

  private View btnOutputView;

  private View ivVideoPlayView;

  @UiThread
  public TemplateActivity_ViewBinding(TemplateActivity target6, View source) {
    // The base binding runs first, so views declared in the base activity are bound before any
    // field below; the matching super.unbind() runs last.
    super(target6, source);

    this.target6 = target6;

    // findRequiredViewAsType throws if the id is missing under source or the view is not of the
    // given class, and the quoted text names the field in that error, so a layout change that
    // drops or retypes a view fails at bind time.
    target6.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    target6.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    View view;
    // The clickable views are kept in fields so that unbind() can remove their listeners later.
    view = Utils.findRequiredView(source, R.id.btn_output, "field 'btnOutput' and method 'onViewClick'");
    // Lookup and cast are split so the same View object can be stored below and given the
    // listener; the description names both the field and onViewClick, so a failure reports both
    // uses.
    target6.btnOutput = Utils.castView(view, R.id.btn_output, "field 'btnOutput'", TextView.class);
    btnOutputView = view;
    // The listener captures target6, so the activity stays reachable through this view until unbind()
    // clears the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        // ButterKnife's debouncing base ignores further clicks until it re-enables itself on a
        // later posted frame, so a fast double tap reaches onViewClick once.
        target6.onViewClick(source);
      }
    });
    target6.ivAdClose = Utils.findRequiredViewAsType(source, R.id.iv_ad_close, "field 'ivAdClose'", ImageView.class);
    target6.rlMainVideo = Utils.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    target6.rvImgs = Utils.findRequiredViewAsType(source, R.id.rv_imgs, "field 'rvImgs'", RecyclerView.class);
    target6.rlFuncPics = Utils.findRequiredViewAsType(source, R.id.rl_func_pics, "field 'rlFuncPics'", RelativeLayout.class);
    target6.rvTexts = Utils.findRequiredViewAsType(source, R.id.rv_texts, "field 'rvTexts'", RecyclerView.class);
    // Cast to RecyclerView, so the layout view with this id must be a RecyclerView.
    target6.rlBottomActionSame = Utils.findRequiredViewAsType(source, R.id.rl_bottom_action_same, "field 'rlBottomActionSame'", RecyclerView.class);
    target6.llBottom = Utils.findRequiredViewAsType(source, R.id.ll_bottom, "field 'llBottom'", LinearLayout.class);
    target6.tvCurrentTotal = Utils.findRequiredViewAsType(source, R.id.tv_current_total, "field 'tvCurrentTotal'", TextView.class);
    target6.tvSplit = Utils.findRequiredViewAsType(source, R.id.tv_split, "field 'tvSplit'", TextView.class);
    target6.tvCurrentTime = Utils.findRequiredViewAsType(source, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_video_play, "field 'ivVideoPlay' and method 'onViewClick'");
    target6.ivVideoPlay = Utils.castView(view, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
    ivVideoPlayView = view;
    // Shares onViewClick with the output button; the view passed in is the only thing that tells
    // the two clicks apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target6.onViewClick(source);
      }
    });
    target6.tvSelectedAll = Utils.findRequiredViewAsType(source, R.id.tv_selected_all, "field 'tvSelectedAll'", TextView.class);
    target6.avLoading = Utils.findRequiredViewAsType(source, R.id.av_loading, "field 'avLoading'", AVLoadingIndicatorView.class);
    // Bound with findRequiredView and no cast, so any View subclass with this id satisfies the
    // binding.
    target6.viewCenterPosition = Utils.findRequiredView(source, R.id.view_center_position, "field 'viewCenterPosition'");
    target6.ivAdd = Utils.findRequiredViewAsType(source, R.id.iv_add, "field 'ivAdd'", ImageView.class);
    target6.ivVipLogo = Utils.findRequiredViewAsType(source, R.id.iv_vip_logo, "field 'ivVipLogo'", ImageView.class);
    target6.llVipOut = Utils.findRequiredViewAsType(source, R.id.ll_vip_out, "field 'llVipOut'", LinearLayout.class);
    target6.tvTotal = Utils.findRequiredViewAsType(source, R.id.tv_total, "field 'tvTotal'", TextView.class);
    target6.rlVideo = Utils.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
    target6.rlEditParent = Utils.findRequiredViewAsType(source, R.id.rl_edit_parent, "field 'rlEditParent'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    TemplateActivity target6 = this.target6;
    // A second unbind() stops here instead of reaching the already-null listener fields below.
    if (target6 == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target6 = null;

    target6.bannerContainer = null;
    target6.ivClose = null;
    target6.btnOutput = null;
    target6.ivAdClose = null;
    target6.rlMainVideo = null;
    target6.rvImgs = null;
    target6.rlFuncPics = null;
    target6.rvTexts = null;
    target6.rlBottomActionSame = null;
    target6.llBottom = null;
    target6.tvCurrentTotal = null;
    target6.tvSplit = null;
    target6.tvCurrentTime = null;
    target6.ivVideoPlay = null;
    target6.tvSelectedAll = null;
    target6.avLoading = null;
    target6.viewCenterPosition = null;
    target6.ivAdd = null;
    target6.ivVipLogo = null;
    target6.llVipOut = null;
    target6.tvTotal = null;
    target6.rlVideo = null;
    target6.rlEditParent = null;

    // Listeners are detached through the kept View references because the activity's btnOutput and
    // ivVideoPlay fields were nulled above.
    btnOutputView.setOnClickListener(null);
    btnOutputView = null;
    ivVideoPlayView.setOnClickListener(null);
    ivVideoPlayView = null;

    super.unbind();
  }
}
