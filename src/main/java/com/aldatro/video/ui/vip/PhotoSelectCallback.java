/*
 * Receives the picker's selection and hands the first item's compressed file path to VipActivity
 * for upload; an empty result or a cancel does nothing.
 */
package com.aldatro.video.ui.vip;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

class PhotoSelectCallback implements OnResultCallbackListener<LocalMedia> {
    final VipActivity activity;

    PhotoSelectCallback(VipActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        if (result.isEmpty()) return;
        LocalMedia localMedia = result.get(0);
        // The compressed path is read because VipActivity.compressPhoto forces compression in the
        // picker config.
        String path = localMedia.getCompressPath();
        VipActivity.uploadPhotoFor(activity, path);
    }

    @Override
    public void onCancel() {
    }

}
