/*
 * Looks up the fragment's rv_items view when constructed and stores it in the fragment's field.
 * unbind clears that field and drops the target, so a second unbind throws.
 */
package com.aldatro.video.ui.picselect.tools.fragment.create;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class ToolsPhotoMateralFragment_ViewBinding implements Unbinder {
  private ToolsPhotoMateralFragment target;

  @UiThread
  public ToolsPhotoMateralFragment_ViewBinding(ToolsPhotoMateralFragment target, View source) {
    this.target = target;

    target.rvItems = ViewFinder.findRequiredViewAsType(source, R.id.rv_items, "field 'rvItems'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ToolsPhotoMateralFragment target = this.target;
    // The target is cleared before the field, which makes any later unbind fail fast instead of
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvItems = null;
  }
}
