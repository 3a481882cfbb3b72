/*
 * Fills the preview fragment's image and two text view fields from the inflated layout, and clears
 * them again on unbind. The binding keeps its target only until unbind, so a second unbind is
 * rejected.
 */
package com.aldatro.video.ui.xiezhen;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class PortraitPreviewFragment_ViewBinding implements Unbinder {
  private PortraitPreviewFragment target;

  @UiThread
  public PortraitPreviewFragment_ViewBinding(PortraitPreviewFragment target, View source) {
    this.target = target;

    // Each lookup is required, so the named field description is used if the view is absent or of
    // another type.
    target.ivPreview = ViewFinder.findRequiredViewAsType(source, R.id.iv_preview, "field 'ivPreview'", ImageView.class);
    target.tvTitle = ViewFinder.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvDesc = ViewFinder.findRequiredViewAsType(source, R.id.tv_desc, "field 'tvDesc'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PortraitPreviewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first marks the binding as used, so the check above fails on a second
    // call.
    this.target = null;

    target.ivPreview = null;
    target.tvTitle = null;
    target.tvDesc = null;
  }
}
