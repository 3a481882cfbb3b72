/*
 * Connects ImageFixActivity to its layout: the constructor assigns ten views to its fields and
 * unbind() reverses that.
 */
package com.aldatro.video.ui.edit.func;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.widget.sign.LinePathView;
import com.aldatro.video.widget.sign.MoveLayout;
import com.warkiz.widget.IndicatorSeekBar;

import binding.ClickListener;
import binding.ViewFinder;

/**
 * Binds views from layout ids to ImageFixActivity fields and sends clicks from six of them to
 * onViewClick. The clickable views are kept here so unbind() can detach their listeners.
 */
public class ImageFixActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(), which is how a second unbind() call is detected.
   */
  private ImageFixActivity target;

  private View closeView;

  private View saveView;

  private View fixView;

  private View undoView;

  private View redoView;

  private View cleanView;

  @UiThread
  public ImageFixActivity_ViewBinding(final ImageFixActivity target, View source) {
    this.target = target;

    View view;
    view = ViewFinder.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onViewClick'");
    target.ivClose = ViewFinder.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
    // Kept so unbind() can remove this listener later.
    closeView = view;
    // The listener forwards the click to onViewClick, which picks the action by view id.
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    // The save, fix, undo, redo and clean buttons go through the same steps.
    view = ViewFinder.findRequiredView(source, R.id.btn_output, "field 'saveButton' and method 'onViewClick'");
    target.saveButton = ViewFinder.castView(view, R.id.btn_output, "field 'saveButton'", TextView.class);
    saveView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.btn_fix, "field 'fixButton' and method 'onViewClick'");
    target.fixButton = ViewFinder.castView(view, R.id.btn_fix, "field 'fixButton'", Button.class);
    fixView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    // The slider, imageView, linePath and moveLayout get no click listener, so unbind() only nulls
    // their fields.
    target.slider = ViewFinder.findRequiredViewAsType(source, R.id.seekbarStroke, "field 'slider'", IndicatorSeekBar.class);
    view = ViewFinder.findRequiredView(source, R.id.btn_undo, "field 'undoButton' and method 'onViewClick'");
    target.undoButton = ViewFinder.castView(view, R.id.btn_undo, "field 'undoButton'", ImageView.class);
    undoView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.btn_redo, "field 'redoButton' and method 'onViewClick'");
    target.redoButton = ViewFinder.castView(view, R.id.btn_redo, "field 'redoButton'", ImageView.class);
    redoView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.btn_clean, "field 'clearButton' and method 'onViewClick'");
    target.clearButton = ViewFinder.castView(view, R.id.btn_clean, "field 'clearButton'", ImageView.class);
    cleanView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    // Views without click handling are found and typed in one call.
    target.imageView = ViewFinder.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.linePath = ViewFinder.findRequiredViewAsType(source, R.id.linePath, "field 'linePath'", LinePathView.class);
    target.moveLayout = ViewFinder.findRequiredViewAsType(source, R.id.moveLayout, "field 'moveLayout'", MoveLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageFixActivity target = this.target;
    // A second unbind() throws instead of failing later on views that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.ivClose = null;
    target.saveButton = null;
    target.fixButton = null;
    target.slider = null;
    target.undoButton = null;
    target.redoButton = null;
    target.clearButton = null;
    target.imageView = null;
    target.linePath = null;
    target.moveLayout = null;

    // Each listener holds the final target, so removing them stops the views from referencing the
    // activity.
    closeView.setOnClickListener(null);
    closeView = null;
    saveView.setOnClickListener(null);
    saveView = null;
    fixView.setOnClickListener(null);
    fixView = null;
    undoView.setOnClickListener(null);
    undoView = null;
    redoView.setOnClickListener(null);
    redoView = null;
    cleanView.setOnClickListener(null);
    cleanView = null;
  }
}
