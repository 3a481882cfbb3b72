/*
 * Assigns the fragment's refresh layout and grid fields from the inflated view, and sets both back
 * to null on unbind.
 */
package com.aldatro.video.ui.fragments.template;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class TemplateMagicFragment_ViewBinding implements Unbinder {
  private TemplateMagicFragment target;

  @UiThread
  public TemplateMagicFragment_ViewBinding(TemplateMagicFragment target, View source) {
    this.target = target;

    // Each view is looked up in source by its id and expected class, with a description naming the
    // field it fills.
    target.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(source, R.id.mSwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TemplateMagicFragment target = this.target;
    // A second unbind throws, because the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeRefreshLayout = null;
    target.rvSames = null;
  }
}
