/*
 * Fills the fragment's three view fields by looking each required view up by id in the inflated
 * layout and casting it to the field's type. unbind clears those fields and drops the fragment
 * reference, so a second call finds no target and throws.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.widget.RecyclerPreloadView;

import binding.ViewFinder;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

public class MaterialVideoLibFragment_ViewBinding implements Unbinder {
  private MaterialVideoLibFragment target;

  @UiThread
  public MaterialVideoLibFragment_ViewBinding(MaterialVideoLibFragment target, View source) {
    this.target = target;

    target.mRecyclerView = ViewFinder.findRequiredViewAsType(source, R.id.picture_recycler, "field 'mRecyclerView'", RecyclerPreloadView.class);
    target.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(source, R.id.refreshLayout, "field 'mSwipeRefreshLayout'", RefreshLayout.class);
    target.tvEmpty = ViewFinder.findRequiredViewAsType(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MaterialVideoLibFragment target = this.target;
    // A null target means unbind has already run for this binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mSwipeRefreshLayout = null;
    target.tvEmpty = null;
  }
}
