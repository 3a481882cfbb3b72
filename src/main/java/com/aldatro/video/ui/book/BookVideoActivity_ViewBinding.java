/*
 * Connects BookVideoActivity's four annotated view fields to views found by id in the given root
 * view, passing each field's name as the description. unbind nulls those fields and drops the
 * activity reference, so a second unbind throws IllegalStateException.
 */
package com.aldatro.video.ui.book;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class BookVideoActivity_ViewBinding implements Unbinder {
  private BookVideoActivity target;

  @UiThread
  public BookVideoActivity_ViewBinding(BookVideoActivity target, View source) {
    this.target = target;

    target.bannerContainer = ViewFinder.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    target.ivAdClose = ViewFinder.findRequiredView(source, R.id.iv_ad_close, "field 'ivAdClose'");
    target.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(source, R.id.mSwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BookVideoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind hit the guard above.
    this.target = null;

    target.bannerContainer = null;
    target.ivAdClose = null;
    target.mSwipeRefreshLayout = null;
    target.rvSames = null;
  }
}
