/*
 * Connects a SamePreviewFragment to the views of its layout. The constructor looks up each view by
 * id in source, assigns it to the matching fragment field, and sends clicks on the surface view to
 * the fragment's onViewClick. unbind nulls those fields and removes the click listener, and it may
 * run only once per binding.
 */
package com.aldatro.video.ui.same;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class SamePreviewFragment_ViewBinding implements Unbinder {
  private SamePreviewFragment target;

  private View surfaceClickView;

  @UiThread
  public SamePreviewFragment_ViewBinding(final SamePreviewFragment fragment, View source) {
    this.target = fragment;

    View view;
    view = ViewFinder.findRequiredView(source, R.id.surfaceView, "field 'surfaceView' and method 'onViewClick'");
    fragment.surfaceView = ViewFinder.castView(view, R.id.surfaceView, "field 'surfaceView'", SurfaceView.class);
    // Keeps its own reference to the surface view so unbind can still remove the click listener
    // after the fragment's surfaceView field has been nulled.
    surfaceClickView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View clicked) {
        fragment.onViewClick(clicked);
      }
    });
    fragment.avLoading = ViewFinder.findRequiredViewAsType(source, R.id.avLoading, "field 'avLoading'", LinearLayout.class);
    fragment.tvTitle = ViewFinder.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    fragment.tvDesc = ViewFinder.findRequiredViewAsType(source, R.id.tv_desc, "field 'tvDesc'", TextView.class);
    fragment.ivPause = ViewFinder.findRequiredViewAsType(source, R.id.iv_pause, "field 'ivPause'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SamePreviewFragment target = this.target;
    // The target is cleared before the fields, so a second unbind finds it null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.surfaceView = null;
    target.avLoading = null;
    target.tvTitle = null;
    target.tvDesc = null;
    target.ivPause = null;

    surfaceClickView.setOnClickListener(null);
    surfaceClickView = null;
  }
}
