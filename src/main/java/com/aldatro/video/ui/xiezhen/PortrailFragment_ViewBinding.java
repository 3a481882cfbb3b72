/*
 * Binds PortrailFragment's swipe-refresh layout and recycler view from the given root view,
 * failing if either id is missing or has the wrong type. unbind nulls both fields and the target
 * reference, so a second unbind throws IllegalStateException.
 */
package com.aldatro.video.ui.xiezhen;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.Utils;

public class PortrailFragment_ViewBinding implements Unbinder {
  private PortrailFragment target;

  @UiThread
  public PortrailFragment_ViewBinding(PortrailFragment target, View source) {
    this.target = target;

    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.mSwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.rvSames = Utils.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PortrailFragment target = this.target;
    // A null target means these bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeRefreshLayout = null;
    target.rvSames = null;
  }
}
