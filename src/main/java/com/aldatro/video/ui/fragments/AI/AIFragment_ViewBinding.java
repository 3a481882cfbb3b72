/*
 * Binds AIFragment's listView to the rv_ailist view when constructed and clears it on unbind. The
 * target field also records whether the binding is still active, so a second unbind throws
 * IllegalStateException.
 */
package com.aldatro.video.ui.fragments.AI;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class AIFragment_ViewBinding implements Unbinder {
  private AIFragment target;

  @UiThread
  public AIFragment_ViewBinding(AIFragment target, View source) {
    this.target = target;

      target.listView = ViewFinder.findRequiredViewAsType(source, R.id.rv_ailist, "field 'listView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AIFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}
