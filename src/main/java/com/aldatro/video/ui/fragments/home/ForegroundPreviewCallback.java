/*
 * Handles the two actions of the person-cutout dialog: one opens the licence-photo screen through
 * an ARouter route, and the other stores the segmented foreground bitmap to the device gallery.
 */
package com.aldatro.video.ui.fragments.home;

import com.alibaba.android.arouter.launcher.ARouter;

import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.aldatro.video.widget.SplitPeopleDialog;

import util.MediaSaver;

class ForegroundPreviewCallback implements SplitPeopleDialog.SplitPeopleListener {

  final SegmentationResultListener listener;
  final MLImageSegmentation segmentation;

  ForegroundPreviewCallback(SegmentationResultListener listener, MLImageSegmentation segmentation) {
    this.listener = listener;
    this.segmentation = segmentation;
  }

  @Override
  public void openLicencePhoto() {
    ARouter.getInstance().build("/ui/img/LicencePhotoActivity").navigation();
  }

  /**
   * Saves the foreground held by the segmentation result, then reports success through the
   * fragment reached via the listener.
   */
  @Override
  public void save() {
    MediaSaver.saveBitmap(listener.fragment.getActivity(), segmentation.foreground);
    listener.fragment.showToast("保存成功, 请至相册查看");
  }
}
