/*
 * Looks up the editor screen's shared views in a root view, stores them in the activity's fields,
 * and later clears those fields. The constructor must run on the UI thread with a source that
 * holds every listed id. unbind undoes the binding once, and subclasses call it last from their
 * own unbind.
 */
package com.aldatro.video.ui.edit;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.menu.MenuView;
import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.ui.edit.view.TransformView;
import com.aldatro.video.widget.dragview.CropView;
import com.meicam.sdk.NvsLiveWindowExt;

import butterknife.internal.Utils;

public class BaseEditorActivity_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can reach the activity; null after unbind, which marks this binding as
   * spent.
   */
  private BaseEditorActivity target;

  @UiThread
  public BaseEditorActivity_ViewBinding(BaseEditorActivity target, View source) {
    this.target = target;

    // Each required lookup throws an exception naming the quoted field if the id is missing from
    // source or the view is not of the given class.
    target.liveWindow = Utils.findRequiredViewAsType(source, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
    target.rlYCenter = Utils.findRequiredView(source, R.id.rl_y_center, "field 'rlYCenter'");
    target.rlXCenter = Utils.findRequiredView(source, R.id.rl_x_center, "field 'rlXCenter'");
    target.cropView = Utils.findRequiredViewAsType(source, R.id.crop_view, "field 'cropView'", CropView.class);
    target.rlDragParent = Utils.findRequiredViewAsType(source, R.id.rl_drag_parent, "field 'rlDragParent'", TransformView.class);
    target.dragLayout = Utils.findRequiredViewAsType(source, R.id.dragLayout, "field 'dragLayout'", DragLayout.class);
    target.menuView = Utils.findRequiredViewAsType(source, R.id.menuView, "field 'menuView'", MenuView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseEditorActivity target = this.target;
    // A second call fails here before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.liveWindow = null;
    target.rlYCenter = null;
    target.rlXCenter = null;
    target.cropView = null;
    target.rlDragParent = null;
    target.dragLayout = null;
    target.menuView = null;
  }
}
