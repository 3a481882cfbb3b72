/*
 * Handles the result of the single-item media picker opened to replace the selected template
 * asset. It copies the first picked file into that asset's group and then refreshes the preview
 * and thumbnail list.
 */
package com.aldatro.video.ui.template;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

import log.Logger;

class ExportResultCallback implements OnResultCallbackListener<LocalMedia> {
    /**
     * Host screen whose currentAsset receives the replacement; it is read when the result arrives,
     * not when the picker opens.
     */
    final TemplateActivity activity;

    ExportResultCallback(TemplateActivity activity) {
        this.activity = activity;
    }

    private void refreshAsset() {
        activity.refreshAfterCrop(activity.currentAsset);
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        try {
            // A null or empty result is ignored, and only the first picked item is used.
            if (null != result && result.size() > 0) {
                String selectedPath = result.get(0).getLocalPath();
                activity.replaceAssetFiles(selectedPath, activity.currentAsset, () -> refreshAsset());
            }
        } catch (Exception e) {
            Logger.exception(TemplateActivity.TAG, e);
        }
    }

    @Override
    public void onCancel() {
    }
}
