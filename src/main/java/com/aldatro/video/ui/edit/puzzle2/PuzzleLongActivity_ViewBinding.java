/*
 * Binds the views of the long-puzzle screen to fields of PuzzleLongActivity and releases them
 * again. The constructor looks up each view by id under source and stores it in the matching field
 * of target. unbind nulls the same fields and drops the target reference. A second unbind call
 * throws IllegalStateException, so it can run only once per binding.
 */
package com.aldatro.video.ui.edit.puzzle2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.puzzle2.view.PuzzleLongView;
import com.warkiz.widget.IndicatorSeekBar;

import butterknife.internal.Utils;

public class PuzzleLongActivity_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can clear the fields; null once unbind has run, which is the state the
   * guard in unbind checks.
   */
  private PuzzleLongActivity target;

  @UiThread
  public PuzzleLongActivity_ViewBinding(PuzzleLongActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent under source or the view is not of the
    // given class. The quoted field name is used in that error message.
    target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    target.nextButton = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'nextButton'", TextView.class);
    target.puzzleLongView = Utils.findRequiredViewAsType(source, R.id.puzzleLongView, "field 'puzzleLongView'", PuzzleLongView.class);
    target.puzzleLongViewH = Utils.findRequiredViewAsType(source, R.id.puzzleLongViewH, "field 'puzzleLongViewH'", PuzzleLongView.class);
    target.menuView = Utils.findRequiredViewAsType(source, R.id.menuView, "field 'menuView'", RecyclerView.class);
    target.rgFunction = Utils.findRequiredViewAsType(source, R.id.rg_function, "field 'rgFunction'", RadioGroup.class);
    target.flV = Utils.findRequiredViewAsType(source, R.id.fl_v, "field 'flV'", ViewGroup.class);
    target.flH = Utils.findRequiredViewAsType(source, R.id.fl_h, "field 'flH'", ViewGroup.class);
    target.llOffset = Utils.findRequiredViewAsType(source, R.id.ll_offset, "field 'llOffset'", ViewGroup.class);
    target.bubbleSeekBar = Utils.findRequiredViewAsType(source, R.id.bubbleSeekBar, "field 'bubbleSeekBar'", IndicatorSeekBar.class);
    target.rvImgs = Utils.findRequiredViewAsType(source, R.id.rv_imgs, "field 'rvImgs'", RecyclerView.class);
    target.llSwip = Utils.findRequiredViewAsType(source, R.id.ll_swip, "field 'llSwip'", ViewGroup.class);
    target.llSwitch = Utils.findRequiredViewAsType(source, R.id.ll_switch, "field 'llSwitch'", ViewGroup.class);
    target.stSwitch = Utils.findRequiredViewAsType(source, R.id.st_switch, "field 'stSwitch'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PuzzleLongActivity target = this.target;
    // Reading and nulling the reference before clearing the fields makes the binding single-use.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every bound field stops the activity from holding on to these views after unbind.
    target.ivClose = null;
    target.nextButton = null;
    target.puzzleLongView = null;
    target.puzzleLongViewH = null;
    target.menuView = null;
    target.rgFunction = null;
    target.flV = null;
    target.flH = null;
    target.llOffset = null;
    target.bubbleSeekBar = null;
    target.rvImgs = null;
    target.llSwip = null;
    target.llSwitch = null;
    target.stSwitch = null;
  }
}
