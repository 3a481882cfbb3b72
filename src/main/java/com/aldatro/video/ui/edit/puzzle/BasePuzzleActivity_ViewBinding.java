/*
 * Binds the four view fields of a BasePuzzleActivity from the given root view and clears them
 * again on unbind.
 */
package com.aldatro.video.ui.edit.puzzle;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.view.TransformView;
import com.meicam.sdk.NvsLiveWindowExt;

import butterknife.internal.Utils;

public class BasePuzzleActivity_ViewBinding implements Unbinder {
  private BasePuzzleActivity target;

  @UiThread
  public BasePuzzleActivity_ViewBinding(BasePuzzleActivity target, View view) {
    this.target = target;

    // Butter Knife throws if a view id is missing from the layout or has the wrong type, so each
    // binding is mandatory.
    target.liveWindow = Utils.findRequiredViewAsType(view, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
    target.rlDragParent = Utils.findRequiredViewAsType(view, R.id.rl_drag_parent, "field 'rlDragParent'", TransformView.class);
    target.dragLayout = Utils.findRequiredViewAsType(view, R.id.dragLayout, "field 'dragLayout'", PuzzleAdjustView.class);
    target.puzzleView = Utils.findRequiredViewAsType(view, R.id.puzzleView, "field 'puzzleView'", PuzzleView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BasePuzzleActivity target = this.target;
    if (target == null) {
      // A second unbind throws because target was cleared by the first.
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Clearing target before nulling the fields lets any repeated call be detected by the check
    // above.
    this.target = null;

    target.liveWindow = null;
    target.rlDragParent = null;
    target.dragLayout = null;
    target.puzzleView = null;
  }
}
