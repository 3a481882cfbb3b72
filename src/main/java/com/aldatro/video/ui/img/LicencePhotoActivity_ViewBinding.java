/*
 * Binds the licence-photo screen's views to the activity's fields and routes clicks on seven of
 * them to onViewClick. The constructor looks up each view by id in the given root, and unbind
 * later undoes that work. For each clickable view it sets the field and keeps the view in a
 * private field here, so unbind can detach the listener without going through the activity, whose
 * fields it has already cleared. unbind can run once per binding.
 */
package com.aldatro.video.ui.img;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.widget.DecorateImageView;
import com.aldatro.video.widget.RoundAngleImageView;
import com.aldatro.video.widget.sign.MoveLayout;

import binding.ClickListener;
import binding.ViewFinder;

public class LicencePhotoActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value means the bindings are already cleared.
   */
  private LicencePhotoActivity target;

  /**
   * This field and the six below hold the clickable views so unbind can remove their listeners.
   */
  private View btnOutputView;

  private View btnSizeView;

  private View rivColorView;

  private View btnNumView;

  private View btnSelectImgView;

  private View llCleanView;

  private View rlRecallView;

  @UiThread
  public LicencePhotoActivity_ViewBinding(LicencePhotoActivity target, View source) {
    this.target = target;

    target.bannerContainer = ViewFinder.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    target.ivClose = ViewFinder.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    // Reused for each clickable view: it is found once, cast into the activity field and then
    // given its listener.
    View view;
    view = ViewFinder.findRequiredView(source, R.id.btn_output, "field 'btnOutput' and method 'onViewClick'");
    target.btnOutput = ViewFinder.castView(view, R.id.btn_output, "field 'btnOutput'", Button.class);
    btnOutputView = view;
    // Every listener forwards to the same onViewClick, which tells the views apart by id.
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    target.ivAdClose = ViewFinder.findRequiredViewAsType(source, R.id.iv_ad_close, "field 'ivAdClose'", ImageView.class);
    target.videoView = ViewFinder.findRequiredViewAsType(source, R.id.video_view, "field 'videoView'", RelativeLayout.class);
    target.ivPhoto = ViewFinder.findRequiredViewAsType(source, R.id.iv_photo, "field 'ivPhoto'", DecorateImageView.class);
    target.rlMainVideo = ViewFinder.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    view = ViewFinder.findRequiredView(source, R.id.btn_size, "field 'btnSize' and method 'onViewClick'");
    target.btnSize = ViewFinder.castView(view, R.id.btn_size, "field 'btnSize'", Button.class);
    btnSizeView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.riv_color, "field 'rivColor' and method 'onViewClick'");
    target.rivColor = ViewFinder.castView(view, R.id.riv_color, "field 'rivColor'", RoundAngleImageView.class);
    rivColorView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    // btn_num gets a listener like the others, although onViewClick has no case for its id.
    view = ViewFinder.findRequiredView(source, R.id.btn_num, "field 'btnNum' and method 'onViewClick'");
    target.btnNum = ViewFinder.castView(view, R.id.btn_num, "field 'btnNum'", Button.class);
    btnNumView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.btn_select_img, "field 'btnSelectImg' and method 'onViewClick'");
    target.btnSelectImg = ViewFinder.castView(view, R.id.btn_select_img, "field 'btnSelectImg'", Button.class);
    btnSelectImgView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    target.ivPhotoBg = ViewFinder.findRequiredViewAsType(source, R.id.iv_photo_bg, "field 'ivPhotoBg'", ImageView.class);
    target.mlImg = ViewFinder.findRequiredViewAsType(source, R.id.ml_img, "field 'mlImg'", MoveLayout.class);
    target.ivClean = ViewFinder.findRequiredViewAsType(source, R.id.ivClean, "field 'ivClean'", ImageView.class);
    // This is the view that the picker callback clicks through performClick to leave draw mode.
    view = ViewFinder.findRequiredView(source, R.id.llClean, "field 'llClean' and method 'onViewClick'");
    target.llClean = ViewFinder.castView(view, R.id.llClean, "field 'llClean'", LinearLayout.class);
    llCleanView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    target.rlDst = ViewFinder.findRequiredViewAsType(source, R.id.rl_dst, "field 'rlDst'", RelativeLayout.class);
    target.rlSrc = ViewFinder.findRequiredViewAsType(source, R.id.rl_src, "field 'rlSrc'", RelativeLayout.class);
    view = ViewFinder.findRequiredView(source, R.id.rl_recall, "field 'rlRecall' and method 'onViewClick'");
    target.rlRecall = ViewFinder.castView(view, R.id.rl_recall, "field 'rlRecall'", RelativeLayout.class);
    rlRecallView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    target.rlMain = ViewFinder.findRequiredViewAsType(source, R.id.rl_main, "field 'rlMain'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LicencePhotoActivity target = this.target;
    // A second call fails here, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so no later call can reach a half-unbound activity.
    this.target = null;

    // Clearing each bound field keeps the activity from holding views after unbinding.
    target.bannerContainer = null;
    target.ivClose = null;
    target.btnOutput = null;
    target.ivAdClose = null;
    target.videoView = null;
    target.ivPhoto = null;
    target.rlMainVideo = null;
    target.btnSize = null;
    target.rivColor = null;
    target.btnNum = null;
    target.btnSelectImg = null;
    target.ivPhotoBg = null;
    target.mlImg = null;
    target.ivClean = null;
    target.llClean = null;
    target.rlDst = null;
    target.rlSrc = null;
    target.rlRecall = null;
    target.rlMain = null;

    // The listeners capture the activity, so removing them frees it from the views; each view
    // field is cleared afterwards.
    btnOutputView.setOnClickListener(null);
    btnOutputView = null;
    btnSizeView.setOnClickListener(null);
    btnSizeView = null;
    rivColorView.setOnClickListener(null);
    rivColorView = null;
    btnNumView.setOnClickListener(null);
    btnNumView = null;
    btnSelectImgView.setOnClickListener(null);
    btnSelectImgView = null;
    llCleanView.setOnClickListener(null);
    llCleanView = null;
    rlRecallView.setOnClickListener(null);
    rlRecallView = null;
  }
}
