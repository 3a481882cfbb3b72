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

import e.c_2;

/**
 * Binds the view fields of one PuzzleLongActivity and releases them again in unbind. Any field
 * added to the constructor needs a matching null assignment in unbind.
 */
public class PuzzleLongActivity_ViewBinding implements Unbinder {
  private PuzzleLongActivity target;

  /**
   * Must be called on the UI thread, per the annotation. It assigns every field in one pass from
   * the given source view.
   */
  @UiThread
  public PuzzleLongActivity_ViewBinding(PuzzleLongActivity target, View source) {
    this.target = target;

    target.ivClose = c_2.c(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    target.nextButton = c_2.c(source, R.id.btn_next, "field 'nextButton'", TextView.class);
    target.puzzleLongView = c_2.c(source, R.id.puzzleLongView, "field 'puzzleLongView'", PuzzleLongView.class);
    target.puzzleLongViewH = c_2.c(source, R.id.puzzleLongViewH, "field 'puzzleLongViewH'", PuzzleLongView.class);
    target.menuView = c_2.c(source, R.id.menuView, "field 'menuView'", RecyclerView.class);
    target.rgFunction = c_2.c(source, R.id.rg_function, "field 'rgFunction'", RadioGroup.class);
    target.flV = c_2.c(source, R.id.fl_v, "field 'flV'", ViewGroup.class);
    target.flH = c_2.c(source, R.id.fl_h, "field 'flH'", ViewGroup.class);
    target.llOffset = c_2.c(source, R.id.ll_offset, "field 'llOffset'", ViewGroup.class);
    target.bubbleSeekBar = c_2.c(source, R.id.bubbleSeekBar, "field 'bubbleSeekBar'", IndicatorSeekBar.class);
    target.rvImgs = c_2.c(source, R.id.rv_imgs, "field 'rvImgs'", RecyclerView.class);
    target.llSwip = c_2.c(source, R.id.ll_swip, "field 'llSwip'", ViewGroup.class);
    target.llSwitch = c_2.c(source, R.id.ll_switch, "field 'llSwitch'", ViewGroup.class);
    target.stSwitch = c_2.c(source, R.id.st_switch, "field 'stSwitch'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PuzzleLongActivity target = this.target;
    // Unbind may be called only once per binding. A second call finds target already null and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a repeated unbind always reaches the check
    // above.
    this.target = null;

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
