/*
 * Connects ToolsTemplateFragment's grid and refresh-layout fields to views in an inflated layout,
 * and disconnects them later. The constructor looks up each view by id, and unbind nulls the
 * fields and the stored target.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.Utils;

public class ToolsTemplateFragment_ViewBinding implements Unbinder {
  private ToolsTemplateFragment target;

  @UiThread
  public ToolsTemplateFragment_ViewBinding(ToolsTemplateFragment target, View source) {
    this.target = target;

    // Each lookup requires the id to exist with the given view type; otherwise it fails and names
    // the field in the message.
    target.rvTemplates = Utils.findRequiredViewAsType(source, R.id.rv_tempates, "field 'rvTemplates'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.mSwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ToolsTemplateFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvTemplates = null;
    target.mSwipeRefreshLayout = null;
  }
}
