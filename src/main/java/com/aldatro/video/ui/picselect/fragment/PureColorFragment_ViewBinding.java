/*
 * Fills the four view fields of PureColorFragment from an inflated layout and clears them again on
 * unbind. The constructor looks up each id with findRequiredViewAsType and assigns the result
 * directly into the fragment's package-visible fields.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class PureColorFragment_ViewBinding implements Unbinder {
  private PureColorFragment target;

  @UiThread
  public PureColorFragment_ViewBinding(PureColorFragment target, View source) {
    this.target = target;

    target.preview = ViewFinder.findRequiredViewAsType(source, R.id.iv_preview, "field 'preview'", ImageView.class);
    target.colorListView = ViewFinder.findRequiredViewAsType(source, R.id.rv_colors, "field 'colorListView'", RecyclerView.class);
    target.ratioListView = ViewFinder.findRequiredViewAsType(source, R.id.rv_functions, "field 'ratioListView'", RecyclerView.class);
    target.addImageView = ViewFinder.findRequiredViewAsType(source, R.id.iv_add, "field 'addImageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PureColorFragment target = this.target;
    // The target is cleared on the first call, so a second unbind fails here instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the same four fields the constructor filled, so the fragment keeps no views after it
    // is unbound.
    target.preview = null;
    target.colorListView = null;
    target.ratioListView = null;
    target.addImageView = null;
  }
}
