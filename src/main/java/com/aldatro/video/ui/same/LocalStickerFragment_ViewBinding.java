/*
 * Assigns LocalStickerFragment's rvSames and llBottomTime by looking up their ids in the inflated
 * view, and sets them back to null when unbound.
 */
package com.aldatro.video.ui.same;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class LocalStickerFragment_ViewBinding implements Unbinder {
  private LocalStickerFragment target;

  @UiThread
  public LocalStickerFragment_ViewBinding(LocalStickerFragment target, View source) {
    this.target = target;

    target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
    target.llBottomTime = ViewFinder.findRequiredView(source, R.id.ll_bottom_time, "field 'llBottomTime'");
  }

  @Override
  @CallSuper
  public void unbind() {
    LocalStickerFragment target = this.target;
    // The first unbind clears target, so a second call fails instead of silently clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvSames = null;
    target.llBottomTime = null;
  }
}
