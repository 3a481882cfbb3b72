/*
 * Butter Knife binding for MusicAlbumActivity. The constructor looks up thirteen views by ID under
 * the source view and assigns each one to a field of the activity. unbind nulls the same thirteen
 * fields. Every lookup is required, so a missing view or one of the wrong class fails right away,
 * and the error message names the field.
 */
package com.aldatro.video.ui.musicalbum;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.view.VipTipView;
import com.meicam.sdk.NvsLiveWindowExt;

import butterknife.internal.Utils;

public class MusicAlbumActivity_ViewBinding implements Unbinder {
  private MusicAlbumActivity target;

  @UiThread
  public MusicAlbumActivity_ViewBinding(MusicAlbumActivity target, View source) {
    this.target = target;

    target.liveWindow = Utils.findRequiredViewAsType(source, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
    target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    target.btnOutput = Utils.findRequiredViewAsType(source, R.id.btn_output, "field 'btnOutput'", TextView.class);
    target.rlMainVideo = Utils.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
    target.rlVideo = Utils.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
    target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    target.tvCurrentTime = Utils.findRequiredViewAsType(source, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
    target.tvTotalTime = Utils.findRequiredViewAsType(source, R.id.tv_total_time, "field 'tvTotalTime'", TextView.class);
    target.ivVideoPlay = Utils.findRequiredViewAsType(source, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
    target.toolView = Utils.findRequiredViewAsType(source, R.id.rg_tool, "field 'toolView'", RadioGroup.class);
    target.vipTipsView = Utils.findRequiredViewAsType(source, R.id.vipTipsView, "field 'vipTipsView'", VipTipView.class);
    target.displayView = Utils.findRequiredViewAsType(source, R.id.ll_display_view, "field 'displayView'", LinearLayout.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekBar'", SeekBar.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    MusicAlbumActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.liveWindow = null;
    target.ivClose = null;
    target.btnOutput = null;
    target.rlMainVideo = null;
    target.rlVideo = null;
    target.bannerContainer = null;
    target.tvCurrentTime = null;
    target.tvTotalTime = null;
    target.ivVideoPlay = null;
    target.toolView = null;
    target.vipTipsView = null;
    target.displayView = null;
    target.seekBar = null;
  }
}
