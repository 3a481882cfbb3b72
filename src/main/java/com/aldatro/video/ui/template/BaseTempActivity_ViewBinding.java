/*
 * Connects BaseTempActivity's preview and drag-layer fields to their views. The constructor looks
 * each view up in source by id. unbind clears the fields and may run only once.
 */
package com.aldatro.video.ui.template;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.ui.edit.view.TransformView;
import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsLiveWindowExt;

/**
 * Binds the preview and drag layer views of BaseTempActivity; the template screens' bindings
 * extend it.
 */
public class BaseTempActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null means the bindings were already cleared.
   */
  private BaseTempActivity target;

  @UiThread
  public BaseTempActivity_ViewBinding(BaseTempActivity target, View source) {
    this.target = target;

    // A required lookup fails at bind time if source has no view with this id or it is of another
    // type.
    target.mLiveWindow = Utils.findRequiredViewAsType(source, R.id.liveWindow, "field 'mLiveWindow'", NvsLiveWindowExt.class);
    target.rlDragParent = Utils.findRequiredViewAsType(source, R.id.rl_drag_parent, "field 'rlDragParent'", TransformView.class);
    target.dragLayout = Utils.findRequiredViewAsType(source, R.id.dragLayout, "field 'dragLayout'", DragLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseTempActivity target = this.target;
    // A second unbind finds target null and throws instead of clearing anything twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLiveWindow = null;
    target.rlDragParent = null;
    target.dragLayout = null;
  }
}
