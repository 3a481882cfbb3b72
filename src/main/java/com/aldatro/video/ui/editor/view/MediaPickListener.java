/*
 * Converts media picker results into pending editor input. Each picked item's local and real path
 * become a DeliveryModel. The list is stored in the static VEditorActivity.pendingMedia before the
 * editor route opens, along with an aspect label computed from the first item's local path.
 */
package com.aldatro.video.ui.editor.view;

import com.alibaba.android.arouter.launcher.ARouter;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.ui.edit.VEditorActivity;

import app.editor2.MediaRatioHelper;

import log.Logger;

import java.util.ArrayList;
import java.util.List;

class MediaPickListener implements OnResultCallbackListener<LocalMedia> {
    private final DraftsListFragment fragment;

    MediaPickListener(DraftsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        try {
            // 结果回调
            ArrayList<LocalMedia.DeliveryModel> list = new ArrayList<>();
            for (LocalMedia localMedia : result) {
                list.add(new LocalMedia.DeliveryModel(localMedia.getLocalPath(), localMedia.getRealPath()));
            }
            VEditorActivity.pendingMedia = list;
            // An empty result throws here, leaving pendingMedia as an empty list. The catch logs
            // the error under the fragment's tag, and no navigation happens.
            String typeRadio = MediaRatioHelper.Companion.getAspectLabel(list.get(0).localPath);
            ARouter.getInstance().build("/ui/edit/ActivityVEditor").withString("type_radio", typeRadio).navigation();
        } catch (Exception e) {
            Logger.error(fragment.TAG, e);
        }
    }

    @Override
    public void onCancel() {

    }
}
