/*
 * Binds TailTemplateActivity's single annotated view, fl_content, from the inflated layout, and
 * clears it again in unbind.
 */
package com.aldatro.video.ui.edit;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class TailTemplateActivity_ViewBinding implements Unbinder {
  private TailTemplateActivity target;

  @UiThread
  public TailTemplateActivity_ViewBinding(TailTemplateActivity target, View source) {
    this.target = target;

    target.flContent = ViewFinder.findRequiredViewAsType(source, R.id.fl_content, "field 'flContent'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TailTemplateActivity target = this.target;
    // Calling unbind twice throws, because the first call sets target to null.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.flContent = null;
  }
}
