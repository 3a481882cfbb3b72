/*
 * Binds ToolsEmoCreateActivity's views from a source view. The constructor looks up each id, casts
 * it to the field's type and stores it in the activity, and it routes clicks on the four buttons
 * to onViewClick. Those four views are also kept here so that unbind can detach their listeners
 * after it nulls the activity's fields. A binding can be cleared only once.
 */
package com.aldatro.video.ui.editor.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.editor.tools.widget.ToolsEditView;

import binding.ClickListener;
import binding.ViewFinder;

public class ToolsEmoCreateActivity_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind runs; null marks the bindings as cleared.
   */
  private ToolsEmoCreateActivity target;

  /**
   * These four fields are held only so unbind can remove the click listeners set in the
   * constructor.
   */
  private View flBackView;
  private View flPreView;
  private View flNextView;
  private View flSureView;

  @UiThread
  public ToolsEmoCreateActivity_ViewBinding(ToolsEmoCreateActivity target, View source) {
    this.target = target;

    View view;
    view = ViewFinder.findRequiredView(source, R.id.fl_back, "field 'flBack' and method 'onViewClick'");

    // The same view is looked up once and then cast, because it serves both as the field and as
    // the click source.
    target.flBack = ViewFinder.castView(view, R.id.fl_back, "field 'flBack'", ViewGroup.class);

    flBackView = view;
    // Each button forwards its click with the clicked view, so onViewClick tells the buttons apart
    // by id.
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });

    view = ViewFinder.findRequiredView(source, R.id.fl_pre, "field 'flPre' and method 'onViewClick'");

    target.flPre = ViewFinder.castView(view, R.id.fl_pre, "field 'flPre'", ViewGroup.class);

    flPreView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });

    view = ViewFinder.findRequiredView(source, R.id.fl_next, "field 'flNext' and method 'onViewClick'");

    target.flNext = ViewFinder.castView(view, R.id.fl_next, "field 'flNext'", ViewGroup.class);

    flNextView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });

    view = ViewFinder.findRequiredView(source, R.id.fl_sure, "field 'flSure' and method 'onViewClick'");

    target.flSure = ViewFinder.castView(view, R.id.fl_sure, "field 'flSure'", ViewGroup.class);

    flSureView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });

    // maskBg is declared as a plain View, so no cast is needed.
    view = ViewFinder.findRequiredView(source, R.id.mask_bg, "field 'maskBg'");

    target.maskBg = view;

    // Views without click handlers are found and cast in one call, and no reference is kept here.
    target.flEditParent = ViewFinder.findRequiredViewAsType(source, R.id.fl_edit_parent, "field 'flEditParent'", FrameLayout.class);

    target.toolsEditView = ViewFinder.findRequiredViewAsType(source, R.id.toolsEditView, "field 'toolsEditView'", ToolsEditView.class);

    target.rvFuncs = ViewFinder.findRequiredViewAsType(source, R.id.rv_funcs, "field 'rvFuncs'", RecyclerView.class);

    target.llImgSubFuncs = ViewFinder.findRequiredViewAsType(source, R.id.ll_img_sub_funcs, "field 'llImgSubFuncs'", ViewGroup.class);

    target.llMattingSubFuncs = ViewFinder.findRequiredViewAsType(source, R.id.ll_matting_sub_funcs, "field 'llMattingSubFuncs'", ViewGroup.class);

    target.llTextSubFuncs = ViewFinder.findRequiredViewAsType(source, R.id.ll_text_sub_funcs, "field 'llTextSubFuncs'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ToolsEmoCreateActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flBack = null;
    target.flPre = null;
    target.flNext = null;
    target.flSure = null;
    target.maskBg = null;
    target.flEditParent = null;
    target.toolsEditView = null;
    target.rvFuncs = null;
    target.llImgSubFuncs = null;
    target.llMattingSubFuncs = null;
    target.llTextSubFuncs = null;

    // The saved views are used here because the activity's fields were already nulled above.
    flBackView.setOnClickListener(null);
    flBackView = null;
    flPreView.setOnClickListener(null);
    flPreView = null;
    flNextView.setOnClickListener(null);
    flNextView = null;
    flSureView.setOnClickListener(null);
    flSureView = null;
  }
}
