/*
 * Assigns StickerFragment's recycler view and bottom time bar from views found by id in source.
 * unbind nulls both fields and may run only once, since a second call finds target cleared and
 * throws IllegalStateException.
 */
package com.aldatro.video.ui.same;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class StickerFragment_ViewBinding implements Unbinder {
  private StickerFragment target;

  @UiThread
  public StickerFragment_ViewBinding(StickerFragment target, View source) {
    this.target = target;

    target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
    // The bottom bar is found as a plain View without a type cast, because the fragment only
    // changes its visibility.
    target.llBottomTime = ViewFinder.findRequiredView(source, R.id.ll_bottom_time, "field 'llBottomTime'");
  }

  @Override
  @CallSuper
  public void unbind() {
    StickerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvSames = null;
    target.llBottomTime = null;
  }
}
