/*
 * Binds the fragment's six views by id from the inflated layout and gives the three tab views
 * click listeners that call the fragment's onViewClick. The tab views are also kept here so that
 * unbind can remove those listeners after clearing the fragment's fields. A second unbind finds no
 * target and throws.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.widget.RecyclerPreloadView;

import binding.ClickListener;
import binding.ViewFinder;

public class PicSelectFragment_ViewBinding implements Unbinder {
  private PicSelectFragment target;

  /**
   * Held only so unbind can detach the click listener set in the constructor.
   */
  private View tabAllView;

  private View tabVideoView;

  private View tabPicView;

  @UiThread
  public PicSelectFragment_ViewBinding(final PicSelectFragment target, View source) {
    this.target = target;

    View view;
    view = ViewFinder.findRequiredView(source, R.id.tv_all, "field 'tvAll' and method 'onViewClick'");
    target.tvAll = ViewFinder.castView(view, R.id.tv_all, "field 'tvAll'", TextView.class);
    tabAllView = view;
    // Each tab forwards its click with the clicked view, and onViewClick tells the tabs apart by
    // view id.
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    target.rlTop = ViewFinder.findRequiredView(source, R.id.rl_1, "field 'rlTop'");
    view = ViewFinder.findRequiredView(source, R.id.tv_video, "field 'tvVideo' and method 'onViewClick'");
    target.tvVideo = ViewFinder.castView(view, R.id.tv_video, "field 'tvVideo'", TextView.class);
    tabVideoView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_pic, "field 'tvPic' and method 'onViewClick'");
    target.tvPic = ViewFinder.castView(view, R.id.tv_pic, "field 'tvPic'", TextView.class);
    tabPicView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    target.mTvEmpty = ViewFinder.findRequiredViewAsType(source, R.id.tv_empty, "field 'mTvEmpty'", TextView.class);
    target.mRecyclerView = ViewFinder.findRequiredViewAsType(source, R.id.picture_recycler, "field 'mRecyclerView'", RecyclerPreloadView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PicSelectFragment target = this.target;
    // A null target means unbind has already run for this binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAll = null;
    target.rlTop = null;
    target.tvVideo = null;
    target.tvPic = null;
    target.mTvEmpty = null;
    target.mRecyclerView = null;

    // Detaching the listeners stops clicks from reaching a fragment whose view fields are now
    // null.
    tabAllView.setOnClickListener(null);
    tabAllView = null;
    tabVideoView.setOnClickListener(null);
    tabVideoView = null;
    tabPicView.setOnClickListener(null);
    tabPicView = null;
  }
}
