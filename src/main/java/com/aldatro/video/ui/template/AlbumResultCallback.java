/*
 * Receives the album picker's result for one image slot. It stores the first picked file's local
 * path on that slot's item and hands the item to the activity, which rebuilds or patches the
 * preview. Cancelling leaves the item unchanged.
 */
package com.aldatro.video.ui.template;

import android.view.View;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

import log.Logger;

class AlbumResultCallback implements OnResultCallbackListener<LocalMedia> {
    final PagTemplateActivity activity;
    final View view;
    final PagTemplateActivity.ImageItem item;
    final int index;

    AlbumResultCallback(PagTemplateActivity activity, View view, PagTemplateActivity.ImageItem item, int index) {
        this.activity = activity;
        this.view = view;
        this.item = item;
        this.index = index;
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        try {
            // The clicked view's tag becomes the layer index, and it falls back to 0 when no tag
            // was set. A tag that is not an Integer throws, and the exception is logged below.
            int tag = view.getTag() != null
                    ? (int) view.getTag() : 0;
            // Nothing is applied once the activity has dropped its PAGView, which onDestroy does.
            if (PagTemplateActivity.getPagView(activity) == null) {
                return;
            }
            if (result != null && result.size() > 0) {
                item.path = result.get(0).getLocalPath();
                PagTemplateActivity.applyImageAt(activity, tag, item, index);
            }
        } catch (Exception e) {
            Logger.error(activity.tag, e);
        }
    }

    @Override
    public void onCancel() {
    }
}
