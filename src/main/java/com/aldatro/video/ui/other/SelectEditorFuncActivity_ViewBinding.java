/*
 * ButterKnife view binding for SelectEditorFuncActivity. The constructor finds rv_funcs in the
 * given root view and stores it in the activity's rvFuncs field, and unbind clears that field.
 */
package com.aldatro.video.ui.other;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class SelectEditorFuncActivity_ViewBinding implements Unbinder {
  private SelectEditorFuncActivity target;

  @UiThread
  public SelectEditorFuncActivity_ViewBinding(SelectEditorFuncActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the layout lacks rv_funcs or it is not a RecyclerView.
    target.rvFuncs = Utils.findRequiredViewAsType(source, R.id.rv_funcs, "field 'rvFuncs'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectEditorFuncActivity target = this.target;
    // target is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvFuncs = null;
  }
}
