/*
 * Receives the picker's result for the cutout tool and runs image segmentation on the first chosen
 * image. It then shows the foreground in a SplitPeopleDialog whose buttons are handled by
 * ForegroundPreviewCallback.
 */
package com.aldatro.video.ui.fragments.home;

import android.graphics.Bitmap;

import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.widget.SplitPeopleDialog;

import hms.ImageSegmenter;

import java.util.List;

class SegmentationResultListener implements OnResultCallbackListener<LocalMedia> {

  final ToolsHomeFragment fragment;

  SegmentationResultListener(ToolsHomeFragment fragment) {
    this.fragment = fragment;
  }

  private void showForegroundPreview(MLImageSegmentation segmentation) {
    Bitmap foreground = segmentation.foreground;
    // A result without a foreground bitmap shows no dialog, so the user sees nothing further.
    if (null != foreground) {
      SplitPeopleDialog dialog = new SplitPeopleDialog(fragment.getActivity());
      dialog.setAvatar(foreground);
      dialog.setListener(new ForegroundPreviewCallback(this, segmentation));
      dialog.show();
    }
  }

  @Override
  public void onResult(List<LocalMedia> result) {
    if (result != null) {
      if (result.size() > 0) {
        // Only the first picked item is used, and a null or empty list does nothing. The host
        // activity must be a JFTBaseActivity or the cast throws.
        String path = result.get(0).getLocalPath();
        ImageSegmenter.getInstance().loadImageAndSegment((JFTBaseActivity) fragment.getActivity(), path, this::showForegroundPreview);
      }
    }
  }

  @Override
  public void onCancel() {

  }
}
