/*
 * Connects a PreviewActivity to its inflated layout. The constructor finds each required view in
 * source, stores it in the matching activity field and routes clicks on the play and close buttons
 * to onViewClick. It also keeps those two buttons in its own fields, so that unbind, which may run
 * only once, can detach their listeners after clearing the activity's view fields.
 */
package com.aldatro.video.ui.edit;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.meicam.sdk.NvsLiveWindowExt;
import com.widget.BubbleSeekBar;

import binding.ClickListener;
import binding.ViewFinder;

public class PreviewActivity_ViewBinding implements Unbinder {
  private PreviewActivity target;

  /**
   * Kept only so that unbind can remove the listener set in the constructor.
   */
  private View viewIvPlay;

  private View viewIvClose;

  @UiThread
  public PreviewActivity_ViewBinding(PreviewActivity target, View source) {
    this.target = target;

    View view;
    target.rlVideo = ViewFinder.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
    // The description names both the field and the method, so a missing view reports what needed
    // it.
    view = ViewFinder.findRequiredView(source, R.id.iv_play, "field 'ivPlay' and method 'onViewClick'");
    target.ivPlay = ViewFinder.castView(view, R.id.iv_play, "field 'ivPlay'", ImageView.class);
    viewIvPlay = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onViewClick'");
    target.ivClose = ViewFinder.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
    viewIvClose = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.bubbleSeekBar = ViewFinder.findRequiredViewAsType(source, R.id.bubbleSeekBar, "field 'bubbleSeekBar'", BubbleSeekBar.class);
    target.liveWindow = ViewFinder.findRequiredViewAsType(source, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
    target.mTimeLineEditorLayout = ViewFinder.findRequiredViewAsType(source, R.id.mTimeLineEditorLayout, "field 'mTimeLineEditorLayout'", TimelineEditorLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PreviewActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.rlVideo = null;
    target.ivPlay = null;
    target.ivClose = null;
    target.bubbleSeekBar = null;
    target.liveWindow = null;
    target.mTimeLineEditorLayout = null;

    // Removing the listeners drops their captured references to the activity.
    viewIvPlay.setOnClickListener(null);
    viewIvPlay = null;
    viewIvClose.setOnClickListener(null);
    viewIvClose = null;
  }
}
