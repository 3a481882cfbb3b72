/*
 * Handles the end of zipping a draft for sharing. When zipping finishes, it posts a main-thread
 * task that clears the activity's loading state. It then either shows a failure toast or posts a
 * second task that opens the share sheet for the zip at path. Start and progress events are
 * ignored.
 */
package com.aldatro.video.ui.editor.view;

import com.base.basetoolutilsmodule.ziputils.zip.IZip4jCallback;

import toast.ToastUtils;

import util.MainHandler;
import util.ShareHelper;

class DraftShareCallback implements IZip4jCallback {
    final DraftsHelper helper;
    final String path;

    DraftShareCallback(DraftsHelper helper, String path) {
        this.helper = helper;
        this.path = path;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFinish(boolean success) {
        // This is posted whatever the outcome, so on success it is queued ahead of the share task.
        MainHandler.getInstance().postOnMain(this::hideLoadingAndFinish);
        if (!success) {
            ToastUtils.show("压缩失败，可能存储空间不足。");
        } else {
            MainHandler.getInstance().postOnMain(() -> openShareDialog(path));
        }
    }

    private void hideLoadingAndFinish() {
        DraftsHelper.getActivity(helper).dismissLoadingDelayed();
    }

    private void openShareDialog(String path) {
        ShareHelper.INSTANCE.share(DraftsHelper.getActivity(helper), path);
    }
}
