/*
 * Fills the fragment's view fields from the inflated layout and sends clicks on five views (the
 * camera roll row, three tabs and the folder panel) to the fragment's onViewClick. It keeps the
 * clickable views so that unbind can detach their listeners after nulling the fragment's fields.
 * Calling unbind twice throws.
 */
package com.aldatro.video.ui.picselect.tools.fragment.create;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.widget.RecyclerPreloadView;

import binding.ClickListener;
import binding.ViewFinder;

public class ToolsPhotoPhotoFragment_ViewBinding implements Unbinder {
  private ToolsPhotoPhotoFragment target;

  private View cameraRollView;

  private View allTabView;

  private View videosTabView;

  private View folderPanelView;

  private View imagesTabView;

  @UiThread
  public ToolsPhotoPhotoFragment_ViewBinding(final ToolsPhotoPhotoFragment target, View source) {
    this.target = target;

    target.rvImgs = ViewFinder.findRequiredViewAsType(source, R.id.rv_items, "field 'rvImgs'", RecyclerPreloadView.class);
    View view;
    // Each clickable view is looked up once, cast into the fragment's field, remembered for
    // unbind, and given a listener.
    view = ViewFinder.findRequiredView(source, R.id.ll_camera_roll, "field 'llCameraRoll' and method 'onViewClick'");
    target.llCameraRoll = ViewFinder.castView(view, R.id.ll_camera_roll, "field 'llCameraRoll'", ViewGroup.class);
    cameraRollView = view;
    // Every listener passes the clicked view itself, so onViewClick can tell the sources apart by
    // id.
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View clicked) {
        target.onViewClick(clicked);
      }
    });
    // ivArrow is stored as a plain View, so no cast is needed.
    target.ivArrow = ViewFinder.findRequiredView(source, R.id.ivArrow, "field 'ivArrow'");
    target.tvFolders = ViewFinder.findRequiredViewAsType(source, R.id.tv_folders, "field 'tvFolders'", TextView.class);
    view = ViewFinder.findRequiredView(source, R.id.tv_all, "field 'tvAll' and method 'onViewClick'");
    target.tvAll = ViewFinder.castView(view, R.id.tv_all, "field 'tvAll'", TextView.class);
    allTabView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View clicked) {
        target.onViewClick(clicked);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_videos, "field 'tvVideos' and method 'onViewClick'");
    target.tvVideos = ViewFinder.castView(view, R.id.tv_videos, "field 'tvVideos'", TextView.class);
    videosTabView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View clicked) {
        target.onViewClick(clicked);
      }
    });
    target.rvFolder = ViewFinder.findRequiredViewAsType(source, R.id.rv_folder, "field 'rvFolder'", RecyclerView.class);
    view = ViewFinder.findRequiredView(source, R.id.fl_folder, "field 'flFolder' and method 'onViewClick'");
    target.flFolder = ViewFinder.castView(view, R.id.fl_folder, "field 'flFolder'", ViewGroup.class);
    folderPanelView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View clicked) {
        target.onViewClick(clicked);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_images, "field 'tvImages' and method 'onViewClick'");
    target.tvImages = ViewFinder.castView(view, R.id.tv_images, "field 'tvImages'", TextView.class);
    imagesTabView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View clicked) {
        target.onViewClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ToolsPhotoPhotoFragment target = this.target;
    // The target is dropped first, so any later call fails here before touching the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvImgs = null;
    target.llCameraRoll = null;
    target.ivArrow = null;
    target.tvFolders = null;
    target.tvAll = null;
    target.tvVideos = null;
    target.rvFolder = null;
    target.flFolder = null;
    target.tvImages = null;

    // Removing the listeners frees the anonymous listeners, which hold the fragment. Each view
    // reference is nulled after its listener is cleared.
    cameraRollView.setOnClickListener(null);
    cameraRollView = null;
    allTabView.setOnClickListener(null);
    allTabView = null;
    videosTabView.setOnClickListener(null);
    videosTabView = null;
    folderPanelView.setOnClickListener(null);
    folderPanelView = null;
    imagesTabView.setOnClickListener(null);
    imagesTabView = null;
  }
}
