/*
 * Connects MultTextAudioActivity to its layout. The constructor fills eleven view fields, gives
 * click handlers to those views plus one view with no field, and unbind() undoes both.
 */
package com.aldatro.video.ui.edit.func;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsLiveWindow;

import binding.ClickListener;
import binding.ViewFinder;

/**
 * Binds MultTextAudioActivity fields to layout views and sends clicks from seven views to
 * onViewClick. Each clickable view is kept so unbind() can detach its listener.
 */
public class MultTextAudioActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind(); a null value marks the bindings as already released.
   */
  private MultTextAudioActivity target;

  private View submitView;

  private View deleteView;

  private View audioBgView;

  private View pause01View;

  private View pause05View;

  private View pause10View;

  private View defineView;

  @UiThread
  public MultTextAudioActivity_ViewBinding(final MultTextAudioActivity target, View view) {
    this.target = target;

    // Found by id, cast to Button, and kept in submitView so its listener can be removed later.
    View view1 = ViewFinder.findRequiredView(view, R.id.btn_submit, "field 'btnSubmit' and method 'onViewClick'");
    target.btnSubmit = ViewFinder.castView(view1, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    this.submitView = view1;
    // Forwards the click to onViewClick, which branches on the view id.
    view1.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view1 = ViewFinder.findRequiredView(view, R.id.iv_delete, "field 'ivDelete' and method 'onViewClick'");
    target.ivDelete = ViewFinder.castView(view1, R.id.iv_delete, "field 'ivDelete'", ImageView.class);
    this.deleteView = view1;
    view1.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    // These four views are bound without a click listener, and unbind() only nulls them.
    target.rvTextsInfo = ViewFinder.findRequiredViewAsType(view, R.id.rv_texts_info, "field 'rvTextsInfo'", RecyclerView.class);
    target.mLiveWindow = ViewFinder.findRequiredViewAsType(view, R.id.mLiveWindow, "field 'mLiveWindow'", NvsLiveWindow.class);
    target.tvSelectedBgName = ViewFinder.findRequiredViewAsType(view, R.id.tv_selected_bg_name, "field 'tvSelectedBgName'", TextView.class);
    target.llPause = ViewFinder.findRequiredViewAsType(view, R.id.ll_pause, "field 'llPause'", ViewGroup.class);
    view1 = ViewFinder.findRequiredView(view, R.id.tv_pause_01, "field 'tvPause01' and method 'onViewClick'");
    // The pause options are stored without a castView step, so no type check is made on them.
    target.tvPause01 = view1;
    this.pause01View = view1;
    view1.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view1 = ViewFinder.findRequiredView(view, R.id.tv_pause_05, "field 'tvPause05' and method 'onViewClick'");
    target.tvPause05 = view1;
    this.pause05View = view1;
    view1.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view1 = ViewFinder.findRequiredView(view, R.id.tv_pause_10, "field 'tvPause10' and method 'onViewClick'");
    target.tvPause10 = view1;
    this.pause10View = view1;
    view1.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view1 = ViewFinder.findRequiredView(view, R.id.tv_pause_define, "field 'tvPauseDefine' and method 'onViewClick'");
    target.tvPauseDefine = view1;
    this.defineView = view1;
    view1.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    // Bound without a click handler.
    target.tvPauseDefineTime = ViewFinder.findRequiredViewAsType(view, R.id.tv_pause_define_time, "field 'tvPauseDefineTime'", TextView.class);
    // This view has a click handler but no field. Its reference is still kept so unbind() can remove
    // the listener.
    view1 = ViewFinder.findRequiredView(view, R.id.ll_select_audio_bg, "method 'onViewClick'");
    this.audioBgView = view1;
    view1.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MultTextAudioActivity target = this.target;
    // A second unbind() throws rather than touching views that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field lets the activity drop its view references.
    target.btnSubmit = null;
    target.ivDelete = null;
    target.rvTextsInfo = null;
    target.mLiveWindow = null;
    target.tvSelectedBgName = null;
    target.llPause = null;
    target.tvPause01 = null;
    target.tvPause05 = null;
    target.tvPause10 = null;
    target.tvPauseDefine = null;
    target.tvPauseDefineTime = null;
    // Each listener captures target, so detaching them keeps the views from holding the activity.
    submitView.setOnClickListener(null);
    submitView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    pause01View.setOnClickListener(null);
    pause01View = null;
    pause05View.setOnClickListener(null);
    pause05View = null;
    pause10View.setOnClickListener(null);
    pause10View = null;
    defineView.setOnClickListener(null);
    defineView = null;
    // ll_select_audio_bg has no field, so releasing this kept reference is its only cleanup.
    audioBgView.setOnClickListener(null);
    audioBgView = null;
  }
}
