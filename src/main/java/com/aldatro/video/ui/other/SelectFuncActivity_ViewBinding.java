/*
 * ButterKnife view binding for SelectFuncActivity. It assigns rv_funcs from the given root view to
 * the rvFuncs field, and unbind releases it.
 */
package com.aldatro.video.ui.other;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class SelectFuncActivity_ViewBinding implements Unbinder {
  private SelectFuncActivity target;

  @UiThread
  public SelectFuncActivity_ViewBinding(SelectFuncActivity target, View source) {
    this.target = target;

    // This fails if rv_funcs is missing from the layout or is not a RecyclerView.
    target.rvFuncs = Utils.findRequiredViewAsType(source, R.id.rv_funcs, "field 'rvFuncs'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectFuncActivity target = this.target;
    // target is nulled after the first unbind, so a repeated call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvFuncs = null;
  }
}
