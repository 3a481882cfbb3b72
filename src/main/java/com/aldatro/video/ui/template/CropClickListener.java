/*
 * Handles the crop choice in an image slot's popup. It closes the popup, marks playback paused,
 * and saves the item and indices on the activity. onActivityResult then uses them to apply the
 * cropped file when request code 1010 returns.
 */
package com.aldatro.video.ui.template;

import android.view.View;

import com.aldatro.video.utils.ScreenUtils;

import log.Logger;

class CropClickListener implements View.OnClickListener {
    final PagTemplateActivity activity;
    final PagTemplateActivity.ImageItem item;
    final int index;

    CropClickListener(PagTemplateActivity activity, PagTemplateActivity.ImageItem item, int index) {
        this.activity = activity;
        this.item = item;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        PagTemplateActivity.getCropPopup(activity).dismiss();
        activity.pauseVideoIcon();
        PagTemplateActivity.setPendingImageItem(activity, item);
        try {
            if (view.getTag() != null) {
                // The tag is read only when present, so a view without a tag keeps the previous
                // clickedIndex.
                PagTemplateActivity.setClickedIndex(activity, (Integer) view.getTag());
            }
            PagTemplateActivity.setClickedSubIndex(activity, index);
        } catch (Exception e) {
            Logger.error(activity.tag, e);
        }
        ScreenUtils.startCrop(activity, item.path, 1010);
    }
}
