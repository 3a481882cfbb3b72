/*
 * Binds the fragment's `rvSames` field to the `rv_sames` view found in the source view. `unbind`
 * nulls that field and drops the target.
 */
package com.aldatro.video.ui.same;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class LutEffectFragment_ViewBinding implements Unbinder {
  private LutEffectFragment target;

  @UiThread
  public LutEffectFragment_ViewBinding(LutEffectFragment target, View source) {
    this.target = target;

    target.rvSames = binding.ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LutEffectFragment target = this.target;
    // A second `unbind` on the same instance throws, because the target was cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvSames = null;
  }
}
